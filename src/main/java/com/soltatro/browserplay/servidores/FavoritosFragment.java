/*
 * Favorites list screen: on each view creation it rebuilds its items from two JSON arrays in
 * shared preferences, shows them as wrapping cards through NetcineAdapter, and reveals an
 * empty-list text when there are none. It makes itself the activity's back listener, so back asks
 * to leave the app, and keeps the last created instance in a static field for other screens to
 * reach.
 */
package com.soltatro.browserplay.servidores;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.adapter.NetcineAdapter;
import com.soltatro.browserplay.model.ShowItem;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Favorites screen. Lists the links and titles the adapters store in the "FAVORITOS" preferences
 * and opens them through NetcineAdapter in the "favorites" section.
 */
public class FavoritosFragment extends BaseFragment implements HomeScreenActivity.BackPressListener {

    /**
     * Set in onCreateView and never cleared, so getInstance returns null until the first view is
     * created and afterwards returns the most recent fragment, even once its view is gone.
     */
    @SuppressLint("StaticFieldLeak")
    private static FavoritosFragment instance = null;

    public static FavoritosFragment getInstance() {
        return instance;
    }

    /**
     * "links" and "title" are parallel JSON string arrays, read in the same way as the adapters.
     */
    private ArrayList<ShowItem> loadFavorites() {
        ArrayList<ShowItem> items = new ArrayList<>();
        SharedPreferences sharedPreferences = getHomeActivity().getSharedPreferences("FAVORITOS",
                Context.MODE_PRIVATE);
        String gsonlinks = sharedPreferences.getString("links", null);
        String gsontitle = sharedPreferences.getString("title", null);
        if (gsonlinks != null && gsontitle != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            ArrayList<String> links = gson.fromJson(gsonlinks, type);
            ArrayList<String> title = gson.fromJson(gsontitle, type);
            // The links array sets the item count, and a shorter title array leaves the later
            // items untitled. Example: links ["a","b"] with title ["A"] gives two items, the
            // second without a title. Both keys must be stored for anything to be listed.
            for (int i = 0; i < links.size(); i++) {
                ShowItem item = new ShowItem();
                item.setLink(links.get(i));
                if (i < title.size()) item.setTitle(title.get(i));
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favoritos, container, false);
        instance = this;
        RecyclerView recyclerView = view.findViewById(R.id.recycler_favoritos);
        TextView emptyText = view.findViewById(R.id.ndFavoritos);
        ArrayList<ShowItem> items = loadFavorites();
        // Flexbox wraps the cards into rows, spaced across each row and centred vertically.
        FlexboxLayoutManager manager = new FlexboxLayoutManager(getHomeActivity());
        manager.setFlexWrap(FlexWrap.WRAP);
        manager.setJustifyContent(JustifyContent.SPACE_BETWEEN);
        manager.setAlignItems(AlignItems.CENTER);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(new NetcineAdapter(getContext(), items, "favorites"));
        // Only ever made visible here; a non-empty list leaves the text at the layout's own
        // visibility.
        if (items.isEmpty()) emptyText.setVisibility(View.VISIBLE);
        setHomeListener();
        return view;
    }

    @Override
    public void onBackRequested() {
        // Back never pops this screen; it asks to leave the app, as FavoritosTest checks through
        // the confirmation dialog.
        askToLeave();
    }

    /**
     * Screens opened in "favorites" mode hand the back press back to this list when they close.
     */
    public void setHomeListener() {
        getHomeActivity().registerBackListener(this);
    }
}
