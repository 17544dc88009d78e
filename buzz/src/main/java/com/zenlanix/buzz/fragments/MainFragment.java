/*
 * Shows the app's themes as swipeable tabs, one per Tab, in a ViewPager with a sliding tab strip.
 * Tabs come from the database; when there are none and a connection exists, the theme list is
 * fetched over Volley, checked for an "ok" status, then parsed and stored by InstallTask on a
 * background thread before the pager is built. While loading, a loader view is shown; setError
 * replaces it with an error view whose refresh button restarts the same path. onViewCreated must
 * set tabs, errorView, loaderView and refreshButton before initializeTabSlider runs, since every
 * later step uses them.
 */
package com.zenlanix.buzz.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlanix.buzz.Buzz;
import com.zenlanix.buzz.R;
import com.zenlanix.buzz.adapters.TabPagerAdapter;
import com.zenlanix.buzz.helpers.Config;
import com.zenlanix.buzz.helpers.DatabaseHelper;
import com.zenlanix.buzz.helpers.SlidingTabLayout;
import com.zenlanix.buzz.helpers.Utils;
import com.zenlanix.buzz.models.Tab;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    private View                view;
    private List<Tab>           tabs      = new ArrayList<Tab>();
    private ViewPager           pager;
    private static final String STATUS_OK = "ok";
    private static final String LOG_TAG       = "buzz.MainActivity";
    private int                 mCurCheckPosition = 0;
    private View refreshButton;
    private View errorView;
    private View loaderView;
    
    public MainFragment(){}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.main_fragment, container, false);
        this.view = v;
        return v;
}
    
    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is read once per view creation; a refresh reuses it, so after InstallTask has
        // filled it a retry goes straight to building the pager.
        this.tabs = DatabaseHelper.getInstance(Buzz.getInstance()).getAllThemes();
        
        this.errorView = view.findViewById(R.id.error_container);
        this.loaderView = view.findViewById(R.id.loader_container);
        this.refreshButton = errorView.findViewById(R.id.refresh_button);
        this.refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initializeTabSlider();
            }
        });
        initializeTabSlider();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.view = null;
    }
    
    private void initializeTabSlider(){
        this.errorView.setVisibility(View.GONE);
        this.loaderView.setVisibility(View.VISIBLE);
        // An empty list means no theme has been stored yet, so the themes must first be
        // downloaded.
        if (this.tabs.size() == 0) {
            if(Utils.isConnected()){
                initializeThemes();
            }
            else{
                System.out.println("Error");
                setError("Erreur de connexion", "Veuillez vous connectez à un réseau Wifi ou 3G pour initialiser l'application");
            }
        }
        else{
            tabSlider();
        }
    }
    
    private void initializeThemes() {
        
        // With a null request body Volley sends a GET; both callbacks are delivered on the main
        // thread, so they may update views and start an AsyncTask.
        JsonObjectRequest req = new JsonObjectRequest(Config.themesProvider, null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try
                {
                    // Only a status equal to STATUS_OK ("ok") installs. Any other value is a
                    // data error, and a missing "status" key throws into the catch below.
                    if (response.getString("status").equals(MainFragment.STATUS_OK))
                    {
                        new InstallTask().execute(response);
                    }
                    else{
                        setError("Erreur de données", "Une erreur s'est produite lors de la mise à jour des données de l'application, veuillez reporter ce bug!!");
                    }
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, " Unable to parse json data >> [" + response.toString() + "]");
                    setError("Erreur de données", "Une erreur s'est produite lors de la mise à jour des données de l'application, veuillez reporter ce bug!!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, " Server error");
                setError("Erreur de connexion", "Veuillez reporter ce bug!!");
            }
        });
        // Queuing returns at once; the loader stays visible until one of the callbacks above shows
        // an error or the install finishes.
        Buzz.getInstance().addToRequestQueue(req);
    }
    
    
    /**
     * Every failure path ends here: the loader is hidden and the error view with its refresh
     * button is shown.
     */
    private void setError(String title, String message){
        TextView errorTitle = (TextView) this.errorView.findViewById(R.id.error_title);
        TextView errorMessage = (TextView) this.errorView.findViewById(R.id.error_message);
        errorTitle.setText(title);
        errorMessage.setText(message);
        this.loaderView.setVisibility(View.GONE);
        this.errorView.setVisibility(View.VISIBLE);
        this.refreshButton.setVisibility(View.VISIBLE);
    }
    
    private void tabSlider(){
        
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(
                getActivity().getSupportFragmentManager(), this.tabs);
        // The adapter is given this.tabs itself, so the pager shows one page per theme currently
        // in that list.
        pager = (ViewPager) view.findViewById(R.id.tabPager);
        pager.setAdapter(tabPagerAdapter);
        
        // This local shadows the field: inside this method tabs is the tab strip, and the theme
        // list is this.tabs.
        SlidingTabLayout tabs = (SlidingTabLayout) view.findViewById(R.id.tabLayout);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            
            @Override
            public int getIndicatorColor(int position) {
                // The indicator color is the same white for every position.
                return getResources().getColor(R.color.white_color);
            }
        });
        tabs.setViewPager(pager);
        // Posted so the saved tab is selected after the current main-thread work, once the adapter
        // and tab strip are attached; the stored value is a long narrowed to int.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                
                int position = (int) Buzz.getInstance().getLastTab();
                pager.setCurrentItem(position);
                
            }
        });
        this.loaderView.setVisibility(View.GONE);
    }
    
    private class InstallTask extends AsyncTask<JSONObject, Void, Boolean>
    {
        
        @Override
        protected Boolean doInBackground(JSONObject... responses)
        {
            JSONObject object = responses[0];
            try
            {
                // A missing "themes" array or a missing "title" or "url" in any entry throws and
                // makes the task return false.
                JSONArray themesList = object.getJSONArray("themes");
                // Cleared first so a second install does not append the themes twice; entries
                // stored before an exception stay in both the list and the database.
                tabs.clear();
                for (int i = 0; i < themesList.length(); i++)
                {
                    JSONObject obj = themesList.getJSONObject(i);
                    Tab tab = new Tab(obj.getString("title"), obj.getString("url"));
                    // The Tab returned by createTheme replaces the one built from JSON and is the
                    // one kept in the list.
                    tab = DatabaseHelper.getInstance(Buzz.getInstance().getApplicationContext()).createTheme(tab);
                    tabs.add(tab);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean installed)
        {
            super.onPostExecute(installed);
            // A screen that was left has no view to show the tabs in.
            if (view == null) {
                return;
            }
            // tabSlider still runs after setError, so on failure the pager shows the themes added
            // before the exception, if any.
            if (!installed) {
                setError("Erreur de données", "Une erreur s'est produite lors de la mise à jour des données de l'application, veuillez reporter ce bug!!");
            }
            tabSlider();
        };
        
    }

}
