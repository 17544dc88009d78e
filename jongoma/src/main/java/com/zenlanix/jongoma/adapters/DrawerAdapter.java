/*
 * Supplies the rows of a navigation drawer list: adapter position 0 is a header with a fixed
 * greeting and the user's email, and positions 1 to n show navTitles with matching icons. A
 * one-slot list records which adapter position is highlighted. setSelected swaps that position and
 * asks the list to redraw the previously highlighted row. onBindViewHolder paints each item row's
 * background from the stored position, and when nothing is stored yet it highlights position 1 and
 * records it.
 */
package com.zenlanix.jongoma.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlanix.jongoma.App;
import com.zenlanix.jongoma.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {

    /**
     * The item row at adapter position p shows navTitles[p - 1], because position 0 is taken by
     * the header.
     */
    private String[] navTitles;
    /**
     * May be shorter than navTitles; rows past its length are bound without setting an icon.
     */
    private int[] navIcons;
    private String userEmail;

    /**
     * Holds at most one adapter position (header offset included) once setSelected or the first
     * bind has run; empty means no row has been highlighted yet.
     */
    private List<Integer> selected = new ArrayList<Integer>(1);

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    public DrawerAdapter(String Titles[], int icons[], String email) {
        navTitles = Titles;
        navIcons = icons;
        userEmail = email;

    }

    /**
     * Replaces the stored position with idx and notifies the old row, so it is rebound with the
     * plain background. For example, with [2] stored, setSelected(4) leaves [4] and redraws row 2.
     * When the list is empty, idx is simply added.
     */
    public void setSelected(int idx) {
        if (! selected.isEmpty()) {
            int oldSelected = selected.get(0);

            selected.clear();
            selected.add(idx);

            notifyItemChanged(oldSelected);
        } else {
            if (! selected.contains(idx))
                selected.add(idx);
        }
    }

    public void setInfo() {

    }

    /**
     * Holds the child views of one row; holderId records which lookups were done so binding
     * touches only fields that were set. Any view type other than TYPE_ITEM takes the header
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private int holderId;

        private View parent;

        private TextView navTitle;
        private ImageView navIcon;

        private TextView headerTitle;
        private TextView userEmail;

        private TextView footerTitle;

        public ViewHolder(View itemView, int ViewType) {
            super(itemView);

            parent = itemView;

            if (ViewType == TYPE_ITEM) {
                navTitle = (TextView) itemView.findViewById(R.id.nav_title);
                navIcon = (ImageView) itemView.findViewById(R.id.nav_icon);

                holderId = TYPE_ITEM;
            } else {
                headerTitle = (TextView) itemView.findViewById(R.id.header_title);
                userEmail = (TextView) itemView.findViewById(R.id.user_email);

                holderId = TYPE_HEADER;
            }
        }
    }


    @Override
    public DrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row_item, parent, false);

            return new ViewHolder(v, viewType);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);

            return new ViewHolder(v, viewType);
        }

        return null;
    }


    @Override
    public void onBindViewHolder(DrawerAdapter.ViewHolder holder, int position) {
        // Item rows shift by one for the header: position 3 shows navTitles[2], and navIcons[2]
        // only if navIcons has at least 3 entries.
        if (holder.holderId == TYPE_ITEM) {
            holder.navTitle.setText(navTitles[position - 1]);
            if (navIcons.length > position - 1)
                holder.navIcon.setImageResource(navIcons[position - 1]);

        } else if (holder.holderId == TYPE_HEADER) {
            holder.headerTitle.setText("Bienvenue");
            holder.userEmail.setText(userEmail);
        }

        // Background is set on every bind because recycled holders keep the colour of the row they
        // showed before.
        if (holder.holderId == TYPE_ITEM) {
            if (! selected.contains(position)) {
                holder.parent.setBackgroundColor(App.getInstance().getResources().getColor(R.color.white_color));
            } else {
                holder.parent.setBackgroundColor(App.getInstance().getResources().getColor(R.color.drawer_item_selected));
            }

            // Default highlight: with nothing selected, the first item row is coloured and its
            // position stored, so later binds and setSelected treat it as the current selection.
            if (position == 1 && selected.isEmpty()) {
                holder.parent.setBackgroundColor(App.getInstance().getResources().getColor(R.color.drawer_item_selected));

                selected.add(position);
            }
        }
    }


    @Override
    public int getItemCount() {
        // One extra row for the header at position 0.
        return navTitles.length + 1;
    }


    @Override
    public int getItemViewType(int position) {

        if (isPositionHeader(position))
            return TYPE_HEADER;


        return TYPE_ITEM;
    }


    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
