/*
 * Shows a wrapping grid of ShowItem entries that a HomeMoviesTask loads from a home page, with a
 * progress bar the caller can show or hide. updateMovies refills the list the adapter was built
 * with, and notifies the adapter. The list is saved under "netcine_key", so a recreated view
 * reuses it instead of loading again. The most recently created view's fragment is published
 * through a static getInstance. Search replaces home_content with a NetCineHomeFragment tagged
 * "search". Back presses at this screen ask before finishing the activity.
 */
package com.soltatro.browserplay.servidores;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.fragments.NetCineHomeFragment;
import com.soltatro.browserplay.model.ShowItem;
import com.soltatro.browserplay.fetch.HomeMoviesTask;

import java.util.ArrayList;
import java.util.List;

public class NetcineHomeFragment extends BaseFragment
        implements HomeScreenActivity.BackPressListener {

    private ProgressBar progressBar;
    private com.soltatro.browserplay.adapter.NetcineAdapter adapter;
    /**
     * The adapter is constructed with this list, and updateMovies mutates it in place instead of
     * reassigning the field.
     */
    private ArrayList<ShowItem> movies;
    private RecyclerView recyclerView;

    private void loadVizerMovies(){
        // Each call starts a new task that is handed this fragment.
        new HomeMoviesTask(this).execute("https://vizer.tv/");
    }

    private void setupRecyclerView() {

        // Items wrap onto new rows, are spread with equal space between them, and are centred
        // across each row.
        FlexboxLayoutManager manager = new FlexboxLayoutManager(getHomeActivity());
        manager.setFlexWrap(FlexWrap.WRAP);
        manager.setJustifyContent(JustifyContent.SPACE_BETWEEN);
        manager.setAlignItems(AlignItems.CENTER);
        recyclerView.setLayoutManager(manager);
        // Built after movies is set in onCreateView; the "1" argument is passed as it stands.
        adapter = new com.soltatro.browserplay.adapter.NetcineAdapter(getContext(), movies, "1");
        recyclerView.setAdapter(adapter);
    }

    @SuppressLint("StaticFieldLeak")
    private static NetcineHomeFragment instance;
    public static NetcineHomeFragment getInstance(){
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.netcine_home, container, false);
        // Set before any load starts, so getInstance already returns this fragment while the task
        // runs.
        instance = this;
        progressBar = (ProgressBar) rootView.findViewById(R.id.netcineProgressBar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_netcine_home);

        // A non-empty restored list skips the network load. The key must match the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // Reads the list written by onSaveInstanceState; the key has to match that method's.
            movies = savedInstanceState.getParcelableArrayList("netcine_key");
            // A restored list of, say, 12 items is shown with no network load; an empty one
            // triggers a fresh load.
            if (movies.isEmpty()) loadVizerMovies();

        } else{
            movies = new ArrayList();
            loadVizerMovies();
        }
        // Runs after movies has been assigned on either branch, so the adapter gets the list that
        // updateMovies later refills.
        setupRecyclerView();
        setHomeListener();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_search, menu);
        MenuItem myActionMenuItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {

                searchView.clearFocus();

                FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The tag "search" is the one used by the replace below, so while a search screen
                // exists a new submit only clears focus and does nothing else.
                NetCineHomeFragment search = (NetCineHomeFragment) fragmentManager.findFragmentByTag("search");

                if (search == null){
                    Fragment over = new NetCineHomeFragment();
                    Bundle bundle = new Bundle();
                    // The query is encoded into the path, so "a b" ends the address with a%20b.
                    bundle.putString("key_link_search", "https://vizer.tv/pesquisar/" + Uri.encode(s));
                    over.setArguments(bundle);
                    // Not added to the back stack, so Back does not undo this replace.
                    fragmentTransaction.replace(R.id.home_content, over, "search");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                }
                return true;
            }
        });

        searchView.setQueryHint("Pesquisar filme");
    }

    /**
     * Clears before adding, so the grid shows only the new items; it touches the adapter, so it
     * has to be called on the main thread after onCreateView.
     */
    public void updateMovies(List<ShowItem> items){
        movies.clear();
        movies.addAll(items);
        adapter.notifyDataSetChanged();
    }

    public NetcineHomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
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
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });


        if (!getHomeActivity().isFinishing()){

            builder.create().show();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current list under the key that onCreateView reads back.
        outState.putParcelableArrayList("netcine_key", movies);
        super.onSaveInstanceState(outState);
    }

    public void setHomeListener(){
        // Called from onCreateView after the grid is set up.
        getHomeActivity().registerBackListener(this);
    }
    /**
     * progressBar is set in onCreateView, so calling this or showProgress before the view exists
     * throws.
     */
    public void hideProgress(){
        progressBar.setVisibility(View.GONE);
    }
    public void showProgress(){
        progressBar.setVisibility(View.VISIBLE);
    }


}
