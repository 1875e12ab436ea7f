/*
 * Shows contacts in two lists, split by each user's getIsCannonball flag, and lets the caller
 * invite, accept or unfollow through shared click listeners. updateOriginalUsers must run first.
 * It stores the full list that the name filter searches, splits it, and builds the letter index
 * that the SectionIndexer methods read. Filtering matches name prefixes on a background thread and
 * splits the matches again. While a filter is active, headers are left empty. pickedUsers is the
 * caller's own list: add and remove change it in place, and each bind reads it.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Filter;
import android.widget.SectionIndexer;

import com.ixvefen.ProfileUserActivity;
import com.ixvefen.R;
import com.ixvefen.data.FriendUserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ContactsPickerAdapter extends EventViewMembersAdapter implements
		SectionIndexer {

	/**
	 * Within this class contactsType is only compared with 0, in separateList. Each of these
	 * constants is nonzero, so any of them splits users into the two lists.
	 */
	public static final int TYPE_CANNONBALL = 1;
	public static final int TYPE_ADDRESS_BOOK = 2;
	public static final int TYPE_FACEBOOK = 3;
	public static final int TYPE_TWITTER = 4;
	public static final int TYPE_SEARCH_CANNONBALL_USERS = 5;
	public static final int TYPE_NONE = 6;

	public static final int ADAPTER_TYPE_DISCOVER = 1;
	public static final int ADAPTER_TYPE_PLAN_INVITE = 2;

	private Context context;
	private List<FriendUserData> pickedUsers;
	private boolean removeButtonVisible;
	private Filter filter;
	private List<FriendUserData> originalList;
	/**
	 * performFiltering writes this on the filter's worker thread and initVisibleHeader reads it on
	 * the UI thread, hence volatile.
	 */
	private volatile boolean isFilter;
	private int contactsType;
	private int adapterType;
	private View.OnClickListener inviteAllClickListener;
	private int inviteAllBtnTitleRes;
	private int secondListDrawableFirstState;
	private int secondListDrawableSecondState;
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;

	/**
	 * One listener serves both row buttons. Each button's tag holds its row's FriendUserData so
	 * the listener can tell which user was tapped.
	 */
	private android.view.View.OnClickListener clickListener;

	public ContactsPickerAdapter(Context context, List<FriendUserData> data,
			List<FriendUserData> secondListData, List<FriendUserData> pickedUsers, boolean removeButtonVisible, int contactsType, int adapterType) {
		super(context, data, secondListData, contactsType);
		this.context = context;
		this.pickedUsers = pickedUsers;
		this.removeButtonVisible = removeButtonVisible;
		this.isFilter = false;
		this.contactsType = contactsType;
		this.adapterType = adapterType;
	}

	/**
	 * The listeners are set before the picked check, so a picked row in plan-invite mode can clear
	 * the contact button's listener afterwards. removeButtonVisible only turns the buttons on; the
	 * branches below decide the rest.
	 */
	@Override
	protected void setAdditionalData(int position, ViewHolder holder,
			final FriendUserData item) {

		if (removeButtonVisible) {
			holder.contactBtn.setVisibility(View.VISIBLE);
			holder.secondaryBtn.setVisibility(View.VISIBLE);
		}

		holder.contactBtn.setTag(item);
		holder.contactBtn.setOnClickListener(clickListener);

		holder.secondaryBtn.setTag(item);
		holder.secondaryBtn.setOnClickListener(clickListener);
        holder.inviteAllBtn.setOnClickListener(inviteAllClickListener);

		if (adapterType == ADAPTER_TYPE_DISCOVER) {
			holder.bodyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startProfileUserActivity(item);
				}
			});
		} else {
			holder.bodyView.setClickable(false);
		}

		if (pickedUsers.contains(item)) {

			if (adapterType == ADAPTER_TYPE_PLAN_INVITE) {
				holder.contactBtn.setOnClickListener(null);
				// Both icon ids start at 0, so setInviteButtonIcons must be called before rows are
				// bound.
				holder.contactBtn.setBackgroundDrawable(context.getResources().getDrawable(secondListDrawableSecondState));
			}

			holder.secondaryBtn.setVisibility(View.GONE);

		} else {
			if (isFirstList(position)) {
				holder.secondaryBtn.setEnabled(true);
				holder.secondaryBtn.setVisibility(View.VISIBLE);

				holder.contactBtn.setEnabled(true);
				// The friends and requests lists pick the action by this label.
				holder.contactBtn.setText(R.string.contact_picker_accept_button);

			} else {
				holder.contactBtn.setEnabled(true);
				holder.contactBtn.setBackgroundDrawable(context.getResources()
						.getDrawable(secondListDrawableFirstState));
				// When following_icon is the first-state icon, the button shows the unfollow
				// label; any other icon gives the accept label.
				holder.contactBtn.setText(secondListDrawableFirstState == R.drawable.following_icon ? R.string.contact_picker_unfollow_button : R.string.contact_picker_accept_button);
				holder.secondaryBtn.setEnabled(false);
				holder.secondaryBtn.setVisibility(View.GONE);
			}
		}

	}

	private void startProfileUserActivity(FriendUserData userData) {
		Intent intent = new Intent(context, ProfileUserActivity.class);
		intent.putExtra("EXTRA_USER", userData);
		intent.putExtra("IS_ACTIVITY", true);
		context.startActivity(intent);
	}

	@Override
	protected void initVisibleHeader(ViewHolder holder, String title,
			boolean isFirst) {
		if (isFilter) {
			setHeaderTypeEmpty(holder);
		} else {
			if (isFirst) {
				setHeaderTypeTitleWithButton(holder, title);
			} else {
				setHeaderTypeTitle(holder, title);
			}
		}

	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ContactsFilter();
		}
		return filter;
	}

	private class ContactsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The query and each name are lowercased, so matching ignores case: "al" keeps "Alex"
			// and "alan" but not "Sal". A null or empty query restores originalList and clears
			// isFilter, which brings the headers back.
			final CharSequence text = constraint != null ? constraint.toString().toLowerCase() : null;
			FilterResults results = new FilterResults();
			if (text != null && text.toString().length() > 0) {
				List<FriendUserData> userFounded = new ArrayList<FriendUserData>();

				for (FriendUserData invitedData : originalList) {
					if (invitedData.getName().toLowerCase()
							.startsWith(text.toString())) {
						userFounded.add(invitedData);
					}
				}
				results.values = userFounded;
				results.count = userFounded.size();
				isFilter = true;
			} else {
				results.values = originalList;
				results.count = originalList.size();
				isFilter = false;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// A filter with no matches shows empty lists.
			if (results.values != null) {
				// Runs on the UI thread and splits the results into the two lists the rows read.
				// performFiltering only ever stores a List<FriendUserData>, so the unchecked cast
				// holds.
				separateList((List<FriendUserData>) results.values);
				notifyDataSetChanged();
			}
		}
	}

	public void setAdapterType(int type) {
		this.adapterType = type;
	}

	@Override
	public int getPositionForSection(int section) {
		// section must be a valid index into sections as built by setSectionIndexer.
		return alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 1, whatever its initial.
		return 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}


    /**
     * Each initial maps to the first index with that letter. For example, Anna,
     * Alex, Bob gives A→0 and B→2. Indices are adapter rows, so data is given in row order.
     */
    public void setSectionIndexer(List<FriendUserData> data) {
        alphaIndexer = new HashMap<String, Integer>();
        final int userCount = data.size();
        for (int i = 0; i < userCount; i++) {
            FriendUserData userData = data.get(i);
            // Empty names are skipped. The initial is uppercased, so "a" and "A" share one key.
            if (userData.getName().length() > 0) {
                String ch = userData.getName().substring(0, 1);
                ch = ch.toUpperCase();
                if (!alphaIndexer.containsKey(ch)) {
                    alphaIndexer.put(ch, i);
                }
            }
        }
        List<String> sectionList = new ArrayList<String>(alphaIndexer.keySet());
        // HashMap keys have no order, so sorting them is what makes the sections alphabetical.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

	/**
	 * Rebuilds the split and the letter index from the full list before redrawing. The filter
	 * later re-splits matches but does not rebuild the index.
	 */
	public void updateOriginalUsers(List<FriendUserData> friendUserData) {
		this.originalList = friendUserData;
		separateList(this.originalList);
        // The rows show firstList and then secondList.
        List<FriendUserData> rows = new ArrayList<FriendUserData>(firstList);
        rows.addAll(secondList);
        setSectionIndexer(rows);
		notifyDataSetChanged();
	}

	public void setInviteClickListener(android.view.View.OnClickListener onClickListener) {
		this.clickListener = onClickListener;
	}

    public void setInviteAllClickListener(android.view.View.OnClickListener clickListener) {
        this.inviteAllClickListener = clickListener;
    }

    public void setInviteAllBtnTitleRes(int res) {
        this.inviteAllBtnTitleRes = res;
    }
	
	public void setInviteButtonIcons(int btnBgFirst, int btnBgSecond) {
		this.secondListDrawableFirstState = btnBgFirst;
		this.secondListDrawableSecondState = btnBgSecond;
	}

    /**
     * Empties and refills the inherited lists in place, keeping input order. With contactsType 0,
     * every user goes to secondList and firstList stays empty.
     */
    private void separateList(List<FriendUserData> userData) {
        firstList.clear();
        secondList.clear();
        if (contactsType != 0) {
            for (FriendUserData user : userData) {
                if (user.getIsCannonball()) {
                    firstList.add(user);
                } else {
                    secondList.add(user);
                }
            }
        } else {
            secondList.addAll(userData);
        }

    }

	public void addPickedUser(FriendUserData invitedUserData) {
		// Checked with FriendUserData's equals, so a repeated add leaves one entry.
		if (!pickedUsers.contains(invitedUserData)) {
			pickedUsers.add(invitedUserData);
		}
	}

	public void removePickedUser(FriendUserData invitedUserData) {
		if (pickedUsers.contains(invitedUserData)) {
			pickedUsers.remove(invitedUserData);
		}
	}
}
