/*
 * Adapter that renders events as rows with a title, an image and a My Stream label showing whether
 * the logged-in user is among the event's members. Images go through the shared ImageLoader bound
 * to each row's ImageView, and row views are reused through a ViewHolder stored in the view's tag.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvefen.R;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

  public class ChallengesAdapter extends ArrayAdapter<EventData> {

    LayoutInflater inflater;

    public ChallengesAdapter(Context context, ArrayList<EventData> events) {
      super(context, R.layout.category_list_item, events);
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      ViewHolder holder;

      if (view == null) {
        view = inflater.inflate(R.layout.challenges_list_item, parent, false);
        holder = new ViewHolder(view);
        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }

      final EventData event = getItem(position);

      if (event != null) {
        holder.eventTitle.setText(event.getActivity());
        // displayImage ties the load to this ImageView, so a recycled row ends up with the current
        // event's image.
        ImageLoader.getInstance().displayImage(event.getImg(), holder.eventImage);

        // Linear scan of the members by uuid that stops at the first match; e.g. with members A, B
        // and C and current user B, it stops after two comparisons.
        boolean imInvited = false;
        for (CannonballUserData inviteeData : event.getMembersList()) {
          if (inviteeData.getUuid().equals(LoginManager.getInstance().getCurrentUserData().getUuid())) {
            imInvited = true;
            break;
          }
        }
        if (imInvited) {
          holder.eventJoin.setText("\u221a My Stream");
        } else {
          holder.eventJoin.setText("+ My Stream");
        }
      }

      return view;
    }

    /**
     * Caches the title, label and image views found once per inflated row.
     */
    private class ViewHolder {
      TextView eventTitle;
      TextView eventJoin;
      ImageView eventImage;
      public ViewHolder(View view) {
        eventTitle = (TextView) view.findViewById(R.id.event_title_text);
        eventJoin = (TextView) view.findViewById(R.id.event_join_text);
        eventImage = (ImageView) view.findViewById(R.id.event_image);
      }
    }

  }
