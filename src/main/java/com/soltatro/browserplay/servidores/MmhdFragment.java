/*
 * Builds a screen whose three bottom navigation items each open a content list over main_content
 * in the host activity's fragment manager. The releases list opens when the view is first created.
 * After recreation, the fragment manager restores what was on screen. Submitting text in the
 * options-menu search builds a search address and opens a list the same way. onCreateView also
 * registers the fragment for back presses, and onBackRequested asks the user before finishing the
 * activity.
 */
package com.soltatro.browserplay.servidores;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.fragments.ContentListFragment;
import com.soltatro.browserplay.fragments.LatestFragment;
import com.soltatro.browserplay.fragments.ReleasesFragment;
import com.soltatro.browserplay.fragments.SeriesListFragment;

import java.lang.reflect.Field;

/**
 * Hosts three bottom tabs. Each tab adds a new fragment over main_content and pushes it on the
 * back stack, so Back walks back through every tab visited. Back presses at the root reach
 * onBackRequested.
 */
public class MmhdFragment extends BaseFragment
        implements HomeScreenActivity.BackPressListener {

    /**
     * Set in setupBottomNavigation and read right after by disableShiftMode, so onCreateView has
     * to call those two in that order.
     */
    private BottomNavigationView bottomNavigation;
    private SearchView searchView;
    /**
     * Prefix for search addresses; onQueryTextSubmit appends the encoded query to it.
     */
    private String searchUrl = "http://www.mmfilmes.tv/?s=";

    // Turns off the shifting mode through reflection on the menu view's private field
    private static void disableShiftMode(BottomNavigationView view) {
        // Assumes the first child is the menu view; any other child makes this cast throw, and
        // that exception is not caught below.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        // If either reflection step fails, the exception is swallowed and the view keeps its
        // default shifting behaviour.
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Puts the accessibility flag back once the value has been written.
            shiftingMode.setAccessible(false);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    private void setupBottomNavigation(View view){

        // Has to run before disableShiftMode, which gets this field as its argument.
        bottomNavigation = (BottomNavigationView)view.findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(

                new BottomNavigationView.OnNavigationItemSelectedListener(){

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item){

                        // Returning true makes the tapped item show as selected; the default false
                        // leaves the selection unchanged for ids not handled here.
                        switch (item.getItemId()){

                            case R.id.action_lancamentos_mmhd:
                                showReleasesFragment();
                                return true;

                            case R.id.action_filmes_mmhd:
                                showMoviesFragment();
                                return true;

                            case R.id.action_series_mmhd:
                                showSeriesFragment();
                                return true;

                            default:
                                return false;
                        }

                    }
                }
        );
    }

    /**
     * Movies tab, shown with LatestFragment; it stacks a new entry the same way as the other two
     * tabs.
     */
    private void showMoviesFragment(){

        LatestFragment cineFragment = new LatestFragment();
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // add rather than replace, so the earlier lists stay in the container under the new one;
        // tapping tabs three times leaves three extra fragments stacked there.
        fragmentTransaction.add(R.id.main_content, cineFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Releases tab; also the list that onCreateView opens on first creation.
     */
    private void showReleasesFragment(){

        ReleasesFragment cineFragment = new ReleasesFragment();
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.main_content, cineFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Series tab, built the same way with SeriesListFragment.
     */
    private void showSeriesFragment(){

        SeriesListFragment seriesListFragment = new SeriesListFragment();
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.main_content, seriesListFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_mmhd, container, false);
        setupBottomNavigation(rootView);
        disableShiftMode(bottomNavigation);

        // On recreation the back stack comes back from saved state, so adding the releases list
        // again would stack a duplicate.
        if (savedInstanceState == null){
            showReleasesFragment();
        }
        // Registers this fragment with the activity so that back presses call onBackRequested.
        getHomeActivity().registerBackListener(this);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        // Only called because onCreate turned on setHasOptionsMenu.
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem myActionMenuItem = menu.findItem( R.id.search);
        searchView = (SearchView)myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the SearchView's default handling; nothing runs
                // per keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {

                Bundle bundle = new Bundle();
                // The query is URL-encoded before it is appended, so "a b" becomes the prefix
                // followed by a%20b.
                bundle.putString("search_key", searchUrl + Uri.encode(s));
                Fragment searchListFragment = new ContentListFragment();
                searchListFragment.setArguments(bundle);
                FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Same container and back stack as the tabs, so Back closes the search results
                // first.
                fragmentTransaction.add(R.id.main_content, searchListFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                // Drops focus from the field so the keyboard goes away after submitting.
                searchView.clearFocus();

                // True tells the SearchView the submit was handled here.
                return true;
            }
        });

        searchView.setQueryHint("Pesquisar");

    }

    public MmhdFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search item is not added.
        setHasOptionsMenu(true);
    }


    @Override
    public void onBackRequested() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
        builder.setTitle("SAIR DO APP?");
        builder.setMessage("Você tem certeza que deseja sair do aplicativo?");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                getHomeActivity().finish();
            }
        });
        // The empty handler leaves the app running; the dialog closes on its own when a button is
        // clicked.
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });


        // Skips showing the dialog while the activity is already closing, since a dialog needs a
        // live window.
        if (!getHomeActivity().isFinishing()){

            builder.create().show();
        }

    }

}
