/*
 * Shows a wrapping grid of ShowItem entries that SeriesTask fetches from the link in the
 * "key_link_search" argument. The fragment also registers itself with the host activity to handle
 * back presses. Each view creation stores the fragment in a static field read by getInstance,
 * restores the list saved under "netcine_key" or starts a load, and binds a NetcineAdapter to that
 * list. A back press replaces the home_content container with the servidores NetcineHomeFragment,
 * which is a different class despite the similar name.
 */
package com.soltatro.browserplay.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.soltatro.browserplay.adapter.NetcineAdapter;
import com.soltatro.browserplay.model.ShowItem;
import com.soltatro.browserplay.servidores.NetcineHomeFragment;
import com.soltatro.browserplay.fetch.SeriesTask;

import java.util.ArrayList;
import java.util.List;

public class NetCineHomeFragment extends BaseFragment implements HomeScreenActivity.BackPressListener {
    @SuppressLint("StaticFieldLeak")
    private static NetCineHomeFragment instance;
    private ProgressBar progressBar;
    private String searchLink;
    private TextView emptyView;
    /**
     * The adapter shares this list, and updateItems changes it in place so the adapter sees the
     * new contents.
     */
    private ArrayList<ShowItem> items;
    private RecyclerView recyclerView;
    private NetcineAdapter adapter;

    public static NetCineHomeFragment getInstance() {
        return instance;
    }

    private void loadHome() {
        new SeriesTask(this).execute(searchLink);
    }

    private void setupRecycler() {
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getHomeActivity());
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.SPACE_BETWEEN);
        flexboxLayoutManager.setAlignItems(AlignItems.CENTER);
        recyclerView.setLayoutManager(flexboxLayoutManager);
        adapter = new NetcineAdapter(getContext(), items, "2");
        recyclerView.setAdapter(adapter);
    }

    private void showServersFragment() {
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The cast assumes that anything tagged "frag" is of that class; any other fragment under
        // this tag would throw ClassCastException.
        NetcineHomeFragment netcineFragment =
                (NetcineHomeFragment) fragmentManager.findFragmentByTag("frag");

        // If a fragment already holds the "frag" tag, the back press does nothing, so repeated
        // presses never add a second copy.
        if (netcineFragment == null) {
            transaction.replace(R.id.home_content,
                    new NetcineHomeFragment(), "frag");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netcine_home,
                container, false);
        // This is assigned before loadHome is called, so getInstance already returns this fragment
        // while the load is under way.
        instance = this;

        if (getArguments() != null)
            searchLink = getArguments().getString("key_link_search");

        progressBar = view.findViewById(R.id.netcineProgressBar);
        emptyView = view.findViewById(R.id.ndNet);

        // Reuses the saved list on recreation; a first creation, or an empty saved list, fetches.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList("netcine_key");
            if (items.isEmpty()) loadHome();
        } else {
            items = new ArrayList<>();
            loadHome();
        }
        recyclerView = view.findViewById(R.id.recycler_netcine_home);

        setupRecycler();
        // Registers this fragment through registerBackListener each time its view is created.
        setHomeListener();

        return view;
    }

    /**
     * The adapter exists only after setupRecycler, so this must not run before onCreateView
     * finishes. Because the list is cleared first, passing the field's own list would leave it
     * empty.
     */
    public void updateItems(List<ShowItem> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
        // This checks the argument, which after the copy has the same size as the field. An empty
        // result shows emptyView, and this method never hides it again.
        if (items.isEmpty())
            emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackRequested() {
        showServersFragment();
    }

    // Keeps the loaded items across recreation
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
