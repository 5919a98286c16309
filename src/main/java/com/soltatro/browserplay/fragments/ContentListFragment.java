/*
 * Shows a wrapping grid of MovieItem results for the search key passed in the "search_key"
 * argument. onCreateView either restores the list saved under "conteudo_key" or starts a
 * ListingTask with the key. It then builds a RecyclerView whose adapter reads that same list
 * object. updateItems, showProgress and hideProgress are public so that code holding a reference
 * to this fragment can refill the grid and toggle the spinner; loadContent hands such a reference
 * to the task.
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
import com.soltatro.browserplay.adapter.ContentAdapter;
import com.soltatro.browserplay.model.MovieItem;
import com.soltatro.browserplay.fetch.ListingTask;

import java.util.ArrayList;
import java.util.List;

public class ContentListFragment extends Fragment {
    private String searchKey;
    private RecyclerView recyclerView;
    /**
     * The adapter keeps this exact list, so updates must change it in place rather than assign a
     * new one.
     */
    private ArrayList<MovieItem> items;
    private ContentAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;

    private void loadContent() {
        // With no arguments, searchKey stays null and is passed on to the task unchanged.
        new ListingTask(this).execute(searchKey);
    }

    private void setupRecycler() {
        // Items wrap onto new lines, the free space is spread between them, and they are centred
        // within each line.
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
        emptyView = view.findViewById(R.id.search_vazio);

        if(getArguments()!=null)
            searchKey = getArguments().getString("search_key");

        // A first creation starts a load; a recreated view with saved items shows them without
        // fetching again.
        if(savedInstanceState!=null)
            items = savedInstanceState.getParcelableArrayList("conteudo_key");
        else {
            items = new ArrayList<>();
            loadContent();
        }
        // A saved but empty list, such as one saved before any result arrived, triggers a fresh
        // load.
        if(savedInstanceState!=null && items.isEmpty())
            loadContent();

        recyclerView = view.findViewById(R.id.recycler_conteudos);

        setupRecycler();

        return view;
    }

    public void updateItems(List<MovieItem> items) {
        // Clearing comes first, so passing the fragment's own list here would leave it empty. The
        // adapter exists only after setupRecycler, so this must run after onCreateView.
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
        // A zero-size result makes the empty view visible, and this method never hides it again.
        if(items.isEmpty())
            emptyView.setVisibility(View.VISIBLE);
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
