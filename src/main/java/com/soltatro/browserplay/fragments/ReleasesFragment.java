/*
 * Shows a wrapping grid of MovieItem entries from one fixed release-category page, fetched by a
 * MovieArchiveTask that is handed this fragment. onCreateView restores the saved list or starts
 * the fetch, then setupRecycler binds that same list to a ContentAdapter. showItems refills the
 * list in place and notifies the adapter, and together with the progress toggles it is the public
 * surface for delivering results.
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
import com.soltatro.browserplay.fetch.MovieArchiveTask;
import com.soltatro.browserplay.model.MovieItem;

import java.util.ArrayList;
import java.util.List;

public class ReleasesFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * One list instance, shared with the adapter and saved under "conteudo_key"; it is cleared and
     * refilled, never reassigned after setupRecycler.
     */
    private ArrayList<MovieItem> items;
    private ContentAdapter adapter;
    private ProgressBar progressBar;

    private void fetchReleases() {
        new MovieArchiveTask(this).execute("http://www.mmfilmes.tv/category/lancamentos/");
    }

    private void setupRecycler() {
        // Rows wrap, items are spaced with equal gaps between them and are centred across each
        // row.
        FlexboxLayoutManager manager = new FlexboxLayoutManager(getContext());
        manager.setFlexWrap(FlexWrap.WRAP);
        manager.setJustifyContent(JustifyContent.SPACE_BETWEEN);
        manager.setAlignItems(AlignItems.CENTER);
        recyclerView.setLayoutManager(manager);
        adapter = new ContentAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conteudos, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        // On restore, the saved list is reused; the category is fetched again only if it is empty.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList("conteudo_key");
            // A saved but empty list counts as not loaded, so the category is requested again.
            if (items.isEmpty()) fetchReleases();
        } else {
            items = new ArrayList<>();
            // The fetch starts before setupRecycler, so the adapter must exist by the time any
            // result reaches showItems.
            fetchReleases();
        }
        recyclerView = view.findViewById(R.id.recycler_conteudos);
        setupRecycler();
        return view;
    }

    public void showItems(List<MovieItem> loadedItems) {
        // Clearing first replaces rather than appends: 12 old items and 8 loaded leave exactly 8,
        // and an empty result empties the grid.
        items.clear();
        items.addAll(loadedItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the list lets a recreated fragment skip the request when the list is not empty.
        outState.putParcelableArrayList("conteudo_key", items);
        super.onSaveInstanceState(outState);
    }

    public void hideProgress() {progressBar.setVisibility(View.GONE);}

    public void showProgress() {progressBar.setVisibility(View.VISIBLE);}
}
