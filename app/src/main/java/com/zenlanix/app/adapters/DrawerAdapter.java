/*
 * Feeds a navigation drawer RecyclerView whose row 0 is a header with a greeting and the user's
 * email, and whose rows 1..n show navTitles and navIcons, so adapter position p maps to array
 * index p-1. getItemViewType picks the row kind, onCreateViewHolder inflates its layout, and
 * onBindViewHolder fills it and colours the background from the selected list, which setSelected
 * and the first bind of row 1 keep to at most one position.
 */
package com.zenlanix.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlanix.app.App;
import com.zenlanix.app.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder>{

    private String[] navTitles; // Titles for each Row (except Header)
    private int[] navIcons; // Keys to Icons for each Row(except Header)
    private String userEmail;

    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    private static final int TYPE_ITEM = 1;    // IF the view under inflation and population is header or Item
    private static final int TYPE_FOOTER = 2;

    /**
     * Holds the highlighted adapter position, where the header counts as 0 and the first title is
     * 1.
     */
    private List<Integer> selected = new ArrayList<Integer>(1);

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View parent;
        private TextView navTitle;
        private ImageView navIcon;

        private TextView headerTitle;
        private TextView userEmail;

        private TextView footerTitle;

        private int holderId;

        /**
         * Looks up only the views of the chosen layout, so fields for the other layout stay null
         * and binding must branch on holderId.
         */
        public ViewHolder(View itemView, int ViewType) {  // Creating ViewHolder Constructor with View and viewType As a parameter
            super(itemView);
            parent = itemView;

            if (ViewType == TYPE_ITEM) {
                navTitle = (TextView) itemView.findViewById(R.id.nav_title);
                navIcon = (ImageView) itemView.findViewById(R.id.nav_icon);
                // Mirrors TYPE_ITEM and TYPE_HEADER; onBindViewHolder branches on this rather than on
                // the view type.
                holderId = TYPE_ITEM;
            } else {
                headerTitle = (TextView) itemView.findViewById(R.id.header_title);
                userEmail = (TextView) itemView.findViewById(R.id.user_email);
                holderId = TYPE_HEADER;
            }
        }
    }

    public DrawerAdapter(String[] titles, int[] icons, String email){ // DrawerAdapter Constructor with titles, icons and email parameters
        navTitles = titles;
        navIcons = icons;
        userEmail = email;
    }

    /**
     * With a row already selected, swaps in idx and calls notifyItemChanged on the old position so
     * it repaints white; moving from 1 to 3 refreshes row 1, while row 3 shows its colour on its
     * next bind.
     */
    public void setSelected (int idx) {
        if (!selected.isEmpty()) {
            int oldSelected = selected.get(0);
            selected.clear();
            selected.add(idx);
            notifyItemChanged(oldSelected);
        } else if (!selected.contains(idx)) {
            selected.add(idx);
        }
    }

    public void setInfo() {

    }

    @Override
    public DrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DrawerAdapter.ViewHolder vh = null;
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row_item, parent, false);
            vh = new ViewHolder(v, viewType);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
            vh = new ViewHolder(v, viewType);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(DrawerAdapter.ViewHolder holder, int position) {
        if(holder.holderId == TYPE_ITEM) {
            // Offsets by one for the header, so position 3 reads navTitles[2]; an icon is set only
            // when navIcons has that index.
            holder.navTitle.setText(navTitles[position-1]);
            if (navIcons.length > position-1)
                holder.navIcon.setImageResource(navIcons[position-1]);
        } else if (holder.holderId == TYPE_HEADER){
            holder.headerTitle.setText("Bienvenue");
            holder.userEmail.setText(userEmail);
        }

        // The colour is set on every bind because holders are recycled and a reused view would
        // keep the previous row's colour.
        if (holder.holderId == TYPE_ITEM) {
            if (!selected.contains(position)) {
                holder.parent.setBackgroundColor(App.getInstance().getResources().getColor(R.color.white_color));
            } else {
                holder.parent.setBackgroundColor(App.getInstance().getResources().getColor(R.color.drawer_item_selected));
            }

            // If nothing is selected when row 1 binds, it is highlighted and recorded, so a later
            // setSelected repaints it.
            if (position == 1 && selected.isEmpty()) {
                holder.parent.setBackgroundColor(App.getInstance().getResources().getColor(R.color.drawer_item_selected));
                selected.add(position);
            }
        }

    }

    @Override
    public int getItemCount() {
        // For example, 5 titles give 6 rows at positions 0..5.
        return navTitles.length+1; // the number of items in the list will be +1 the titles including the header view.
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }


    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
