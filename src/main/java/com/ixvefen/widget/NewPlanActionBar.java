/*
 * A custom action bar that inflates its own layout, stretches the root to the full display width
 * and keeps references to a title, a logo icon, a left image button, an alternative left text, and
 * two right image buttons inside clickable container layouts. Callers choose a preset arrangement
 * through setType, which sends each ActionBarTypes value to a private method; most of these start
 * from setBaseLayout and then change the right button. The other public methods change single
 * parts afterwards, so whichever call comes last decides what is shown.
 */
package com.ixvefen.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.R;
import com.ixvefen.util.WindowSizeUtil;

public class NewPlanActionBar extends RelativeLayout {

	/**
	 * Values accepted by setType; 0 and 1 are not defined and make setType throw.
	 */
	public interface ActionBarTypes {
		public static final int LEFT_BUTTON_LAYOUT = 2;
		public static final int TWO_BUTTONS_LAYOUT = 3;
		public static final int TWO_BUTTONS_TITLE_CENTER = 4;
		public static final int TWO_BUTTONS_LOGO_ICON = 5;
		public static final int SEARCH_LAYOUT = 6;
		public static final int LEFT_BUTTON_RIGHT_DIVIDER = 7;
		public static final int TWO_BUTTONS_EDIT_PLAN = 8;
		public static final int TWO_BUTTONS_MENU_FILTER = 9;
	}
	
	/**
	 * Title of the Action Bar
	 */
	private TextView title;
	
	private ImageView icon;

	/**
	 * Left button of the Action Bar
	 */
	private ImageButton leftButton;

	/**
	 * Text alternative for the Left Button
	 */
	private TextView leftButtonText;

	/**
	 * Right Button of the Action Bar
	 */
	private ImageView rightButton;

	/**
	 * Extra Right Button
	 */
	private ImageView extraRightButton;

	/**
	 * RelativeLayout que contiene el rightButton
	 */
	private RelativeLayout rightButtonLayout;
	
	/**
	 * RelativeLayout que contiene el extraRighButton
	 */
	
	private RelativeLayout extraRightButtonLayout;

	private RelativeLayout main;
	
	/**
	 * The root's width is changed in place before initView runs, while the view is still being
	 * constructed and has not been laid out yet.
	 */
	public NewPlanActionBar(final Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.new_plan_actionbar, this);

		View mainTitle = findViewById(R.id.action_bar_main_layout);
		mainTitle.getLayoutParams().width = WindowSizeUtil.getDislayWidth(context);

