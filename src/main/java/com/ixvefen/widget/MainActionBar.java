/*
 * Action bar view with a logo icon, a title, a left text view and a right image button, inflated
 * from a layout. setType picks one of eight presets from ActionBarTypes. Each preset is a private
 * method that sets the visibility of these views and, for most presets, swaps the right button's
 * image. Public setters then change text, listeners, visibility and image one at a time, so calls
 * made after setType override parts of the preset. Only the constructor taking an AttributeSet
 * exists.
 */
package com.ixvefen.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.R;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.WindowSizeUtil;

public class MainActionBar extends RelativeLayout {
    
    private ImageView icon;
    private TextView title;
    private TextView leftTextView;
    private ImageButton rightButton;
    
    public MainActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.home_action_bar, this);
        // Replaces the inner layout's width with the value from WindowSizeUtil. Doing this in the
        // constructor, before the first layout pass, means no extra layout request is needed.
        findViewById(R.id.action_bar_main_layout).getLayoutParams().width = WindowSizeUtil.getDislayWidth(context);
        initView();
        initFonts(context);
    }
    
    private void initView() {
        title = (TextView) findViewById(R.id.action_bar_label);
        icon = (ImageView) findViewById(R.id.action_bar_icon);
        leftTextView = (TextView) findViewById(R.id.action_bar_today_text_view);
        rightButton = (ImageButton) findViewById(R.id.action_bar_button_right);
    }
    
    /**
     * Only the title gets the light font; the left text view keeps the font from the layout.
     */
    private void initFonts(Context context){
        Typeface mTypeface = FontUtil.getRobotoLight(context);
        title.setTypeface(mTypeface);
    }

    private void setLeftButtonMenuAndRightFilter() {
        setBaseLayout();
        rightButton.setImageDrawable( getResources().getDrawable(R.drawable.filter_button));
    }
    
    private void setLeftButtonRightDividerLayout() {
        setBaseLayout();
    }
    
    private void setLeftButtonEditPlanLayout() {
      setBaseLayout();
      rightButton.setImageDrawable( getResources().getDrawable(android.R.drawable.ic_menu_edit));      
    }
    
    /**
     * Shared start of most presets: the title replaces the icon and the left text view is shown.
     * The right button's visibility is not touched. For example, after LEFT_BUTTON_LAYOUT makes it
     * invisible, switching to TWO_BUTTONS_EDIT_PLAN leaves it invisible.
     */
    private void setBaseLayout() {
        icon.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        setLeftTextViewVisibility(View.VISIBLE);
    }

    private void setLeftButtonLayout() {
        setBaseLayout();
        setRightButtonVisibility(View.INVISIBLE);
    }

    private void setSearchButtonLayout() {
        setBaseLayout();
        setRightButtonVisibility(View.VISIBLE);
        rightButton.setImageDrawable( getResources().getDrawable(R.drawable.actionbar_search));
    }

    private void setTwoButtonsTitleCenterLayout() { 
        setTwoButtonsLayout();
    }
    
    private void setTwoButtonsLayout() {
        setBaseLayout();
        setRightButtonVisibility(View.VISIBLE);
        rightButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_next));
    }

    /**
     * The only preset that shows the icon and hides the title, so it sets every view directly
     * instead of calling setBaseLayout.
     */
    private void setTwoButtonsLogoLayout() {
        icon.setVisibility(View.VISIBLE);
        title.setVisibility(View.GONE);
        rightButton.setImageDrawable( getResources().getDrawable(R.drawable.filter_button));
        setLeftTextViewVisibility(View.VISIBLE);
        setRightButtonVisibility(View.VISIBLE);
    }
    
    /**
     * Can be used after setType to bring back the title in place of the logo icon.
     */
    public void setTitleHideIcon(String titleString) {
        icon.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        title.setText(titleString);
    }
    
    /**
     * Takes a View visibility constant; INVISIBLE keeps the button's space in the layout, while
     * GONE gives it up.
     */
    public void setRightButtonVisibility(int visible) {
        rightButton.setVisibility(visible);
    }
    
    public void setLeftTextViewVisibility(int visible) {
        leftTextView.setVisibility(visible);
    }

    public void setLeftTextViewListener(OnClickListener listener) {
        leftTextView.setOnClickListener(listener);
    }

    public void setRightButtonListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }
    
    public void setTitleButtonListener(OnClickListener listener) {
        title.setOnClickListener(listener);
    }

    public void setRightButtonImageResource(int resource) {
        rightButton.setImageDrawable(getResources().getDrawable(resource));
    }
    
    /**
     * Does the same as setRightButtonListener.
     */
    @Deprecated
    public void setOnSaveClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }
    
    /**
     * Accepts the ActionBarTypes values 2 through 9; any other value, including 0 and 1, throws
     * IllegalArgumentException.
     */
    public void setType(int type) {
        switch (type) {
        case ActionBarTypes.LEFT_BUTTON_LAYOUT:
            setLeftButtonLayout();
            break;
        case ActionBarTypes.TWO_BUTTONS_LAYOUT:
            setTwoButtonsLayout();
            break;
        case ActionBarTypes.TWO_BUTTONS_TITLE_CENTER:
            setTwoButtonsTitleCenterLayout();
            break;
        case ActionBarTypes.TWO_BUTTONS_LOGO_ICON:
            setTwoButtonsLogoLayout();
            break;
        case ActionBarTypes.SEARCH_LAYOUT:
            setSearchButtonLayout();
            break;
        case ActionBarTypes.LEFT_BUTTON_RIGHT_DIVIDER:
            setLeftButtonRightDividerLayout();
            break;
        case ActionBarTypes.TWO_BUTTONS_EDIT_PLAN:
            setLeftButtonEditPlanLayout();
            break;
        case ActionBarTypes.TWO_BUTTONS_MENU_FILTER:
            setLeftButtonMenuAndRightFilter();
            break;
        default:
            throw new IllegalArgumentException();
        }
    }
    
    public void hideRightButton(){
        setRightButtonVisibility(View.INVISIBLE);
    }
    
    public void showRightButton(){
        setRightButtonVisibility(View.VISIBLE);
    }
    
    public void hideLeftTextView(){
        setLeftTextViewVisibility(View.INVISIBLE);
    }
    
    public void showLeftTextView(){
        setLeftTextViewVisibility(View.VISIBLE);
    }
    
    /**
     * Preset codes for setType, numbered from 2.
     */
    public interface ActionBarTypes {

        int LEFT_BUTTON_LAYOUT = 2;
        int TWO_BUTTONS_LAYOUT = 3;
        int TWO_BUTTONS_TITLE_CENTER = 4;
        int TWO_BUTTONS_LOGO_ICON = 5;
        int SEARCH_LAYOUT = 6;
        int LEFT_BUTTON_RIGHT_DIVIDER = 7;
        int TWO_BUTTONS_EDIT_PLAN = 8;
        int TWO_BUTTONS_MENU_FILTER = 9;
    }
}
