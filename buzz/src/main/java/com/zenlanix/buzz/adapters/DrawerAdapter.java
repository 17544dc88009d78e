/*
 * Supplies the rows of a navigation drawer list. Position 0 is a header showing a greeting and the
 * user's email, and positions 1 through n show navTitles[position-1] with the matching icon. A
 * single-element selected list holds the highlighted position. onBindViewHolder paints item
 * backgrounds from it and, while it is still empty, makes position 1 the default selection.
 * setSelected moves the highlight and asks the RecyclerView to redraw the row that lost it.
 */
package com.zenlanix.buzz.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlanix.buzz.Buzz;
import com.zenlanix.buzz.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private String navTitles[];
    private int navIcons[];
    private String userEmail;
    /**
     * Holds at most one adapter position, the highlighted row; positions count the header, so the
     * first item is 1.
     */
    private List<Integer> selected = new ArrayList<>(1);

    public DrawerAdapter(String Titles[], int Icons[], String email) {
        navTitles = Titles;
        navIcons = Icons;
        userEmail = email;
    }

    /**
     * When a position is already stored, it is replaced, and only the previous position is
     * notified so that row is rebound with the plain background. With nothing stored yet, idx is
     * just recorded.
     */
    public void setSelected(int idx) {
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
        if (viewType == TYPE_ITEM ) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row_item, parent, false);
            vh = new DrawerAdapter.ViewHolder(v, viewType);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
            vh = new DrawerAdapter.ViewHolder(v, viewType);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(DrawerAdapter.ViewHolder holder, int position) {
        if (holder.holderId == TYPE_ITEM) {
            // Item positions are offset by one for the header, so position 1 shows navTitles[0].
            holder.navTitle.setText(navTitles[position-1]);
            // Icons are optional per row: with 3 titles and 2 icons, position 3 asks for index 2,
            // which is out of range, so no icon is set for that row.
            if (navIcons.length > position-1) {
                holder.navIcon.setImageResource(navIcons[position-1]);
            }
        } else if (holder.holderId == TYPE_HEADER) {
            holder.headerTitle.setText("Bienvenue");
            holder.userEmail.setText(userEmail);
        }

        // Both branches set a color, so a recycled item row never keeps the highlight of the
        // position it showed before.
        if (holder.holderId == TYPE_ITEM) {
            if (!selected.contains(position)) {
                holder.parent.setBackgroundColor(Buzz.getInstance().getResources().getColor(R.color.white_color));
            } else {
                holder.parent.setBackgroundColor(Buzz.getInstance().getResources().getColor(R.color.drawer_item_selected));
            }
        }
        // The first bind of position 1 with nothing selected makes it the default highlighted
        // item; once selected holds a value, this block is skipped.
        if (position == 1 && selected.isEmpty()) {
            holder.parent.setBackgroundColor(Buzz.getInstance().getResources().getColor(R.color.drawer_item_selected));
            selected.add(position);
        }

    }

    @Override
    public int getItemCount() {
        // One extra row for the header at position 0.
        return navTitles.length+1;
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

    /**
     * Wraps either an item row or the header. Only the views for its own type are looked up and
     * the rest stay null, so onBindViewHolder checks holderId before touching them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {                         // Creating ViewHolder Class which extends RecyclerView.ViewHolder
        private int holderId;
        private View parent;
        private TextView navTitle;
        private ImageView navIcon;
        private TextView headerTitle;
        private TextView userEmail;
        private TextView footerTitle;

        public ViewHolder(View itemView, int ViewType) {
            super(itemView);                    // Creating ViewHolder constructor with View as a parameter

            parent = itemView;
            // Any type other than TYPE_ITEM is treated as a header. holderId mirrors TYPE_ITEM or
            // TYPE_HEADER for the checks in onBindViewHolder.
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
}
