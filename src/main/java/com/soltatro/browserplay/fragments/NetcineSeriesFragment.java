/*
 * Shows a wrapping grid of ShowItem entries that a MovieCatalogTask fetches from the link in the
 * arguments, and acts as a back-press target that other screens can hand control back to.
 * onCreateView stores this fragment in a static field, restores or fetches the list, binds a
 * NetcineAdapter and registers itself as the back listener. showItems refills the shared list in
 * place and reveals an empty-state text when nothing arrived. Back either opens a NetcineFragment,
 * when the "key_search" argument is "search", or asks whether to leave the app.
 */
package com.soltatro.browserplay.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity.BackPressListener;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.adapter.NetcineAdapter;
import com.soltatro.browserplay.fetch.MovieCatalogTask;
import com.soltatro.browserplay.model.ShowItem;
import com.soltatro.browserplay.servidores.NetcineFragment;

import java.util.ArrayList;
import java.util.List;

public class NetcineSeriesFragment extends BaseFragment implements BackPressListener {

    @SuppressLint("StaticFieldLeak")
    private static NetcineSeriesFragment instance = null;
    private RecyclerView recyclerView;
    private ArrayList<ShowItem> items;
    private NetcineAdapter adapter;
    private ProgressBar progressBar;
    /**
     * searchTerm holds the "key_search" argument, and only the value "search" changes how back is
     * handled.
     */
    private String link, searchTerm;
    private TextView emptyText;


    private void loadSeries() {
        new MovieCatalogTask(this).execute(link);
    }

    private void setupRecycler() {
        FlexboxLayoutManager manager = new FlexboxLayoutManager(getHomeActivity());
        manager.setFlexWrap(FlexWrap.WRAP);
        manager.setJustifyContent(JustifyContent.SPACE_BETWEEN);
        manager.setAlignItems(AlignItems.CENTER);
        // The layout manager and adapter are attached only when the recycler view was found;
        // otherwise adapter stays null.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(manager);
            adapter = new NetcineAdapter(getContext(), items, "filmes");
            recyclerView.setAdapter(adapter);
        }
    }

    public static NetcineSeriesFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netcine_play_series, container, false);
        if (getArguments() != null) {
            link = getArguments().getString("key_link");
            searchTerm = getArguments().getString("key_search");
        }
        // Set on every view creation, so the static handle points at the most recently created
        // fragment of this class.
        instance = this;
        progressBar = view.findViewById(R.id.netcineSeriesProgressBar);
        emptyText = view.findViewById(R.id.ndNetSeries);
        // When restoring, the saved list is reused, and fetched again if it is empty.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList("netcine_key");
            if (items.isEmpty()) loadSeries();
        } else {
            items = new ArrayList<>();
            loadSeries();
        }
        recyclerView = view.findViewById(R.id.recycler_netcine_series);
        setupRecycler();
        // Takes the back-listener role as soon as the view exists, through the same call other
        // screens use to give it back.
        setHomeListener();
        return view;
    }

    public void showItems(List<ShowItem> loadedItems) {
        items.clear();
        items.addAll(loadedItems);
        adapter.notifyDataSetChanged();
        // The empty-state text is only ever made visible here; nothing in this class hides it
        // again.
        if (loadedItems.isEmpty()) emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackRequested() {
        // Checking for null first keeps equals from being called on a missing argument.
        if (searchTerm != null && searchTerm.equals("search")) {
            NetcineFragment netcineFragment = new NetcineFragment();
            FragmentTransaction transaction = getHomeActivity().getSupportFragmentManager().beginTransaction();
            // The new NetcineFragment is added over home_content and put on the back stack, so
            // this screen stays underneath it.
            transaction.add(R.id.home_content, netcineFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
            builder.setTitle("SAIR DO APP?");
            builder.setMessage("Você tem certeza que deseja sair do aplicativo?");
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming finishes the whole host activity; the negative button does
                    // nothing beyond the dialog's own dismissal.
                    getHomeActivity().finish();
                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // The dialog is shown only while the activity is not finishing, because showing a
            // dialog on a finishing activity can fail.
            if (!getHomeActivity().isFinishing()) {
                builder.create().show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("netcine_key", items);
        super.onSaveInstanceState(outState);
    }

    public void setHomeListener() {
        getHomeActivity().registerBackListener(this);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }
}
