/*
 * Builds a screen with three bottom navigation items that stack content lists over main_content,
 * starting with the latest list on first creation. Two of the items reuse NetcineSeriesFragment,
 * given different page addresses under key_link. The third item uses NetCineSeriesFragment with no
 * arguments. Tab switching is refused while any fragment tagged "TEM", "playerFilme", "EP" or
 * "getlink" is in the fragment manager. A submitted search opens a NetcineSeriesFragment in
 * home_content, marked with an extra key_search entry. Unlike the sibling screens, it registers no
 * back listener.
 */
package com.soltatro.browserplay.servidores;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.fragments.NetCineSeriesFragment;
import com.soltatro.browserplay.fragments.NetcineSeriesFragment;
import com.soltatro.browserplay.fragments.PlayerSelectFragment;
import com.soltatro.browserplay.fragments.SeriesFragment;
import com.soltatro.browserplay.finder.EpisodeFragment;
import com.soltatro.browserplay.finder.GetLinkFragment;

import java.lang.reflect.Field;

public class NetcineFragment extends BaseFragment {

    private BottomNavigationView bottomNavigation;
    private SearchView searchView;
    /**
     * Prefix for search addresses; onQueryTextSubmit appends the encoded query to it.
     */
    private String searchUrl = "https://mfilmeshd.com/?s=";

    // Turns off the shifting mode through reflection on the menu view's private field
    private static void disableShiftMode(BottomNavigationView view) {
        // Assumes the first child is the menu view; another child type makes this cast throw, and
        // that is not caught.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        // Reflection failures are swallowed, leaving the default shifting behaviour in place.
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    private void setupBottomNavigation(View view){

        // Has to run before disableShiftMode in onCreateView, which receives this field.
        bottomNavigation = (BottomNavigationView)view.findViewById(R.id.bottom_navigation_netcine);
        bottomNavigation.setOnNavigationItemSelectedListener(

                new BottomNavigationView.OnNavigationItemSelectedListener(){

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {

                        // Looks the fragments up on every tap, so the check reflects what is in
                        // the manager at that moment.
                        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
                        // findFragmentByTag gives null when no fragment has the tag; if one does,
                        // it is cast to the type named here.
                        SeriesFragment seriesFragment = (SeriesFragment) fragmentManager.findFragmentByTag("TEM");
                        PlayerSelectFragment playerSelectFragment = (PlayerSelectFragment) fragmentManager.findFragmentByTag("playerFilme");
                        EpisodeFragment episodeFragment = (EpisodeFragment)fragmentManager.findFragmentByTag("EP");
                        GetLinkFragment getLinkFragment = (GetLinkFragment)fragmentManager.findFragmentByTag("getlink");

                        // Tabs only switch while none of these fragments is shown
                        if ((seriesFragment == null)
                                && (playerSelectFragment == null)
                                && (episodeFragment == null)
                                && (getLinkFragment == null)){

                            // With no blocking fragment present, each known item opens its list
                            // and returns true so it shows as selected.
                            switch (item.getItemId()){

                                case R.id.action_lancamentos_netcine:
                                    showLatestFragment();
                                    return true;

                                case R.id.action_filmes_netcine:
                                    // The movies item opens the list from showReleasesFragment,
                                    // not a separate movies list.
                                    showReleasesFragment();
                                    return true;

                                case R.id.action_series_netcine:
                                    showSeriesFragment();
                                    return true;

                            }
                        }
                        // Reached for unknown ids and whenever a blocking fragment exists; false
                        // keeps the previous item highlighted.
                        return false;
                    }
                }
        );
    }

    /**
     * Releases list: a NetcineSeriesFragment pointed at the releases category page.
     */
    private void showReleasesFragment(){

        Bundle bundle = new Bundle();
        // The address travels in the arguments Bundle, so it survives the list fragment being
        // recreated.
        bundle.putString("key_link", "https://mfilmeshd.com/category/lancamentos/");

        NetcineSeriesFragment cineFragment = new NetcineSeriesFragment();
        cineFragment.setArguments(bundle);
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added over the current list and put on the back stack, so each tap stacks one more
        // entry.
        fragmentTransaction.add(R.id.main_content, cineFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Latest list; the same fragment type as releases, with only the key_link address changed.
     */
    private void showLatestFragment(){

        Bundle bundle = new Bundle();
        bundle.putString("key_link", "https://mfilmeshd.com/ultimos/");

        NetcineSeriesFragment cineFragment = new NetcineSeriesFragment();
        cineFragment.setArguments(bundle);
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.main_content, cineFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    private void showSeriesFragment(){

        // Created with no arguments, unlike the two lists above, which get key_link.
        NetCineSeriesFragment cineFragment = new NetCineSeriesFragment();
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.main_content, cineFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.netcine_play, container, false);
        setupBottomNavigation(rootView);
        disableShiftMode(bottomNavigation);

        // On recreation the fragment manager restores the stacked lists, so opening one again
        // would add a duplicate.
        if (savedInstanceState == null) {
            showLatestFragment();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        // Only called because onCreate turns on setHasOptionsMenu.
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem myActionMenuItem = menu.findItem( R.id.search);
        searchView = (SearchView)myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // False leaves typing to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {

                Bundle bundle = new Bundle();
                // Encoded before appending, so a query "x y" ends in x%20y.
                bundle.putString("key_link", searchUrl + Uri.encode(s));
                // Adds a second entry, key_search, with the value "search"; the tab lists set only
                // key_link.
                bundle.putString("key_search", "search");
                Fragment searchListFragment = new NetcineSeriesFragment();
                searchListFragment.setArguments(bundle);
                FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Goes into home_content, while the tabs use main_content; it is still on the back
                // stack, so Back removes it.
                fragmentTransaction.add(R.id.home_content, searchListFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                // Drops focus so the keyboard closes after submitting.
                searchView.clearFocus();

                return true;
            }
        });

        searchView.setQueryHint("Pesquisar");

    }

    public NetcineFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to run and add the search item.
        setHasOptionsMenu(true);
    }
}
