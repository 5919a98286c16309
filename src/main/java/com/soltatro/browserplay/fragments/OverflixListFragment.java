/*
 * Shows a wrapping grid of MovieItem entries for the "over_link" argument, choosing between two
 * loaders according to that link. onCreateView restores the list or calls fetchList, then binds
 * the same list to an OverflixAdapter. showItems refills the list in place and reveals an
 * empty-state text when there are no results. The task is handed this fragment, and showItems and
 * the progress toggles are the public methods for delivering results.
 */
package com.soltatro.browserplay.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.adapter.OverflixAdapter;
import com.soltatro.browserplay.fetch.GridLoadTask;
import com.soltatro.browserplay.fetch.SearchTask;
import com.soltatro.browserplay.model.MovieItem;

import java.util.ArrayList;
import java.util.List;

public class OverflixListFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArrayList<MovieItem> items;
    private OverflixAdapter adapter;
    private String link;
    private ProgressBar progressBar;
    private TextView emptyText;

    private void fetchList() {
        // A link on the catalogue site's own address goes to GridLoadTask, and anything else goes
        // to SearchTask. link comes only from the arguments, and contains is called on it, so it
        // must be set before this runs.
        if (link.contains("https://overflix.net/")) {
            new GridLoadTask(this).execute(link);
        } else {
            new SearchTask(this).execute(link);
        }
    }

    private void setupRecycler() {
        FlexboxLayoutManager manager = new FlexboxLayoutManager(getContext());
        manager.setFlexWrap(FlexWrap.WRAP);
        manager.setJustifyContent(JustifyContent.SPACE_BETWEEN);
        manager.setAlignItems(AlignItems.CENTER);
        recyclerView.setLayoutManager(manager);
        adapter = new OverflixAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conteudos, container, false);
        if (getArguments() != null) {
            link = getArguments().getString("over_link");
        }
        progressBar = view.findViewById(R.id.progressBar);
        // search_vazio is the empty-state view; this class only ever makes it visible, in
        // showItems.
        emptyText = view.findViewById(R.id.search_vazio);
        // On restore, the saved list is reused; a request is made again only if it is empty.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList("conteudo_key");
            // A saved but empty list triggers a new request, so a screen that found nothing asks
            // again after recreation.
            if (items.isEmpty()) fetchList();
        } else {
            items = new ArrayList<>();
            fetchList();
        }
        recyclerView = view.findViewById(R.id.recycler_conteudos);
        setupRecycler();
        return view;
    }

    public void showItems(List<MovieItem> loadedItems) {
        items.clear();
        // Clearing before adding replaces the contents: 10 old items and 0 loaded leave an empty
        // grid, and the empty-state text is then shown.
        items.addAll(loadedItems);
        adapter.notifyDataSetChanged();
        if (loadedItems.isEmpty()) emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that LatestFragment uses for this layout; onCreateView reads it
        // back on restore.
        outState.putParcelableArrayList("conteudo_key", items);
        super.onSaveInstanceState(outState);
    }

    public void hideProgress() {progressBar.setVisibility(View.GONE);}

    public void showProgress() {progressBar.setVisibility(View.VISIBLE);}
}
