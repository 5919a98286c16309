/*
 * Shows the series catalogue as a wrapping grid of MovieItem entries that MovieListTask loads from
 * one fixed address. It uses the same layout and saved-state key ("conteudo_key") as
 * ContentListFragment. It restores the saved list on recreation, loads on a first creation or when
 * the saved list is empty, and binds a ContentAdapter to that list. updateItems, showProgress and
 * hideProgress are public for code holding this fragment, and loadSeries hands such a reference to
 * the task.
 */
package com.soltatro.browserplay.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.adapter.ContentAdapter;
import com.soltatro.browserplay.model.MovieItem;
import com.soltatro.browserplay.fetch.MovieListTask;

import java.util.ArrayList;
import java.util.List;

public class SeriesListFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * The adapter holds this same list, so the list is changed only through clear and addAll.
     */
    private ArrayList<MovieItem> items;
    private ContentAdapter adapter;
    private ProgressBar progressBar;

    private void loadSeries() {
        new MovieListTask(this).execute("http://www.mmfilmes.tv/series/");
    }

    private void setupRecycler() {
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.SPACE_BETWEEN);
        flexboxLayoutManager.setAlignItems(AlignItems.CENTER);
        recyclerView.setLayoutManager(flexboxLayoutManager);
        adapter = new ContentAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conteudos,
                container, false);
        progressBar = view.findViewById(R.id.progressBar);

        if(savedInstanceState!=null)
            items = savedInstanceState.getParcelableArrayList("conteudo_key");
        else {
            items = new ArrayList<>();
            // The load starts before setupRecycler creates the adapter, so results must not reach
            // updateItems until onCreateView returns.
            loadSeries();
        }
        // This also reloads when the saved list came back with no entries.
        if(savedInstanceState!=null && items.isEmpty())
            loadSeries();

        recyclerView = view.findViewById(R.id.recycler_conteudos);
        setupRecycler();

        return view;
    }

    /**
     * This replaces all entries and redraws. An empty result just leaves the grid blank, because
     * this screen has no empty view.
     */
    public void updateItems(List<MovieItem> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    // Keeps the loaded items across recreation
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("conteudo_key", items);
        super.onSaveInstanceState(outState);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }
}
