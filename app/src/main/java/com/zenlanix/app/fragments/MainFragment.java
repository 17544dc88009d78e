/*
 * Builds a swipeable tab bar of themes, first from themes cached in the database and then from a
 * remote list fetched with Volley when the device is online. initializeTabSlider shows the loader,
 * draws any cached tabs through tabSlider and, if connected, calls initializeThemes. The
 * response's version is compared with a stored config version, and when they differ InstallTask
 * rewrites the theme table and the tabs list on a background thread, then rebuilds the slider in
 * onPostExecute. Error messages appear in errorView, whose refresh button restarts the whole
 * sequence. The view field, set in onCreateView and cleared in onDestroyView, tells the task
 * whether a screen still exists.
 */
package com.zenlanix.app.fragments;

import android.content.SharedPreferences;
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
import com.zenlanix.app.App;
import com.zenlanix.app.R;
import com.zenlanix.app.adapters.TabPagerAdapter;
import com.zenlanix.app.helpers.Config;
import com.zenlanix.app.helpers.DatabaseHelper;
import com.zenlanix.app.helpers.SlidingTabLayout;
import com.zenlanix.app.helpers.Utils;
import com.zenlanix.app.models.Tab;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {


    private static final String LOG_TAG = "MainActivity";
    /**
     * The server's status field must equal this for the themes to be processed.
     */
    private static final String STATUS_OK = "ok";

    /**
     * Shared by the UI thread and InstallTask, which clears and refills it in the background.
     */
    private List<Tab> tabs = new ArrayList<Tab>();
    private ViewPager pager;
    private View loaderView;
    private View errorView;
    private View view;
    private View refreshButton;
    private int mCurCheckPosition = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_fragment, container, false);
        view = v;
        return v;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cached themes are loaded before any request, so tabs can appear without a network.
        tabs = DatabaseHelper.getInstance(App.getInstance()).getAllThemes();
        errorView = view.findViewById(R.id.error_container);
        loaderView = view.findViewById(R.id.loader_container);
        // The button sits inside the error container, so it is reachable only while an error is
        // shown.
        refreshButton = errorView.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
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
        view = null;
    }

    private void initializeTabSlider(){
        // Each attempt starts from the loading state, which also clears an earlier error.
        errorView.setVisibility(View.GONE);
        loaderView.setVisibility(View.VISIBLE);

        // Cached tabs are shown immediately, and tabSlider hides the loader; a later install
        // rebuilds the slider again.
        if(tabs.size() >  0){
            tabSlider();
        }
        if(Utils.isConnected()){
            System.out.println("Fetching tabs ");
            initializeThemes();
        }else{
            System.out.println("Error");
            // When offline with cached tabs, no error appears and the cached slider stays; only an
            // empty cache shows the connection error.
            if(tabs.size() == 0) {
                setError("Erreur de connexion", "Veuillez vous connectez à un réseau Wifi ou 3G pour initialiser l'application");
            }
        }

    }

    private void initializeThemes() {
        JsonObjectRequest req = new JsonObjectRequest(Config.THEMES_PROVIDER, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing status or version throws JSONException, which is handled
                            // by the catch below.
                            String status = response.getString("status");
                            String version = response.getString("version");

                            SharedPreferences prefs = App.getInstance().getPreferences();
                            // The empty default differs from any non-empty server version, so the
                            // first response installs the themes.
                            String currentVersion = prefs.getString("cr_config_version", "");

                            if (status.equals(STATUS_OK)) {
                                if (!currentVersion.equals(version)) {
                                    new InstallTask().execute(response);
                                    // The version is saved as soon as the task starts. If the
                                    // install then fails, InstallTask forgets it again, so that a
                                    // later response installs the themes.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("cr_config_version", version);
                                    editor.apply();
                                }
                            } else {
                                // A status other than ok shows an error only when nothing is
                                // cached; otherwise the cached tabs stay visible.
                                if(tabs.size() == 0) {
                                    setError("Erreur de données", "Une erreur s'est produite lors de la mise à jour des données de l'application, veuillez reporter ce bug!!");
                                }
                            }

                        } catch (JSONException e) {
                            Log.e(LOG_TAG, " Unable to parse json data >> [" + response.toString() + "]");
                            if(tabs.size() == 0) {
                                setError("Erreur de données", "Une erreur s'est produite lors de la mise à jour des données de l'application, veuillez reporter ce bug!!");
                            }
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, " Server error");
                // Unlike the other failure paths, a transport error shows the error view even when
                // cached tabs are displayed.
                setError("Erreur de connexion", "Veuillez reporter ce bug!!");
            }
        });

        // Adding request to request queue
        App.getInstance().addToRequestQueue(req);
    }

    private void setError(String title, String message) {
        final TextView errorTitle = (TextView) errorView.findViewById(R.id.error_title);
        final TextView errorMessage = (TextView) errorView.findViewById(R.id.error_message);
        errorTitle.setText(title);
        errorMessage.setText(message);
        // Hiding the loader here keeps the loader and the error from showing together.
        loaderView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
    }

    private void tabSlider() {
        // Called both for cached tabs and after an install, so the adapter is rebuilt from a copy
        // of the current list each time, which InstallTask cannot change under it.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getActivity().getSupportFragmentManager(), new ArrayList<Tab>(tabs));
        // Uses the stored root view, so callers must only run this while the view exists;
        // onPostExecute checks that first.
        pager = (ViewPager) view.findViewById(R.id.tabPager);
        pager.setAdapter(tabPagerAdapter);

        // This local name shadows the tabs field, so from here on tabs means the tab layout, not
        // the theme list.
        SlidingTabLayout tabs = (SlidingTabLayout) view.findViewById(R.id.tabLayout);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int i) {
                // Every tab gets the same indicator colour, whatever its index i.
                return getResources().getColor(R.color.white_color);
            }
        });
        tabs.setViewPager(pager);
        // posted so the last selected tab is restored after the pager has been set up
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The position read from App is narrowed to int before it is passed to the pager.
                int position = (int) App.getInstance().getLastTab();
                pager.setCurrentItem(position);
            }
        });

        loaderView.setVisibility(View.GONE);
    }

    /**
     * Takes the full server response and returns true when every theme was parsed and stored, or
     * false at the first JSONException.
     */
    private class InstallTask extends AsyncTask<JSONObject, Void, Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... responses) {
            JSONObject object = responses[0];

            try {
                JSONArray themesList = object.getJSONArray("themes");
                // The list and the table are cleared before the loop, so a failure partway through
                // leaves only the earlier themes; for example, if the third entry lacks "url",
                // both hold the first two.
                tabs.clear();
                DatabaseHelper.getInstance(App.getInstance()).clearTabs();
                for (int i = 0; i < themesList.length(); ++i) {
                    JSONObject obj = themesList.getJSONObject(i);
                    Tab tab = new Tab(obj.getString("title"), obj.getString("url"));
                    // The object returned by createTheme replaces the parsed one, so the list
                    // holds what the database helper handed back.
                    tab = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).createTheme(tab);
                    tabs.add(tab);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean installed) {
            super.onPostExecute(installed);
            if (!installed) {
                // Forgetting the version makes the next response with that same version install
                // again.
                App.getInstance().getPreferences().edit().remove("cr_config_version").apply();
            }
            // A screen that was left has no view to show the tabs in.
            if (view == null) {
                return;
            }
            if (!installed) {
                setError("Erreur de données", "Une erreur s'est produite lors de la mise à jour des données de l'application, veuillez reporter ce bug!!");
            }
            // This also runs after an error, so any themes stored before the failure still appear
            // in the pager.
            tabSlider();
        }
    }
}
