/*
 * Binds the rows of an event's message list. getView reuses or inflates a row and fills in the
 * author, the action phrase from getMessageToComments and the time. It then shapes the body: HTML
 * text with clickable links, an embedded web player when the text or media URL contains "vine.co",
 * a thumbnail with a play button for YouTube URLs, or a plain image that opens ImageViewer. Rows
 * are reused, so each binding hides or shows again the views that an earlier item may have
 * changed.
 */
package com.ixvefen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.ImageViewer;
import com.ixvefen.R;
import com.ixvefen.data.EventData;
import com.ixvefen.data.MessageData;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentsAdapter extends ArrayAdapter<MessageData> {

    private LayoutInflater inflater;
    private Context context;
    private EventData currentEvent;

    /**
     * getView inflates event_view_messages_list_item itself, so the layout id passed to
     * ArrayAdapter here does not shape the rows this class draws; currentEvent supplies the
     * fallback author for every row.
     */
    public CommentsAdapter(Context context, List<MessageData> friends, EventData currentEvent) {
        super(context, R.layout.comments_row, friends);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.currentEvent = currentEvent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        // A recycled row arrives with the visibility and listeners of the item it last showed, so
        // the image and play button are hidden again below before any branch chooses to show them.
        if (v == null) {
            v = inflater.inflate(R.layout.event_view_messages_list_item, parent, false);
        }
        final TextView authorName = (TextView) v.findViewById(R.id.event_view_messages_list_item_author);
        TextView authorAction = (TextView) v.findViewById(R.id.event_view_messages_list_item_author_action);

        ImageView authorImage = (ImageView) v.findViewById(R.id.event_view_messages_list_item_author_image);
        final ImageView contentImage = (ImageView) v.findViewById(R.id.event_view_messages_list_item_content_image);
        final WebView vineWebView = (WebView) v.findViewById(R.id.event_view_messages_list_item_content_web_view);
        final RelativeLayout vineWebViewLayout = (RelativeLayout) v.findViewById(R.id.event_view_messages_list_item_web_view_layout);
        View accessoryImage = v.findViewById(R.id.event_view_messages_list_item_message_accessory);

        final TextView messageText = (TextView) v.findViewById(R.id.event_view_messages_list_item_message_text);
        TextView dateText = (TextView) v.findViewById(R.id.event_view_messages_list_item_date_text);
        final ImageView playButton = (ImageView) v.findViewById(R.id.event_view_messages_play_button);

        Typeface typeface = FontUtil.getRobotoRegular(context);
        // Only the YouTube and plain-image branches show contentImage again, and only the YouTube
        // branch shows playButton.
        contentImage.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);


        final MessageData messageData = getItem(position);
        // For a null item nothing below runs, so the row keeps the contents it already had.
        if (messageData != null) {
            authorName.setTypeface(typeface);
            // A user with no full name is handled like a missing user: the row shows the event
            // author's name and photo instead. A name such as "Ann Lee" is shown as "@Ann Lee".
            if (messageData.user != null) {
                if (messageData.user.getFullName() != null) {
                    authorName.setText(String.format("@%s", messageData.user.getFullName()));
                    ImageLoader.getInstance().displayImage(messageData.user.getPhoto(), authorImage);
                } else {
                    authorName.setText(String.format("@%s", currentEvent.getAuthor().getFullName()));
                    ImageLoader.getInstance().displayImage(currentEvent.getAuthor().getPhoto(), authorImage);
                }

            } else {
                authorName.setText(String.format("@%s", currentEvent.getAuthor().getFullName()));
                ImageLoader.getInstance().displayImage(currentEvent.getAuthor().getPhoto(), authorImage);
            }
            // When the message carries a YouTube or vine.co media URL, this phrase is replaced
            // further down by "added a video" or "added a vine".
            authorAction.setText(getMessageToComments(messageData, currentEvent));

            messageText.setVisibility(View.VISIBLE);
            dateText.setText(DateFormatUtil.formatTimeOrDate(context, messageData.getTimestamp()));
            dateText.setTypeface(typeface);

            final String text = messageData.getMessage();

            if (text != null && text.length() > 0) {
                messageText.setText(Html.fromHtml(text));
                messageText.setTypeface(typeface);
            } else {
                messageText.setText("");
            }
            //make the message text links able to click
			Linkify.addLinks(messageText, Linkify.WEB_URLS);
			// Linkify only marks the URL spans; without LinkMovementMethod the TextView would not
			// pass taps to those spans and the links would not open.
			messageText.setMovementMethod(LinkMovementMethod.getInstance());

            if (text != null && text.contains("vine.co")) {
				final String uri = text;
                final String post = "<iframe class=\"vine-embed\" " + "src=\"" + TextUtils.htmlEncode(text) + "/embed/simple" + "\" " + "width=\"160\" height=\"160\" frameborder=\"0\">" + "</iframe><script async src=\"//platform.vine.co/static/scripts/embed.js\" charset=\"utf-8\"></script>";
                // INVISIBLE, unlike GONE, keeps the text's space in the layout while the web view
                // is shown.
                messageText.setVisibility(View.INVISIBLE);
                vineWebViewLayout.setVisibility(View.VISIBLE);
                vineWebView.setVisibility(View.VISIBLE);
                vineWebView.getSettings().setJavaScriptEnabled(true);
                vineWebView.loadData(post, "text/html", "UTF-8");
                // The web view is disabled, and clicks are handled by the surrounding layout,
                // which opens the message text as a URI with ACTION_VIEW.
                vineWebView.setEnabled(false);
                vineWebViewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                    }
                });
            } else {
                // A row without an embed shows the accessory and hides the web view parts. This
                // undoes an earlier vine.co binding of the same reused row.
                accessoryImage.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                vineWebViewLayout.setVisibility(View.GONE);
                vineWebView.setVisibility(View.GONE);
            }
            // A null URL still enters this block, because "".equals(null) is false, and the inner
            // check then shows the text again. Only an empty-string URL skips the block and keeps
            // the text layout chosen above.
            if (messageData.getMediaData() != null && !"".equals(messageData.getMediaData().getUrl())) {

                // Media rows hide the text and accessory. The branch for a missing URL just below
                // shows the text again.
                messageText.setVisibility(View.GONE);
                accessoryImage.setVisibility(View.GONE);

                final String url = messageData.getMediaData().getUrl();
                String imageuri = null;

                // The literal string "null" counts as no URL, the same as null or empty.
                if (url == null || "".equals(url) || "null".equals(url)) {
                    contentImage.setImageDrawable(null);
                    contentImage.setVisibility(View.GONE);
                    messageText.setVisibility(View.VISIBLE);
                } else {
                    if (url.contains("youtube")) {
                        authorAction.setText("added a video");
                        contentImage.setVisibility(View.VISIBLE);
                        // The video id starts after the last slash and ends before any further
                        // query parameters. For example,
                        // ".../watch?v=abc123" gives "watch?v=abc123", the replace cuts it to
                        // "abc123", and the thumbnail becomes ".../vi/abc123/0.jpg".
                        String videoId = url.substring(url.lastIndexOf("/") + 1, url.length());
                        //Fix for borked urls
                        videoId = videoId.replace("watch?v=", "");
                        // Removes everything from the first ?, & or # to the end, so "abc123&t=30"
                        // becomes "abc123".
                        videoId = videoId.replaceAll("[?&#].*$", "");
                        // imageuri is loaded into contentImage after the branches. On the vine.co
                        // branch it stays null, and contentImage stays hidden there.
                        imageuri = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
                        playButton.setVisibility(View.VISIBLE);
                    } else if (url.contains("vine.co")) {
                        authorAction.setText("added a vine");
                        final String post = "<iframe class=\"vine-embed\" " + "src=\"" + TextUtils.htmlEncode(url) + "/embed/simple" + "\" " + "width=\"320\" height=\"320\" frameborder=\"0\">" + "</iframe><script async src=\"//platform.vine.co/static/scripts/embed.js\" charset=\"utf-8\"></script>";
                        messageText.setVisibility(View.VISIBLE);
                        vineWebViewLayout.setVisibility(View.VISIBLE);
                        vineWebView.setVisibility(View.VISIBLE);
                        vineWebView.getSettings().setJavaScriptEnabled(true);
                        vineWebView.loadData(post, "text/html", "UTF-8");
                        vineWebView.setEnabled(false);
                        // Returning true marks each touch on the web view as handled, so the
                        // embedded page receives none of them.
                        vineWebView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                        vineWebViewLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        });
                    } else {
                        contentImage.setVisibility(View.VISIBLE);
                        imageuri = url;
                    }
                    ImageLoader.getInstance().displayImage(imageuri, contentImage);
                    // The listener keeps the url captured for this item, so a reused row opens its
                    // current target. YouTube URLs go to whichever app handles ACTION_VIEW; any
                    // other URL opens ImageViewer with the URL under EXTRA_IMAGE_URI.
                    contentImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (url.contains("youtube")) {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } else {
                                Intent i = new Intent(getContext(), ImageViewer.class);
                                i.putExtra("EXTRA_IMAGE_URI", url);
                                context.startActivity(i);
                            }
                        }
                    });
                }
            }
        }
        return v;
    }

    /**
     * Builds the action text shown after the author name. The phrases carry surrounding spaces so
     * they read as one line with the name. For a named user, that user's name is removed from the
     * message before the phrase is chosen. With no user, the event author's name is removed
     * instead. A user without a name gets the raw message back. Example: user "Ann Lee" and
     * message "Ann Lee is going" leave " is going", which gives " is attending this event ".
     */
    private String getMessageToComments(MessageData messageData, EventData event) {
        String message;
        if (messageData.user != null) {
            if (messageData.user.getFullName() != null) {
                // A null message is read as a media post. A non-null media URL gives " added an
                // image on this event"; otherwise the result is empty. getMediaData() is read
                // here, so such a message is expected to carry media data.
                if (messageData.getMessage() == null) {
                    if (messageData.getMediaData().getUrl() != null) {
                        message = String.format(" %s", "added an image on this event");
                    } else {
                        message = "";
                    }
                } else {
                    final String eventMessage;
                    // The author's name is removed first, so a name that contains "is going" or
                    // "created" does not pick the phrase.
                    if (messageData.getMessage().contains(messageData.user.getFullName())) {
                        eventMessage = messageData.getMessage().replace(messageData.user.getFullName(), "");
                    } else {
                        eventMessage = messageData.getMessage();
                    }
                    // "is going" (status_message_attending) is checked before "created", so a
                    // message containing both reads as attending.
                    if (eventMessage.contains("is going")) {
                        message = String.format(" %s ", "is attending this event");
                    } else if (eventMessage.contains("created")) {
                        message = String.format(" %s ", "created this event");
                    } else {
                        message = String.format(" %s ", "commented on this event");
                    }
                }
            } else {
                // Returns the message itself, which may be null.
                message = messageData.getMessage();
            }
        } else {
            final String eventMessage;
            // With no user, both the message and the event author's name must be non-null, because
            // contains and replace are called on them directly.
            if (messageData.getMessage().contains(event.getAuthor().getFullName())) {
                eventMessage = messageData.getMessage().replace(event.getAuthor().getFullName(), "");
            } else {
                eventMessage = messageData.getMessage();
            }
            if (eventMessage.contains("is going")) {
                message = String.format(" %s ", "is attending this event");
            } else if (eventMessage.contains("created")) {
                message = String.format(" %s ", "created this event");
            } else {
                message = String.format(" %s ", "commented on this event");
            }
        }
        return message;
    }
}
