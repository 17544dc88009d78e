/*
 * Offers the activities that accept a plain-text ACTION_SEND intent as a menu of share targets. In
 * collapsed mode it shows up to the first four targets plus a trailing "See All" row; in see-all
 * mode it shows every target. Each row's tag holds its index in the target list, or -1 for See
 * All. The adapter's own onClick reads that tag to notify the menu listener and, for a real
 * target, to launch the intent given to setShareIntent on that component.
 */
package com.zenlanix.jongoma.adapters;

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

import com.zenlanix.jongoma.R;

import java.util.ArrayList;

public class ShareActionAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Number of targets shown before the "See All" row in collapsed mode.
     */
    private static int S_MAX_ELS = 4;

    private ArrayList<ResolveInfo> m_list;
    private Intent m_intent = null;
    private Context m_context;
    private boolean m_seall = false;

    private OnMenuListner m_menu_litener = null;
    private OnShareTargetSelected m_onshare_listener = null;

    public ShareActionAdapter(Context context, boolean seall) {
        super();
        m_seall = seall;
        m_context = context;
        Intent resolveIntent = new Intent(Intent.ACTION_SEND);
        resolveIntent.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        // Queried once at construction, so the list reflects the apps installed at that moment.
        m_list = new ArrayList<ResolveInfo>(pm.queryIntentActivities(resolveIntent, PackageManager.GET_RESOLVED_FILTER));
    }

    public ShareActionAdapter(Context context) {
        this(context, false);
    }

    public void setSeeAll(boolean see) {
        m_seall = see;
    }

    public void setShareIntent(Intent intent) {
        m_intent = intent;
    }

    public void setOnMenuListener(OnMenuListner listener) {
        m_menu_litener = listener;
    }

    public void setOnShareTargetSelected(OnShareTargetSelected listener) {
        m_onshare_listener = listener;
    }

    @Override
    public int getCount() {
        if (m_seall) {
            return m_list.size();
        }

        // Collapsed count is min(4, targets) + 1 for the See All row. Six targets give 5 rows with
        // row 4 as See All, two targets give 3 rows, and zero targets give just the See All row.
        return Math.min(S_MAX_ELS, m_list.size()) + 1;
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
        // Recycled rows are reused as is, which is why the icon is made visible again below: the
        // row may have been a See All row with its icon hidden.
        LinearLayout ll = (LinearLayout) convertView;
        if (ll == null) {
            ll = (LinearLayout) LayoutInflater.from(m_context).inflate(R.layout.menuitem, null);
        }

        // The last row in collapsed mode is always the See All entry, whatever target would sit at
        // that index.
        if ((!m_seall) && (position + 1 == getCount())) {
            ll.findViewById(R.id.icon).setVisibility(View.GONE);
            ((TextView) ll.findViewById(R.id.title)).setText("See All");
            ll.setTag(Integer.valueOf(-1));
        } else {
            ResolveInfo ri = getItem(position);
            ((TextView) ll.findViewById(R.id.title)).setText(ri.loadLabel(m_context.getPackageManager()).toString());
            ll.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            ((ImageView) ll.findViewById(R.id.icon)).setImageDrawable(ri.loadIcon(m_context.getPackageManager()));
            ll.setTag(Integer.valueOf(position));
        }

        ll.setOnClickListener(this);
        return ll;
    }

    public int measureContentWidth() {
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;

        // UNSPECIFIED specs let each row report its natural width rather than one limited by a
        // parent.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            // BaseAdapter reports type 0 for every position by default, so one view is reused
            // across the whole loop.
            final int positionType = getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            // getView is called with a null parent, which it never uses, and it rebinds the reused
            // view for each position before measuring.
            itemView = getView(i, itemView, null);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();
            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView decides the action: -1 means See All, anything else is an index
        // into the target list.
        int tag = (Integer) v.getTag();

        if (tag == -1) {
            if (m_menu_litener != null) {
                m_menu_litener.onSeeAllSelected();
            }
        } else {
            if (m_menu_litener != null) {
                // onItemSelected fires before the launch check, even when no share intent has been
                // set.
                m_menu_litener.onItemSelected();
            }
            ResolveInfo ri = getItem(tag);
            // Without a share intent nothing is launched; the listener above has still been told.
            if ((ri != null) && (m_intent != null)) {
                ActivityInfo ai = ri.activityInfo;
                ComponentName component = new ComponentName(ai.applicationInfo.packageName, ai.name);

                if (m_onshare_listener != null) {
                    // The listener receives only the activity class name and the intent as it
                    // stands, before flags and component are set.
                    m_onshare_listener.onShareTargetSelected(ai.name, m_intent);
                }

                // The flags and component are set on the shared intent itself, so they stay on it
                // for later clicks until they are overwritten. FLAG_ACTIVITY_NEW_TASK allows
                // starting from a context that is not an Activity.
                m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                m_intent.setComponent(component);
                m_context.startActivity(m_intent);
            }
        }
    }

    /*
     * ============================================================================================================== PUBLIC INTERFACE
     * ==============================================================================================================
     */

    public static interface OnMenuListner {

        public void onSeeAllSelected();

        public void onItemSelected();

    }

    public static interface OnShareTargetSelected {

        public void onShareTargetSelected(String componentName, Intent intent);

    }

}
