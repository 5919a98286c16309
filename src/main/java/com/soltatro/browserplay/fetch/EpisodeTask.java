package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.fragments.SeriesFragment;
import com.soltatro.browserplay.model.EpisodeItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Either fills a list of episode names or, for a single film, passes its play link to the fragment
 * instead.
 */
public class EpisodeTask extends AsyncTask<String, Void, List<EpisodeItem>> {

    private WeakReference<SeriesFragment> viewRef;

    public EpisodeTask(SeriesFragment fragment) {
        viewRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<EpisodeItem> doInBackground(String... strings) {
        String url = strings[0];
        List<EpisodeItem> items = new ArrayList<>();

        try {
            d.a.i.i doc = d.a.c_2.a(url).get();

            d.a.k.c_2 epSize = doc.i("span.ng-binding");
            d.a.k.c_2 episode = doc.i("#episodes-tab-content");
            d.a.k.c_2 link = doc.i("a.playLink");

            // a "boxp" play link means a single film instead of an episode list
            if (!link.a("onclick").contains("boxp")) {

                // Starts at 1, so the first match is skipped: 5 matches give 4 entries, each given
                // the same episodes value.
                for (int i = 1; i < epSize.size(); i++) {

                    EpisodeItem item = new EpisodeItem();

                    item.setName(epSize.get(i).G());
                    item.setEpisodes(episode.e());

                    items.add(item);
                }
            } else {

                // No items are added in this branch, so onPostExecute still delivers an empty
                // list.
                String linkfilm = link.a("onclick");
                if (viewRef.get() != null) {
                    viewRef.get().openFilmPlayer(linkfilm);
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<EpisodeItem> episodeItems) {
        super.onPostExecute(episodeItems);

        if (viewRef.get() != null) {
            viewRef.get().onEpisodesLoaded(episodeItems);
            viewRef.get().loadSeries();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (viewRef.get() != null) viewRef.get().setupRecycler();
    }
}
