/*
 * Shows two lists of FriendUserData as one list with a section per list: positions below
 * firstList.size() read from the first list, the rest from the second. getView binds each row
 * through a ViewHolder kept in the view tag, picks the header style with initHeaderAndBg from the
 * row's index inside its own section, chooses the picture with setImage, and wires a click
 * listener only for some medium types. Clicks go to the OnItemClickListener set from outside, and
 * protected hooks such as initVisibleHeader and setAdditionalData let subclasses change headers
 * and add per-row data.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixvefen.R;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class EventViewMembersAdapter extends ArrayAdapter<FriendUserData> {
	public static final int TYPE_PLAN_LIST = 0;
	public static final int TYPE_INVITE = 1;

	protected List<FriendUserData> firstList;
	protected List<FriendUserData> secondList;
	protected int type;
	protected int firstTitleRes;
	protected int secondTitleRes;
	protected LayoutInflater inflater;
	protected OnItemClickListener onItemClickListener;
	private Typeface typeface;

	public EventViewMembersAdapter(Context context, List<FriendUserData> members, List<FriendUserData> friendsMail, int type) {
		super(context, R.layout.event_view_members_list_item, members);
		this.type = type;
		// Null lists become empty ones, so getCount and getItem never dereference null.
		this.firstList = members == null ? new ArrayList<FriendUserData>() : members;
		this.secondList = friendsMail == null ? new ArrayList<FriendUserData>() : friendsMail;
		inflater = LayoutInflater.from(context);
		typeface = FontUtil.getRobotoRegular(context);
	}

	/**
	 * With 3 items in firstList and 2 in secondList, position 4 maps to secondList index 1, and
	 * position 5 or more gives null, which getView leaves unbound.
	 */
	@Override
	public FriendUserData getItem(int position) {
		FriendUserData item = null;
		if (position < firstList.size()) {
			item = firstList.get(position);
		} else if (position < getCount()) {
			item = secondList.get(position - firstList.size());
		}
		return item;
	}

	@Override
	public int getCount() {
		return firstList.size() + secondList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuse or inflate view
		View newView = convertView;
		final ViewHolder viewHolder;
		if (newView == null) {
			newView = inflater.inflate(R.layout.event_view_members_list_item, parent, false);
			viewHolder = new ViewHolder(newView);
			newView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) newView.getTag();
		}

		newView.setClickable(true);

		// Data item
		final FriendUserData item = getItem(position);
		if (item != null) {
			if (isFirstList(position)) {
				initHeaderAndBg(viewHolder, firstList.size(), position, firstTitleRes, true);
			} else {
				// Section-relative index: with a firstList of 3, position 3 becomes 0, so the
				// second section gets its own header.
				initHeaderAndBg(viewHolder, secondList.size(), position - firstList.size(), secondTitleRes, false);
			}

			// Icon
			viewHolder.memberIcon.setImageResource(R.drawable.default_photo);
			setImage(viewHolder, item);
			viewHolder.nameText.setText(item.getName());
			if(item.getMediumType() != null ) {
				viewHolder.addrText.setText(FriendUserData.mediumTypeExtendedStringFromMediumType(item.getMediumType()));
			} else {
				viewHolder.addrText.setText(null);
			}
			// Only rows with a medium type other than fb and tw are clickable; clearing the
			// listener otherwise stops a recycled row from firing for its earlier item.
			if(item.getMediumType()  != null && !item.getMediumType().equals(FriendUserData.MediumType.fb) && !item.getMediumType().equals(FriendUserData.MediumType.tw)) {
				viewHolder.bodyView.setOnClickListener(new ItemClickListener(position, item));
			} else {
				viewHolder.bodyView.setOnClickListener(null);
			}
			setAdditionalData(position, viewHolder, item);
		}

		return newView;
	}

	protected boolean isFirstList(int position) {
		if (position < firstList.size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Chooses the source in this order: sms contacts use their phonebook photo URI, others load
	 * their photo URL, and an empty URL or the shared default-avatar URL falls back to a local
	 * drawable.
	 */
	private void setImage(ViewHolder viewHolder, final FriendUserData item) {
		if (contactFromPhoneBook(item)) {
			ImageLoader.getInstance().displayImage(item.getPhonebookPhotoUri(), viewHolder.memberIcon);
		} else {
			if (!TextUtils.isEmpty(item.getPhoto())) {
				if (!item.getPhoto().equals("https://assets.example/default_avatar.png")) {
					ImageLoader.getInstance().displayImage(item.getPhoto(), viewHolder.memberIcon);
				} else {
					// 0 means no avatar has been chosen yet; the random pick is stored on the item
					// so later binds of the same object reuse it.
					if (item.getDefaultAvatar() == 0) {
						item.setDefaultAvatar(DateUtil.getRandomAvatar());
					}
					viewHolder.memberIcon.setImageDrawable(getContext().getResources().getDrawable(item.getDefaultAvatar()));
				}
			} else {
				viewHolder.memberIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.default_photo));
			}
		}
	}

	private boolean contactFromPhoneBook(FriendUserData item) {
		return item.getMediumType() == FriendUserData.MediumType.sms;
	}

	public void setFirstTitleRes(int firstTitleRes) {
		this.firstTitleRes = firstTitleRes;
	}

	public void setSecondTitleRes(int secondTitleRes) {
		this.secondTitleRes = secondTitleRes;
	}

	public List<FriendUserData> getFirstList() {
		return firstList;
	}

	public List<FriendUserData> getSecondList() {
		return secondList;
	}

	/**
	 * Captures position and item at bind time but reads onItemClickListener at click time, so a
	 * listener set later still gets events and a null one drops them.
	 */
	private class ItemClickListener implements View.OnClickListener {
		private int position;
		private FriendUserData item;

		public ItemClickListener(int position, FriendUserData item) {
			this.position = position;
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(position, item);
			}
		}
	}

	public interface OnItemClickListener {
		public void onItemClick(int position, FriendUserData item);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Views are looked up once per inflated row and kept in its tag; the constructor also applies
	 * the Roboto typeface to the name, the address and two of the buttons.
	 */
	protected class ViewHolder {
		View bodyView;
		TextView headerText;
		CircularImageView memberIcon;
		TextView nameText;
		TextView addrText;
		Button contactBtn;
		Button inviteAllBtn;
		Button secondaryBtn;

		ViewHolder(View newView) {
			bodyView = newView.findViewById(R.id.event_view_members_list_item_body_layout);
			headerText = (TextView) newView.findViewById(R.id.event_view_members_list_item_header);
			memberIcon = (CircularImageView) newView.findViewById(R.id.event_view_members_list_item_member_image);
			nameText = (TextView) newView.findViewById(R.id.event_view_members_list_item_name_text);
			addrText = (TextView) newView.findViewById(R.id.event_view_members_list_item_addr_text);
			contactBtn = (Button) newView.findViewById(R.id.event_view_members_list_item_invite_btn);
			inviteAllBtn = (Button) newView.findViewById(R.id.event_view_members_list_invite_all_btn);
			secondaryBtn = (Button) newView.findViewById(R.id.event_view_members_list_item_secondary_btn);
			nameText.setTypeface(typeface);
			addrText.setTypeface(typeface);
			contactBtn.setTypeface(typeface);
			secondaryBtn.setTypeface(typeface);

		}
	}

	/**
	 * Only a section's first row shows a header. listSize is the format argument for the title
	 * string, so a title with a count placeholder shows that section's size; a resource id of 0 or
	 * below, or a title that resolves to empty, leaves a blank spacer instead.
	 */
	private void initHeaderAndBg(ViewHolder viewHolder, int listSize, int listPosition, int headerTitleRes, boolean isFirstList) {
		if (listPosition == 0) {
			String header = null;
			if (headerTitleRes > 0) {
				header = getContext().getString(headerTitleRes, listSize);
			}

			if (!TextUtils.isEmpty(header)) {
				System.out.println("will initvisibleheader");
				initVisibleHeader(viewHolder, header, isFirstList);
			} else {
				System.out.println("will set header invisible");
				setHeaderTypeEmpty(viewHolder);
			}
		} else {
			if (listPosition == listSize - 1) {
				setHeaderTypeGone(viewHolder);
			} else {
				setHeaderTypeGone(viewHolder);
			}
		}
	}

	/**
	 * isFirstList is not used here; a subclass can override this to give one section
	 * setHeaderTypeTitleWithButton.
	 */
	protected void initVisibleHeader(ViewHolder viewHolder, String headerString, boolean isFirstList) {
		setHeaderTypeTitle(viewHolder, headerString);
	}

	protected void setHeaderTypeTitle(ViewHolder viewHolder, String title) {
		viewHolder.headerText.setVisibility(View.VISIBLE);
		viewHolder.headerText.setText(title);
		setHeight(viewHolder.headerText, getContext().getResources().getDimensionPixelSize(R.dimen.friends_header_title_height));
		viewHolder.inviteAllBtn.setVisibility(View.GONE);
	}

	/**
	 * Same as setHeaderTypeTitle but with the taller button height and the invite-all button
	 * shown.
	 */
	protected void setHeaderTypeTitleWithButton(ViewHolder viewHolder, String title) {
		viewHolder.headerText.setVisibility(View.VISIBLE);
		viewHolder.headerText.setText(title);
		setHeight(viewHolder.headerText, getContext().getResources().getDimensionPixelSize(R.dimen.friends_header_button_height));
		viewHolder.inviteAllBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps the header visible but blank, so the section still gets a gap of
	 * friends_header_empty_height.
	 */
	protected void setHeaderTypeEmpty(ViewHolder viewHolder) {
		viewHolder.headerText.setVisibility(View.VISIBLE);
		viewHolder.headerText.setText(null);
		setHeight(viewHolder.headerText, getContext().getResources().getDimensionPixelSize(R.dimen.friends_header_empty_height));
		viewHolder.inviteAllBtn.setVisibility(View.GONE);
	}

	protected void setHeaderTypeGone(ViewHolder viewHolder) {
		viewHolder.headerText.setVisibility(View.GONE);
		viewHolder.inviteAllBtn.setVisibility(View.GONE);
	}

	/**
	 * Empty hook, called last in each bind of a non-null item; overriding it lets a subclass set
	 * per-row extras such as contactBtn or secondaryBtn.
	 */
	protected void setAdditionalData(int position, ViewHolder holder, final FriendUserData item) {
	}

	/**
	 * Rows are inflated with their parent, so the header already has layout params to change.
	 */
	private void setHeight(TextView textView, int h) {
		ViewGroup.LayoutParams params = textView.getLayoutParams();
		params.height = h;
		textView.setLayoutParams(params);
	}
}
