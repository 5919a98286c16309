/*
 * Shows a bottom navigation bar whose tabs each load a fixed page of one site, plus a toolbar
 * search that loads that site's results page. Every navigation works the same way: a new
 * BrowserFragment receives the page address under "key_link" and replaces whatever is in the
 * activity's main_content container. onCreate must request the options menu before
 * onCreateOptionsMenu can attach the search listener. onCreateView builds the bar, loads the home
 * page on a fresh start and registers this fragment as the activity's back listener. The profile
 * tab also shows a notice that stays off once a flag is saved in shared preferences.
 */
package com.soltatro.browserplay.servidores;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.finder.BrowserFragment;

import java.lang.reflect.Field;

/**
 * Receives back presses through onBackRequested once onCreateView has registered it with the
 * activity.
 */
public class VizerFragment extends BaseFragment implements HomeScreenActivity.BackPressListener {

    private BottomNavigationView bottomNavigation;
    private SearchView searchView;
    /**
     * Prefix for searches: the submitted query is URL-encoded and appended, so "dark knight"
     * becomes this prefix followed by dark%20knight.
     */
    private String searchUrl = "https://vizer.tv/pesquisar/";
    /**
     * Holds the BrowserFragment most recently created by a tab or a search; each navigation makes
     * a new instance rather than reusing this one.
     */
    private Fragment currentFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view to
        // container itself.
        final View mainView = inflater.inflate(R.layout.fragment_vizer, container, false);

        setupBottomNavigation(mainView, inflater, container);
        // Must come after setupBottomNavigation, which assigns the bottomNavigation field this
        // call reads.
        disableShiftMode(bottomNavigation);

        // On recreation the fragment manager restores the page that was showing, so home is loaded
        // only on a fresh start and a restored page is not reset.
        if (null == savedInstanceState){
            showHome();
        }

