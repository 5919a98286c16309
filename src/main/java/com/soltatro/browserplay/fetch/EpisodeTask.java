/*
 * Loads a series page in the background and builds EpisodeItem entries for a SeriesFragment. When
 * the page's play link marks a film, it asks the fragment to open the film player instead.
 * showLoading runs first and doInBackground builds the list. onPostExecute then delivers the list
 * and hides loading. On a film page or a failed fetch the delivered list is empty.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.fragments.SeriesFragment;
import com.soltatro.browserplay.model.EpisodeItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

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
            Document doc = Jsoup.connect(url).get();

            Elements episodeNames = doc.select("span.ng-binding");
            Elements episode = doc.select("#episodes-tab-content");
            // Elements.attr returns the value from the first matched element that has the
            // attribute, so only that play link decides between film and episode list.
            Elements link = doc.select("a.playLink");

            // a "boxp" play link means a single film instead of an episode list
            if (!link.attr("onclick").contains("boxp")) {

                // Starts at 1, so the first span.ng-binding is not taken as an episode; with three
                // spans, two items are built.
                for (int i = 1; i < episodeNames.size(); i++) {

                    EpisodeItem item = new EpisodeItem();

                    item.setTitle(episodeNames.get(i).text());
                    // Every item gets the same value: the inner HTML of the whole episodes tab
                    // content, not a per-episode address.
                    item.setLink(episode.html());

                    items.add(item);
                }
            } else {

                // The raw onclick text is passed on unparsed.
                String linkfilm = link.attr("onclick");
                if (viewRef.get() != null) {
                    viewRef.get().openFilmPlayer(linkfilm);
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failed fetch is only printed, so the fragment receives an empty list and no toast is
        // shown.
        return items;
    }

    @Override
    protected void onPostExecute(List<EpisodeItem> episodeItems) {
        super.onPostExecute(episodeItems);

        if (viewRef.get() != null) {
            // Items are delivered before the loading indicator is hidden.
            viewRef.get().onEpisodesLoaded(episodeItems);
            viewRef.get().hideLoading();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (viewRef.get() != null) viewRef.get().showLoading();
    }
}
