/*
 * Lists series as a wrapping grid of ShowItem entries that MovieInfoTask loads from one fixed
 * address, and asks for confirmation before leaving the app when back is pressed. onCreateView
 * publishes the fragment through the static instance and restores the list saved under
 * "netcine_key" or starts the load. It then binds a NetcineAdapter to that list and registers with
 * the host activity's back listener. updateItems refills the list in place and notifies the
 * adapter; this screen has no empty-state view.
 */
package com.soltatro.browserplay.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.adapter.NetcineAdapter;
import com.soltatro.browserplay.model.ShowItem;
import com.soltatro.browserplay.fetch.MovieInfoTask;

import java.util.ArrayList;
import java.util.List;

public class NetCineSeriesFragment extends BaseFragment implements HomeScreenActivity.BackPressListener {
    @SuppressLint("StaticFieldLeak")
    private static NetCineSeriesFragment instance;
    /**
     * This is the same object the adapter reads, so it is refreshed with clear and addAll and
     * never reassigned.
     */
    private ArrayList<ShowItem> items;
    private RecyclerView recyclerView;
    private NetcineAdapter adapter;
    private ProgressBar progressBar;

    private void loadSeriesPage() {
        // The address is fixed, and this fragment reads no arguments.
        new MovieInfoTask(this).execute("https://mfilmeshd.com/series/");
    }

    private void setupRecycler() {
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getHomeActivity());
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.SPACE_BETWEEN);
        flexboxLayoutManager.setAlignItems(AlignItems.CENTER);
        recyclerView.setLayoutManager(flexboxLayoutManager);
        adapter = new NetcineAdapter(getContext(), items, "series");
        recyclerView.setAdapter(adapter);
    }

    public static NetCineSeriesFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netcine_play_series,
                container, false);
        instance = this;
        progressBar = view.findViewById(R.id.netcineSeriesProgressBar);

        // Recreation shows the saved list; a first creation or an empty saved list loads the page.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList("netcine_key");
            // A saved list with no entries, such as one saved before the task delivered anything,
            // is fetched again.
            if (items.isEmpty()) loadSeriesPage();
        } else {
            items = new ArrayList<>();
            loadSeriesPage();
        }
        recyclerView = view.findViewById(R.id.recycler_netcine_series);
        setupRecycler();
        setHomeListener();

        return view;
    }

    /**
     * This needs the adapter from setupRecycler, so it must run after onCreateView. An empty list
     * simply leaves the grid empty.
     */
    public void updateItems(List<ShowItem> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackRequested() {
        // The positive button finishes the host activity, and the negative one only closes the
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
        // When the activity is already finishing, no dialog is shown and the back press has no
        // visible effect.
        if (!getHomeActivity().isFinishing()) {
            builder.create().show();
        }
    }

    // Keeps the loaded items across recreation
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("netcine_key", items);
        super.onSaveInstanceState(outState);
    }

    /**
     * This runs on every view creation, so the fragment registers again after each recreation.
     */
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