		initView();

	}

	/**
	 * Initialize the components of the Action Bar
	 */
	private void initView() {

		main = (RelativeLayout) findViewById(R.id.action_bar_main_layout);
		title = (TextView) findViewById(R.id.action_bar_label);
		icon = (ImageView) findViewById(R.id.action_bar_icon);

		leftButton = (ImageButton) findViewById(R.id.action_bar_button_left);

		leftButtonText = (TextView) findViewById(R.id.action_bar_button_left_text);

		rightButton = (ImageView) findViewById(R.id.action_bar_button_right);
		rightButtonLayout = (RelativeLayout) findViewById(R.id.action_bar_button_right_layout);
		
		extraRightButton = (ImageView) findViewById(R.id.action_bar_extra_button_right);
		extraRightButtonLayout = (RelativeLayout) findViewById(R.id.action_bar_extra_button_right_layout);

		setExtraRightButtonVisibility(View.GONE);

	}
	
	/**
	 * Keeps whatever visibility the right button already had and only swaps its image to the
	 * filter drawable.
	 */
	private void setLeftButtonMenuAndRightFilter() {
		setBaseLayout();
		rightButton.setImageDrawable(getResources().getDrawable(R.drawable.filter_button));
	}

	/**
	 * Only the base layout is applied, so the right button keeps its earlier image and visibility.
	 */
	private void setLeftButtonRightDividerLayout() {

		setBaseLayout();

	}
	
	private void setLeftButtonEditPlanLayout() {
		setBaseLayout();
		rightButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_edit));
	}
	
	/**
	 * Define the base layout that all the variations of the Action Bar need.
	 */
	private void setBaseLayout() {
		icon.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
		setLeftButtonVisibility(View.VISIBLE);
	}

	/**
	 * Define the layout when the Action Bar will only contain the left button
	 */
	private void setLeftButtonLayout() {

		setBaseLayout();

		setRightButtonVisibility(View.INVISIBLE);

	}

	private void setSearchButtonLayout() {

		setBaseLayout();

		setRightButtonVisibility(View.VISIBLE);

		rightButton.setImageDrawable(getResources().getDrawable(R.drawable.actionbar_search));

	}
	private void setTwoButtonsTitleCenterLayout() {

		setTwoButtonsLayout();

	}

	private void setTwoButtonsLayout() {
		setBaseLayout();

		setRightButtonVisibility(View.VISIBLE);

		rightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_next));

	}
	/**
	 * Skips setBaseLayout because this variant does the opposite: it shows the logo and removes
	 * the title from the layout.
	 */
	private void setTwoButtonsLogoLayout() {
		icon.setVisibility(View.VISIBLE);
		title.setVisibility(View.GONE);
		rightButton.setImageDrawable(getResources().getDrawable(R.drawable.filter_button));
		setLeftButtonVisibility(View.VISIBLE);
		setRightButtonVisibility(View.VISIBLE);
	}

	

	
	/**
	 * Color.parseColor accepts forms like "#RRGGBB", "#AARRGGBB" or a known color name and throws
	 * IllegalArgumentException for anything else.
	 */
	public void changeBackgroundColor(String color) {
		main.setBackgroundColor(Color.parseColor(color));
	}

	/**
	 * Shows the extra right container and gives it a fixed navigation drawable; attach its click
	 * handler with setExtraRightButtonListener.
	 */
	public void addExtraRightButtonsLayout() {
		setExtraRightButtonVisibility(View.VISIBLE);
		setExtraRightButtonImageResource(R.drawable.ic_nav_activity_button);
	}
	public void setTitleHideIcon(String titleString) {
		icon.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
		title.setText(titleString);
	}

	/**
	 * Acts on the container, not the image, so both the icon and its click area appear or
	 * disappear together.
	 */
	public void setRightButtonVisibility(int val) {
		rightButtonLayout.setVisibility(val);
	}

	public void setLeftButtonVisibility(int val) {
		leftButton.setVisibility(val);
	}
	
	public void setExtraRightButtonVisibility(int val) {
		extraRightButtonLayout.setVisibility(val);
	}

	public void setLeftButtonListener(OnClickListener listener) {
		leftButton.setOnClickListener(listener);
	}

	/**
	 * The listener goes on the container layout, so taps anywhere in it, not just on the image,
	 * trigger it.
	 */
	public void setRightButtonListener(OnClickListener listener) {
		rightButtonLayout.setOnClickListener(listener);
	}
	
	public void setExtraRightButtonListener(OnClickListener listener) {
		extraRightButtonLayout.setOnClickListener(listener);
	}
	public void setLeftButtonTextListener(OnClickListener listener) {
		leftButtonText.setOnClickListener(listener);
	}
	public void setTitleButtonListener(OnClickListener listener) {
		title.setOnClickListener(listener);
	}
	
	/**
	 * Sets the button's background rather than its image drawable.
	 */
	public void setLeftButtonImageResource(int resId) {
		leftButton.setBackgroundResource(resId);
	}
	public void setRightButtonImageResource(int resId) {
		rightButton.setImageDrawable(getResources().getDrawable(resId));
	}
	
	public void setExtraRightButtonImageResource(int resId) {
		extraRightButton.setImageDrawable(getResources().getDrawable(resId));
	}

	/**
	 * The image button becomes INVISIBLE so it keeps its space while the text is shown;
	 * showLeftButton later restores only the image button and leaves the text visible.
	 */
	public void setLeftButtonTextSpecial() {
		leftButton.setVisibility(View.INVISIBLE);
		leftButtonText.setVisibility(View.VISIBLE);
	}

	

	/**
	 * Replaces the same listener as setLeftButtonListener and setOnMainMenuClickListener; the last
	 * one set wins.
	 */
	@Deprecated
	public void setOnBackClickListener(OnClickListener listener) {
		leftButton.setOnClickListener(listener);
	}

	@Deprecated
	public void setOnSaveClickListener(OnClickListener listener) {
		rightButtonLayout.setOnClickListener(listener);
	}

	@Deprecated
	public void setOnMainMenuClickListener(OnClickListener listener) {
		leftButton.setOnClickListener(listener);
	}

	public void setTitle(String str) {
		title.setText(str);
	}

	

	/**
	 * For example, TWO_BUTTONS_TITLE_CENTER gives exactly the same result as TWO_BUTTONS_LAYOUT;
	 * any value not listed throws IllegalArgumentException.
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

	/**
	 * Uses INVISIBLE rather than GONE, so the space stays reserved and the rest of the bar does
	 * not move.
	 */
	public void hideRightButton() {
		setRightButtonVisibility(View.INVISIBLE);
	}

	public void showRightButton() {
		setRightButtonVisibility(View.VISIBLE);
	}

	public void hideLeftButton() {
		setLeftButtonVisibility(View.INVISIBLE);
	}

	public void showLeftButton() {
		setLeftButtonVisibility(View.VISIBLE);
	}

}
