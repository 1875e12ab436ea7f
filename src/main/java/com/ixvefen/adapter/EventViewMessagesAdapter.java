/*
 * Binds each MessageData to a chat-style row: the timestamp formatted by DateFormatUtil and the
 * body parsed as HTML with web links made tappable. A message with a media URL shows that picture
 * in place of its text; YouTube URLs become a thumbnail with a play overlay and open externally on
 * tap, while other URLs open in ImageViewer. getItemViewType always returns TYPE_COMMON, so
 * although getViewTypeCount reports two types, every recycled row has this layout and each bind
 * resets the image, text and play-button visibility.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvefen.ImageViewer;
import com.ixvefen.R;
import com.ixvefen.data.MessageData;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.WindowSizeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pkmmte.view.CircularImageView;

import java.util.List;

public class EventViewMessagesAdapter extends ArrayAdapter<MessageData> {
    public static final int TYPE_ADD_MESSAGE_HEADER = 0;
    public static final int TYPE_COMMON = 1;

    public static final int ITEMS_TYPE_COUNT = 2;

    private static final int MARGINS_SIZE = 92;

    private LayoutInflater inflater;
    private Typeface typeface;

    int width;
	private Context context;

    public EventViewMessagesAdapter(Context context, List<MessageData> messages) {
        super(context, R.layout.event_view_messages_list_item, messages);
        this.context = context;
        inflater = LayoutInflater.from(context);
        width = WindowSizeUtil.getDislayWidth(context) - MARGINS_SIZE;
        typeface = FontUtil.getRobotoRegular(getContext());
    }

    @Override
    public int getViewTypeCount() {
        return ITEMS_TYPE_COUNT;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_COMMON;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse or inflate view
        View newView = convertView;
        if (newView == null) {
            newView = inflater.inflate(R.layout.event_view_messages_list_item, parent, false);
        }

        CircularImageView authorImage = (CircularImageView) newView.findViewById(R.id.event_view_messages_list_item_author_image);
        ImageView contentImage = (ImageView) newView.findViewById(R.id.event_view_messages_list_item_content_image);
        TextView messageText = (TextView) newView.findViewById(R.id.event_view_messages_list_item_message_text);
        TextView dateText = (TextView) newView.findViewById(R.id.event_view_messages_list_item_date_text);
        ImageView playButton = (ImageView) newView.findViewById(R.id.event_view_messages_play_button);
        // Hidden at the start of each bind so a recycled row that showed media hides it unless
        // this message has some.
        contentImage.setVisibility(View.GONE);
        // Data item

        final MessageData message = getItem(position);

        if (message != null) {
            messageText.setVisibility(View.VISIBLE);
            dateText.setText(DateFormatUtil.formatTimeOrDate(context, message.getTimestamp()));
            dateText.setTypeface(typeface);
            String text = message.getMessage();
            // Null or empty text becomes an empty string before HTML parsing.
            text = (text == null || text.isEmpty()) ? "" : text;
            messageText.setText(Html.fromHtml(text));
            messageText.setTypeface(typeface);
            // Linkify runs after setText so it adds URL spans to the parsed text;
            // LinkMovementMethod makes those spans respond to taps.
            Linkify.addLinks(messageText, Linkify.WEB_URLS);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            playButton.setVisibility(View.GONE);
            // A null media URL still passes this test and the inner check then restores the text,
            // while an empty-string URL skips the block and keeps the text.
            if (message.getMediaData() != null && !"".equals(message.getMediaData().getUrl())) {
                messageText.setVisibility(View.GONE);
                final String url = message.getMediaData().getUrl();
                // The literal string "null" counts as no URL.
                if (url != null && !"".equals(url) && !"null".equals(url)) {
                    contentImage.setVisibility(View.VISIBLE);
                    String videoUrl = url;
                    if (url.contains("youtube")) {
                        // Takes the last path segment, strips "watch?v=" and any further query
                        // parameters: ".../watch?v=abc123" gives "abc123" and the thumbnail
                        // ".../vi/abc123/0.jpg".
                        String videoId = url.substring(url.lastIndexOf("/") + 1, url.length()).replace("watch?v=", "").replaceAll("[?&#].*$", "");
                        videoUrl = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
                        playButton.setVisibility(View.VISIBLE);
                    }
                    ImageLoader.getInstance().displayImage(videoUrl, contentImage);
                    contentImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The original URL, not the thumbnail, decides the action: YouTube
                            // links go to ACTION_VIEW for whatever app handles them, and others go
                            // to ImageViewer with the URL under EXTRA_IMAGE_URI.
                            if (url.contains("youtube")) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								getContext().startActivity(intent);
                                
                            } else {
								Intent intent = new Intent(getContext(), ImageViewer.class);
								intent.putExtra("EXTRA_IMAGE_URI", url);
								context.startActivity(intent);
                            }
                        }
                    });
                } else {
                    // Clears the drawable so no earlier image stays behind the hidden view.
                    contentImage.setImageDrawable(null);
                    contentImage.setVisibility(View.GONE);
                    messageText.setVisibility(View.VISIBLE);
                }
            }
        }

        return newView;
    }



}
