/*
 * Builds a screen with four bottom navigation items, each replacing main_content with an
 * OverflixListFragment given a page address under over_link. Tab switches are not put on the back
 * stack, so only the latest tab's list stays in the container. The releases list opens on first
 * creation, and currentFragment keeps the most recent tab list. A submitted search is added over
 * the tab list on the back stack, with the typed text under over_link. onCreateView registers the
 * fragment for back presses, and onBackRequested asks before finishing the activity.
 */
package com.soltatro.browserplay.servidores;

import android.content.DialogInterface;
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
import com.soltatro.browserplay.fragments.OverflixListFragment;

import java.lang.reflect.Field;

public class OverflixFragment extends BaseFragment
        implements HomeScreenActivity.BackPressListener {

    private SearchView searchView;
    private BottomNavigationView bottomNavigation;
    /**
     * Written only by the four tab methods; null until the first tab list is opened.
     */
    private Fragment currentFragment = null;

    // Turns off the shifting mode through reflection on the menu view's private field
    private static void disableShiftMode(BottomNavigationView view) {
        // Assumes the first child is the menu view; any other child makes this cast throw, and
        // that is not caught.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        // Reflection failures are swallowed, so the view keeps its default shifting behaviour.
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

        // Has to run before disableShiftMode, which receives this field in onCreateView.
        bottomNavigation = (BottomNavigationView)view.findViewById(R.id.bottom_navigation_overflix);
        bottomNavigation.setOnNavigationItemSelectedListener(

                new BottomNavigationView.OnNavigationItemSelectedListener(){

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item){

                        // True marks the tapped item as selected; unknown ids return false and
                        // leave the selection alone.
                        switch (item.getItemId()){

                            case R.id.action_lancamentos_over:
                                showReleasesFragment();
                                return true;

                            case R.id.action_filmes_over:
                                showMoviesFragment();
                                return true;

                            case R.id.action_series_over:
                                showSeriesFragment();
                                return true;

                            case R.id.action_populares_over:
                                showPopularFragment();
                                return true;

                            default:
                                return false;
                        }

                    }
                }
        );
    }

    private void showMoviesFragment(){

        // All four tab methods share this shape and differ only in the address put under
        // over_link.
        currentFragment = new OverflixListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("over_link", "https://overflix.net/navegar/filmes-1/");
        currentFragment.setArguments(bundle);
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A fragment that has not been added yet has no tag, so this adds it untagged.
        fragmentTransaction.replace(R.id.main_content, currentFragment, currentFragment.getTag());
        // No back stack entry, so Back after switching tabs does not return to the previous tab.
        fragmentTransaction.commit();

    }

    private void showReleasesFragment(){

        currentFragment = new OverflixListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("over_link", "https://overflix.net/categoria/50-filmes-lancamentos/");
        currentFragment.setArguments(bundle);
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_content, currentFragment, currentFragment.getTag());
        fragmentTransaction.commit();

    }

    private void showPopularFragment(){

        currentFragment = new OverflixListFragment();
        Bundle bundle = new Bundle();
        // Same browse page as the movies tab, plus query parameters that sort it by views in
        // descending order.
        bundle.putString("over_link", "https://overflix.net/navegar/filmes-1/?alphabet=all&sortby=v_views&sortdirection=desc");
        currentFragment.setArguments(bundle);
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_content, currentFragment, currentFragment.getTag());
        fragmentTransaction.commit();

    }

    private void showSeriesFragment(){

        currentFragment = new OverflixListFragment();
        Bundle bundle = new Bundle();
        // Series browse page, sorted by views in descending order like the popular tab.
        bundle.putString("over_link", "https://overflix.net/navegar/series-2/?alphabet=all&sortby=v_views&sortdirection=desc");
        currentFragment.setArguments(bundle);
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_content, currentFragment, currentFragment.getTag());
        fragmentTransaction.commit();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_overflix, container, false);
        setupBottomNavigation(rootView);
        disableShiftMode(bottomNavigation);

        // On recreation the fragment manager restores the previous list, so opening the releases
        // list again would duplicate it.
        if (savedInstanceState == null){
            showReleasesFragment();
        }
        // Registers this fragment so back presses call onBackRequested.
        getHomeActivity().registerBackListener(this);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        // Only called because onCreate turns on setHasOptionsMenu.
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem myActionMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // False leaves typing to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {

                searchView.clearFocus();
                Bundle bundle = new Bundle();
                // Puts the query text as typed, unencoded, under over_link, the key the tabs fill
                // with page addresses.
                bundle.putString("over_link", s);
                Fragment over = new OverflixListFragment();
                over.setArguments(bundle);
                FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // add plus a back stack entry, so Back removes the search list and shows the tab
                // list still under it.
                fragmentTransaction.add(R.id.main_content, over);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                searchView.clearFocus();
                // True tells the SearchView the submit was handled.
                return true;
            }
        });

    }

    public OverflixFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to run and add the search item.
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
        // The empty handler leaves the app open; the dialog closes itself when a button is
        // clicked.
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });


        // Skips the dialog while the activity is already finishing, since it would have no live
        // window.
        if (!getHomeActivity().isFinishing()){

            builder.create().show();
        }
    }
}