        // Registered on every view creation; the activity then routes back presses to
        // onBackRequested.
        getHomeActivity().registerBackListener(this);

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        // The search field is the action view of the inflated search item; this is the only place
        // the field is assigned, so it stays null until the menu has been created.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Returning false leaves typing to the SearchView's default handling; nothing is
                // loaded until the query is submitted.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Drops focus so the soft keyboard closes before the results page loads.
                searchView.clearFocus();
                currentFragment = new BrowserFragment();
                Bundle arguments = new Bundle();
                arguments.putString("key_link", searchUrl + Uri.encode(query));
                currentFragment.setArguments(arguments);
                // Uses the activity's fragment manager, so the results page replaces the same
                // main_content container the tabs use, and no back-stack entry is added.
                FragmentTransaction transaction = getHomeActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_content, currentFragment, currentFragment.getTag());
                transaction.commit();
                searchView.clearFocus();
                // Returning true marks the submit as handled, so the SearchView does not start its
                // own search.
                return true;
            }
        });
        searchView.setQueryHint("Pesquisar");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the search field is never set
        // up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onBackRequested() {
        // The positive button finishes the whole activity, while the negative one only closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
        builder.setTitle("SAIR DO APP?");
        builder.setMessage("Você tem certeza que deseja sair do aplicativo?");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getHomeActivity().finish();
            }
        });
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Shows nothing when the activity is already finishing, because a dialog window cannot be
        // shown for an activity that is going away.
        if (!getHomeActivity().isFinishing()) {
            builder.create().show();
        }
    }

    private void setupBottomNavigation(final View mainView, final LayoutInflater inflater, final ViewGroup container) {
        bottomNavigation =  (BottomNavigationView) mainView.findViewById(R.id.bottom_navigation_vizer);
        // The listener keeps inflater and container only so that the profile notice can inflate
        // its checkbox layout later.
        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_home_vizer:
                                showHome();
                                return true;
                            case R.id.action_series_vizer:
                                showSeries();
                                return true;
                            case R.id.action_filmes_vizer:
                                showMovies();
                                return true;
                            case R.id.action_perfil_vizer:
                                showProfile();
                                // The profile page loads first and the notice opens on top of it;
                                // the notice appears only while the saved flag still allows it.
                                showProfileNotice(inflater, container);
                                return true;
                        }
                        // An unknown item id returns false, so the bar does not mark that item as
                        // selected.
                        return false;
                    }
                });
    }

    /**
     * Loads the site's home page; showSeries, showMovies and showProfile take the same steps with
     * a different address.
     */
    private void showHome(){
        currentFragment = new BrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("key_link", "https://vizer.tv/");
        currentFragment.setArguments(arguments);
        FragmentTransaction transaction = getHomeActivity().getSupportFragmentManager().beginTransaction();
        // getTag is null for a fragment that has not been added yet, so the page is added without
        // a tag; commit runs later on the main thread, not at once.
        transaction.replace(R.id.main_content, currentFragment, currentFragment.getTag());
        transaction.commit();
    }

    private void showSeries(){
        currentFragment = new BrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("key_link", "https://vizer.tv/assistir/series");
        currentFragment.setArguments(arguments);
        FragmentTransaction transaction = getHomeActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content, currentFragment, currentFragment.getTag());
        transaction.commit();
    }

    private void showMovies(){
        currentFragment = new BrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("key_link", "https://vizer.tv/assistir/filmes");
        currentFragment.setArguments(arguments);
        FragmentTransaction transaction = getHomeActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content, currentFragment, currentFragment.getTag());
        transaction.commit();
    }

    private void showProfile(){
        currentFragment = new BrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("key_link", "https://vizer.tv/perfil");
        currentFragment.setArguments(arguments);
        FragmentTransaction transaction = getHomeActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content, currentFragment, currentFragment.getTag());
        transaction.commit();
    }

    // Turns off the shifting mode of the menu view through reflection
    private static void disableShiftMode(BottomNavigationView view) {
        // Assumes the bar's first child is its BottomNavigationMenuView; any other child type
        // makes this cast throw.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            // Reads a private field by name; if the library in use has no such field, the
            // exception below is swallowed and the bar keeps its default shifting behaviour.
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Resets only the access flag on this Field object; the false value written above
            // stays in place.
            shiftingMode.setAccessible(false);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

    }

    /**
     * Both visibility methods need onCreateView to have run, because bottomNavigation is assigned
     * only there; GONE also frees the space the bar took in the layout.
     */
    public void hideBottomNavigation() {
        bottomNavigation.setVisibility(View.GONE);
    }

    public void showBottomNavigation() {
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    private void showProfileNotice(final LayoutInflater inflater, final ViewGroup container){
        final SharedPreferences prefs = getHomeActivity().getSharedPreferences("primeiro_aviso", Context.MODE_PRIVATE);
        // Defaults to true, so the notice keeps showing until the user ticks the checkbox and
        // presses OK.
        boolean show = prefs.getBoolean(getString(R.string.showPrimeiroAviso), true);
        if (show) {
            final View checkboxLayout = inflater.inflate(R.layout.download_notice_checkbox, container, false);
            final CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.showNoticeCheckbox);
            // Starts unchecked every time, so the user must opt out on purpose.
            checkBox.setChecked(false);
            if (!getHomeActivity().isFinishing()){
                AlertDialog.Builder dialog = new AlertDialog.Builder(getHomeActivity());
                dialog.setMessage("Para ver seu perfil é preciso criar ou fazer login em uma conta! Você pode fazer isso escolhendo qualquer série ou filme e em seguida clique em curtir, então será pedido que você faço uma conta ou login!");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is cleared only when OK is pressed with the box ticked; closing
                        // the dialog any other way means it shows again on the next profile tap.
                        // apply writes the change in the background.
                        if (checkBox.isChecked()) {
                            prefs.edit().putBoolean(getString(R.string.showPrimeiroAviso), false).apply();
                        }
                    }
                });
                dialog.setView(checkboxLayout);
                dialog.create().show();
            }
        }
    }


}
