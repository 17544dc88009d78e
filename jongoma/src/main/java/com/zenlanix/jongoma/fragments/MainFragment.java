/*
 * Shows the app's themes as tabs in a ViewPager, first from the database cache and then refreshed
 * from the server. onViewCreated loads the cached themes and calls initializeTabSlider, and the
 * refresh button calls it again. initializeTabSlider draws the cached tabs at once and, when
 * online, initializeThemes fetches the theme configuration. If the version in the response differs
 * from the one saved in preferences, InstallTask rewrites the theme table and the tabs list on a
 * background thread, then rebuilds the pager. The fields view and tabs are shared with
 * InstallTask, which checks view for null before it touches the screen.
 */
package com.zenlanix.jongoma.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlanix.jongoma.App;
import com.zenlanix.jongoma.R;
import com.zenlanix.jongoma.adapters.TabPagerAdapter;
import com.zenlanix.jongoma.helpers.Config;
import com.zenlanix.jongoma.helpers.DatabaseHelper;
import com.zenlanix.jongoma.helpers.SlidingTabLayout;
import com.zenlanix.jongoma.helpers.Utils;
import com.zenlanix.jongoma.models.Tab;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {

    private static final String LOG_TAG = "MainActivity";
    private static final String STATUS_OK = "ok";
    /**
     * Shared between the UI thread and InstallTask.doInBackground, which clears and refills it.
     */
    private List<Tab> tabs = new ArrayList<Tab>();
    private ViewPager pager;
    private View loaderView, refreshButton, errorView;
    private int mCurCheckPosition = 0;
    private View view;

    /**
     * Android recreates fragments through a public no-argument constructor.
     */
    public MainFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(
                R.layout.main_fragment, container, false);

        // Kept so tabSlider can find the pager after onCreateView returns. onDestroyView clears
        // it.
        view = v;

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cached themes from earlier installs, so tabs can be shown while offline.
        tabs = DatabaseHelper.getInstance(App.getInstance()).getAllThemes();

        errorView = view.findViewById(R.id.error_container);
        loaderView = view.findViewById(R.id.loader_container);
        // The refresh button sits inside the error container, so it is visible only while an error
        // shows.
        refreshButton = errorView.findViewById(R.id.refresh_button);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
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

    // Initialiser tab slider. Step 1: se conecter,  step 2: mettre a jour les donnees
    // step 3: load data, finalement: intsaller les nouvelles donnees
    private void initializeTabSlider(){

        errorView.setVisibility(View.GONE);
        loaderView.setVisibility(View.VISIBLE);

        // Cached tabs appear at once, and tabSlider hides the loader. With no cache, the loader
        // stays until a result or an error arrives.
        if(tabs.size() > 0 ){
            tabSlider();
        }

        if( Utils.isConnected()){
            System.out.println("Fetching tabs ");
            initializeThemes();

        }else{
            System.out.println("Error");
            // Offline with cached tabs, nothing is shown as an error.
            if(tabs.size() == 0 ) {
                setError("Erreur de connexion", "Veuillez vous connectez à un réseau Wifi ou 3G" +
                        " pour initialiser l'application");
            }

        }
    }


    //mettre a jour les themes
    private void initializeThemes(){


        // A null request body makes Volley send a GET.
        final JsonObjectRequest req = new JsonObjectRequest(Config.THEMES_PROVIDER, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String status;
                        try {

                            // Getting Status
                            status = response.getString("status");
                            // A missing status or version key throws here and goes to the catch
                            // branch.
                            String version = response.getString("version");

                            SharedPreferences prefs = App.getInstance().getPreferences();

                            // The default "" differs from any version the server sends, so the
                            // first successful response always installs.
                            final String currentVersion = prefs.getString("cr_config_version", "");

                            // STATUS_OK holds "ok". Any other status counts as a data error,
                            // shown only when there are no tabs to fall back on.
                            if (status.equals(STATUS_OK)) {

                                // Example: saved "3", received "4": install and save "4". Received
                                // "3": nothing runs.
                                if( !currentVersion.equals(version)){

                                    new InstallTask().execute(response);

                                    // The version is saved when the install task starts, not when
                                    // it finishes. A failed install forgets it again, so that a
                                    // later response with the same version installs the themes.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("cr_config_version", version);
                                    editor.apply();
                                }

                            }else{

                                if( tabs.size() == 0 ) {
                                    setError("Erreur de données", "Une erreur s'est produite lors de la mise à jour" +
                                            " des données de l'application, veuillez reporter ce bug!!");
                                }
                            }


                        } catch (JSONException e) {

                            // Logs the whole response so the malformed payload can be seen.
                            Log.e(LOG_TAG, " Unable to parse json data >> [" + response.toString() + "]");

                            if( tabs.size() == 0 ) {
                                setError("Erreur de données", "Une erreur s'est produite lors de la mise à jour" +
                                        " des données de l'application, veuillez reporter ce bug!!");
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(LOG_TAG, " Server error");

                // Unlike the other failure paths, this one shows the error even when cached tabs
                // are already on screen.
                setError("Erreur de connexion", "Veuillez reporter ce bug!!");
            }
        }
        );

        // Adding request to request queue
        App.getInstance().addToRequestQueue(req);

    }

    // Affichage d'un message d'erreur
    private void setError( final String title, final String message){

        final TextView errorTitle = (TextView) errorView.findViewById(R.id.error_title);
        final TextView errorMessage = (TextView) errorView.findViewById(R.id.error_message);

        errorTitle.setText(title);
        errorMessage.setText(message);

        loaderView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        // The button is inside errorView, so it is shown together with it.
        refreshButton.setVisibility(View.VISIBLE);

    }


    // Afficher les tabs
    private void tabSlider() {

        //Get fragmentManager
        FragmentManager manager = getActivity().getSupportFragmentManager();

        // A copy, so that InstallTask cannot change the list under the shown pager
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(manager, new ArrayList<Tab>(tabs));
        pager = (ViewPager) view.findViewById(R.id.tabPager);

        pager.setAdapter(tabPagerAdapter);

        //Bind the tabs to the ViewPager
        SlidingTabLayout tabs = (SlidingTabLayout) view.findViewById(R.id.tabLayout);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The same white indicator for every position.
                return getResources().getColor(R.color.white_color);
            }
        });
        tabs.setViewPager(pager);

        //reprendre la ou on etait
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // The screen is laid out now
                int position = (int) App.getInstance().getLastTab();
                // Posted to the message queue so the pager is laid out before it jumps to the last
                // tab the App recorded.
                pager.setCurrentItem(position);
            }
        });


        // Hides only the loader. An error view shown earlier stays visible.
        loaderView.setVisibility(View.GONE);

    }



    // Mettre a jour la liste des tabs (articles) avec les nouvelles données
    private class InstallTask extends AsyncTask<JSONObject, Void, Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... params) {

            JSONObject response = params[0];

            try {
                JSONArray themesList = response.getJSONArray("themes");

                // Clears before any insert. If the third theme lacks "url", the first two stay in
                // both the table and the list, and the task returns false.
                tabs.clear();
                DatabaseHelper.getInstance(App.getInstance()).clearTabs();

                for (int i = 0; i < themesList.length(); i++) {
                    JSONObject obj = themesList.getJSONObject(i);

                    Tab tab = new Tab(obj.getString("title"), obj.getString("url"));

                    // Keeps the Tab that createTheme returns, not the one built from JSON.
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
            // Runs before the view check, so the saved version is dropped even when the screen is
            // gone.
            if (!installed) {
                App.getInstance().getPreferences().edit().remove("cr_config_version").apply();
            }
            // A screen that was left has no view to show the tabs in.
            if (view == null) {
                return;
            }
            if (!installed) {
                setError("Erreur de données", "Une erreur s'est produite lors de la mise à jour" +
                        " des données de l'application, veuillez reporter ce bug!!");
            }
            // Also runs after a failure, so any themes inserted before the error still appear as
            // tabs under the error view.
            tabSlider();
        }
    }
}
