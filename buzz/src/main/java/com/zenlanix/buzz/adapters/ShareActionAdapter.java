/*
 * Lists the apps that accept a plain-text ACTION_SEND, queried once from the PackageManager at
 * construction. In short mode it shows up to four targets plus a final "See All" row; in see-all
 * mode it shows every target. Each row's tag is its position, or -1 for "See All", and the adapter
 * itself handles clicks. "See All" notifies the menu listener. A target notifies the menu listener
 * and, if a share intent was set, the target listener, then launches that intent aimed directly at
 * the chosen activity. measureContentWidth reports the widest row.
 */
package com.zenlanix.buzz.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlanix.buzz.R;

import java.util.ArrayList;

/**
 * Adapter listing the activities that can receive a plain-text share.
 */
public class ShareActionAdapter extends BaseAdapter implements View.OnClickListener {

    //Max items to show without see All
    private static int S_MAX_ELS = 4;

    /**
     * Snapshot of the matching activities taken in the constructor; apps installed later are not
     * picked up.
     */
    private ArrayList<ResolveInfo> m_list;
    private Context m_context;
    /**
     * Stays null until setShareIntent is called; while it is null, picking a target only fires
     * onItemSelected.
     */
    private Intent m_intent = null;

    /**
     * Listener to get the see all and items selected
     */
    public static interface OnMenuListner {
        public void onSeeAllSelected();
        public void onItemSelected();
    }

    /**
     * setSeeAll only changes this flag and does not notify data observers itself.
     */
    private boolean m_seall = false;
    private OnMenuListner m_menu_litener = null;
    private OnShareTargetSelected m_onshare_listener = null;

    public ShareActionAdapter(Context context, boolean seeAll) {
        m_seall = seeAll;
        m_context = context;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        m_list = new ArrayList<ResolveInfo>( pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER) );
    }

    public ShareActionAdapter(Context context) {
        this(context, false);
    }

    public void setSeeAll(boolean seeAll) {
        m_seall = seeAll;
    }

    public void setShareIntent(Intent intent) {
        m_intent = intent;
    }

    public void setOnMenuListener(OnMenuListner menuListener) {
        m_menu_litener = menuListener;
    }

    public void setOnShareTargetSelected(OnShareTargetSelected shareTargetListener) {
        m_onshare_listener = shareTargetListener;
    }

    @Override
    public int getCount() {
        // With 7 targets, short mode gives min(4, 7) + 1 = 5 rows, the fifth being "See All"; with
        // 2 targets it gives 3 rows.
        return m_seall ? m_list.size() : Math.min(S_MAX_ELS, m_list.size()) + 1;
    }

    @Override
    public ResolveInfo getItem(int position) {
        return m_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is reused when given, so each branch below must reset every part it changes,
        // as the icon visibility does.
        LinearLayout ll = (LinearLayout) (convertView == null ?
            LayoutInflater.from(m_context).inflate(R.layout.menuitem, null) : convertView);

        if(!m_seall && position + 1 == getCount()) {
            ll.findViewById(R.id.icon).setVisibility(View.GONE);
            ((TextView) ll.findViewById(R.id.title)).setText("See All");
            // -1 marks the "See All" row for onClick and is kept apart from real positions, which
            // start at 0.
            ll.setTag(-1);
        } else {

            ResolveInfo ri = getItem(position);
            ((TextView) ll.findViewById(R.id.title))
                .setText(ri.loadLabel(m_context.getPackageManager()).toString());
            ll.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            ((ImageView) ll.findViewById(R.id.icon))
                .setImageDrawable(ri.loadIcon(m_context.getPackageManager()));
            ll.setTag(position);
        }

        ll.setOnClickListener(this);

        return ll;
    }

    /**
     * Measures every row with unspecified constraints and returns the widest measured width in
     * pixels. The last view is passed back as convertView, so a single view is reused for the
     * measurements.
     */
    public int measureContentWidth() {
        View itemView = null;
        int itemType = 0;
        int maxWidth = 0;

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = getCount();
        for (int i = 0; i < count; ++i) {
            int positionType = getItemViewType(i);
            if (positionType != itemType) {
                // clear the recycler
                itemView = null;
                itemType = positionType;
            }

            itemView = getView(i, itemView, null);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            int itemWidth = itemView.getMeasuredWidth();
            if (itemWidth > maxWidth) maxWidth = itemWidth;
        }

        return maxWidth;
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView decides the action: -1 means "See All"; any other value is an
        // index into m_list.
        int tag = (Integer) v.getTag();

        if (tag == -1) {
            if (m_menu_litener != null)
                m_menu_litener.onSeeAllSelected();
        } else {

            if (m_menu_litener != null)
                m_menu_litener.onItemSelected();

            // Get the selected activity
            ResolveInfo ri = getItem(tag);
            if(ri != null && m_intent != null) {
                ActivityInfo activity = ri.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                // The listener sees the intent before its flags and component are set.
                if (m_onshare_listener != null)
                    m_onshare_listener.onShareTargetSelected(activity.name, m_intent);

                // setFlags replaces any flags already on the intent; NEW_TASK lets m_context be a
                // non-Activity context.
                m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // An explicit component sends the share straight to the chosen activity without
                // showing a chooser.
                m_intent.setComponent(name);
                m_context.startActivity(m_intent);
            }
        }
    }

    /**
     * Called after a target has been selected, before it is launched.
     */
    public interface OnShareTargetSelected {
        void onShareTargetSelected(String targetTag, Intent intent);
    }

}
