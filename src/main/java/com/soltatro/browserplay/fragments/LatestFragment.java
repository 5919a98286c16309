/*
 * Shows a wrapping grid of MovieItem entries loaded from one fixed listing page. onCreateView
 * either restores the list from saved state or starts a FilmListTask that is handed this fragment.
 * setupRecycler then binds that same list to a ContentAdapter. showItems refills the list in place
 * and notifies the adapter, and together with the two progress toggles it is public, so results
 * can be delivered from outside the class.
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
import com.soltatro.browserplay.fetch.FilmListTask;
import com.soltatro.browserplay.model.MovieItem;

import java.util.ArrayList;
import java.util.List;

public class LatestFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Backing list owned by this fragment: handed to the adapter in setupRecycler and saved under
     * "conteudo_key" in onSaveInstanceState.
     */
    private ArrayList<MovieItem> items;
    private ContentAdapter adapter;
    private ProgressBar progressBar;

    private void fetchLatest() {
        // fetchLatest runs before setupRecycler in onCreateView, so the adapter must exist by the
        // time any result reaches showItems.
        new FilmListTask(this).execute("http://www.mmfilmes.tv/ultimos/");
    }

    private void setupRecycler() {
        // Items wrap onto new rows, are spread with equal gaps between them and are centred across
        // each row.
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
        // On restore, the saved list under "conteudo_key" is reused, and fetched again if empty.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList("conteudo_key");
            if (items.isEmpty()) fetchLatest();
        } else {
            // Fresh start: an empty list is created first so setupRecycler has a non-null list to
            // bind while the fetch runs.
            items = new ArrayList<>();
            fetchLatest();
        }
        recyclerView = view.findViewById(R.id.recycler_conteudos);
        setupRecycler();
        return view;
    }

    public void showItems(List<MovieItem> loadedItems) {
        // The same list is cleared and refilled rather than replaced, because the adapter was
        // given this instance; 3 old items and 20 loaded leave exactly 20.
        items.clear();
        items.addAll(loadedItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the list lets a recreated view skip the request when the list is not empty.
        outState.putParcelableArrayList("conteudo_key", items);
        super.onSaveInstanceState(outState);
    }

    public void hideProgress() {progressBar.setVisibility(View.GONE);}

    public void showProgress() {progressBar.setVisibility(View.VISIBLE);}
}
