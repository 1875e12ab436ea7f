/*
 * Builds a settings row with a title, a status label, an on/off switch and a progress bar, and
 * fills it in for one of three social network types. All three constructors call inflate, which
 * looks up the child views and sets the switch's text color and on/off captions. Every other
 * method reads those fields, so they work only after construction. setData applies the typeface,
 * shows the title and chooses the label text by type. The remaining methods let the host set the
 * title, hide the label, reach the switch and set its checked state.
 */
package com.ixvefen.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvefen.R;

public class AddSocialNetworkView extends RelativeLayout {
    
    private TextView title;
    private TextView labelConnected;
    private ProgressBar progressBar;
    
    private Switch socialNetworkSwitch; 
    
    /**
     * Type codes accepted by setData; any other value makes setData throw
     * IllegalArgumentException.
     */
    public static final int TYPE_FACEBOOK = 0;
    public static final int TYPE_TWITTER = 1;
    public static final int TYPE_FOURSQUARE = 2;
    

    public AddSocialNetworkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context);
    }

    public AddSocialNetworkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public AddSocialNetworkView(Context context) {
        super(context);
        inflate(context);
    }
    
    /**
     * Inflating with this view as the root makes the layout's views children of this
     * RelativeLayout, which is why the findViewById calls below find them. It must run before any
     * other method touches the fields.
     */
    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.add_social_network_view, this);
        title = (TextView) findViewById(R.id.add_social_network_title);
        labelConnected = (TextView) findViewById(R.id.add_social_network_label_conected);
        socialNetworkSwitch = (Switch) findViewById(R.id.add_social_network_switch);
        socialNetworkSwitch.setTextColor(getResources().getColor(R.color.cannonball_white));
        socialNetworkSwitch.setTextOn(getContext().getString(R.string.settings_on));
        socialNetworkSwitch.setTextOff(getContext().getString(R.string.settings_off));
        progressBar = (ProgressBar) findViewById(R.id.add_social_network_progress_bar);
    }

    /**
     * The typeface and title visibility are applied before the type is checked, so for an unknown
     * type those changes are already made when the exception is thrown.
     */
    public void setData(int type, Typeface typeface) {
        setTypeface(typeface);
        setVisibility(false);
        switch (type) {
            case TYPE_FACEBOOK:
                setLayout(R.drawable.ic_facebook_new,
                        R.string.profile_social_facebook_desc_off,
                        R.string.profile_social_facebook_button,
                        R.string.profile_social_facebook_share,
                        R.string.profile_social_facebook_share_checkins);
                break;
            case TYPE_TWITTER:
                setLayout(R.drawable.ic_twitter_new,
                        R.string.profile_social_twitter_desc_off,
                        R.string.profile_social_twitter_button,
                        R.string.profile_social_twitter_share,
                        R.string.profile_social_twitter_share_checkins);
                break;
            case TYPE_FOURSQUARE:
                setLayout(R.drawable.ic_foursquare_new,
                        R.string.profile_social_foursquare_desc_off,
                        R.string.profile_social_foursquare_button,
                        R.string.profile_social_foursquare_share,
                        R.string.profile_social_foursquare_share_checkins);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }
    
    public void setVisibility(boolean connected){
        title.setVisibility(View.VISIBLE);
    }

    private void setTypeface(Typeface typeface) {
        // The title gets the bold style of the given typeface, while the label keeps its plain
        // style.
        title.setTypeface(typeface, Typeface.BOLD);
        labelConnected.setTypeface(typeface);
    }

    private void setLayout(int iconResource, int labelTextResource, int buttonTextResource,
            int sharePlansResource, int shareCheckinsResource) {
        labelConnected.setText(labelTextResource);
    }

    @SuppressWarnings("unused")
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @SuppressWarnings("unused")
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
    
    public void setTitle(int profileConnectHeaderFacebookTitle){
        title.setText(profileConnectHeaderFacebookTitle);
    }
    
    public void hideTextView(){
        labelConnected.setVisibility(View.GONE);
    }
    
    /**
     * Returns the switch configured in inflate, so callers can attach their own checked-change
     * listener to it.
     */
    public Switch getSharePlansSwitch(){
        return socialNetworkSwitch;
    }

    @SuppressWarnings("unused")
    public void setSharePlansSwitch(Switch sharePlans) {
        
        socialNetworkSwitch.setVisibility(View.VISIBLE);
        this.socialNetworkSwitch = sharePlans;
    }
    
    /**
     * A switch is a CompoundButton, so a real state change made here also fires any checked-change
     * listener attached through getSharePlansSwitch.
     */
    public void setChecked(boolean checked){
        socialNetworkSwitch.setChecked(checked);
    }
}
