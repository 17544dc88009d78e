/*
 * Lists the activities that accept an ACTION_SEND text/plain intent, resolved once through
 * PackageManager when the adapter is built. In the short form it shows at most S_MAX_ELS targets
 * and then a "See All" row; with seeall it lists every target. Each row's tag holds its list
 * index, or -1 for "See All", and onClick uses it to notify the listeners and, for a target, to
 * start the share intent from setShareIntent at that activity.
 */
package com.zenlanix.app.adapters;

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

import com.zenlanix.app.R;

import java.util.ArrayList;
import java.util.List;

public class ShareActionAdapter extends BaseAdapter implements View.OnClickListener {
    public interface OnMenuListner
    {
        public void onItemSelected();
        public void onSeeAllSelected();
    }
    public interface OnShareTargetSelected
    {
        public void onShareTargetSelected(String className, Intent startedIntent);
    }

    private ArrayList<ResolveInfo> m_list;
    private Intent m_intent = null;
    private Context m_context;
    /**
     * Being static, this row limit is the same for every instance.
     */
    private static int S_MAX_ELS = 4; // default max is four

    private boolean m_seall = false; // default its false

    private OnMenuListner m_menu_litener = null;
    private OnShareTargetSelected m_onshare_listener = null;

    public ShareActionAdapter(Context context) {
        this(context, false);
    }

    public ShareActionAdapter(Context context, boolean seeall) {
    	// initializations
        m_seall = seeall;
        m_context = context;

        Intent intent = new  Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

        m_list = new ArrayList<ResolveInfo>(list);
    }

    public void setSeeAll(boolean v) {
        m_seall = v;
    }
    public void setShareIntent(Intent intent)
    {
        m_intent = intent;
    }

    public void setOnMenuListener(OnMenuListner litener)
    {
        m_menu_litener = litener;
    }
    public void setOnShareTargetSelected(OnShareTargetSelected target)
    {
        m_onshare_listener = target;
    }
    @Override
    public int getCount() {
        // when not showing all, one extra row holds "See All"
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

        // Reuses convertView when one is given; otherwise it inflates menuitem without a parent.
        LinearLayout ll = (LinearLayout) ( convertView != null ? convertView : LayoutInflater.from(m_context).inflate(R.layout.menuitem, null) );
    	
    	// The last row is "See All" only in the short form; its icon is hidden, and tag -1 lets
    	// onClick tell it apart from a target.
    	if ( !m_seall && position+1 == getCount()) {

            ll.findViewById(R.id.icon).setVisibility(View.GONE);
            ((TextView)ll.findViewById(R.id.title)).setText("See All");
            ll.setTag(-1);
    	} else {
    		ResolveInfo ri = getItem(position);
    		((TextView)ll.findViewById(R.id.title)).setText( ri.loadLabel(m_context.getPackageManager()).toString() );
    		ll.findViewById(R.id.icon).setVisibility(View.VISIBLE);
    		((ImageView)ll.findViewById(R.id.icon)).setImageDrawable( ri.loadIcon(m_context.getPackageManager()) );
            ll.setTag(position);
    	}
        ll.setOnClickListener(this);
    	return ll;
    }
    
    /**
     * Measures every row with unspecified width and height and returns the widest in pixels.
     * BaseAdapter reports view type 0 for all rows, so one view is reused for every measurement.
     */
    public int measureContentWidth() {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;
        int count = getCount();
    	for (int i = 0; i < count; i++) {
            int positionType = getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            itemView = getView(i, itemView, null);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            int itemWidth = itemView.getMeasuredWidth();
            if (itemWidth> maxWidth) {
                maxWidth = itemWidth;
            }
        }
        return maxWidth;
    }

    @Override
    public void onClick(View v) {
        // notify on selected
        int tag = (Integer)v.getTag();
        // "See All" only notifies the menu listener and leaves m_seall unchanged.
        if (tag == -1) {
            if (m_menu_litener != null) {
                m_menu_litener.onSeeAllSelected();
            }
        } else {
            // The menu listener is told before the intent check, so it fires even when no share
            // intent has been set.
            if (m_menu_litener != null) {
                m_menu_litener.onItemSelected(); // just notify
            }
            ResolveInfo ri = getItem(tag);
            if (ri == null || m_intent == null) return;
            ActivityInfo activity = ri.activityInfo;
            ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

            if (m_onshare_listener != null) {
                // The share listener gets the target class name and the intent before the
                // component and flags are set on it.
                m_onshare_listener.onShareTargetSelected(activity.name, m_intent);
            }

            // setFlags replaces any flags already on the caller's intent, and
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when m_context is not an Activity.
            // The same intent object is changed, so its component stays set to the last chosen
            // target.
            m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            m_intent.setComponent(name);

            m_context.startActivity(m_intent);
        }

    }
}
