/*
 * Downloads the page given as the first execute argument, reads each #homeItemsListMovies section
 * with Jsoup into ShowItem entries on a background thread, and passes them to a
 * NetcineHomeFragment. onPreExecute starts the fragment's progress display, and onPostExecute
 * calls updateMovies, hides the progress and shows a toast when the download failed. The fragment
 * is held weakly.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

import com.soltatro.browserplay.model.ShowItem;
import com.soltatro.browserplay.servidores.NetcineHomeFragment;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomeMoviesTask extends AsyncTask<String, Void, List<ShowItem>> {

    private WeakReference<NetcineHomeFragment> fragmentRef;
    private boolean failed;

    public HomeMoviesTask(NetcineHomeFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<ShowItem> doInBackground(String... params) {
        List<ShowItem> showItemList = new ArrayList<>();

        try {
            Document doc = Jsoup.connect(params[0]).get();
            Elements filmesNaHome = doc.select("#homeItemsListMovies");

            // Inside one section, fields are matched by index: the i-th title span goes with the
            // i-th img, a, div.y and div.t, and the loop is bounded by the number of title spans.
            for (Element section : filmesNaHome) {
                Elements allTitles = section.select("div.infos > span");
                Elements images = section.select("img");
                // Rating and link use the same a selection, so item i takes both data-rating and
                // href from one anchor.
                Elements ratingNetcineHome = section.select("a");
                Elements allYear = section.select("div.y");
                Elements sinopseSmall = section.select("div.t");
                Elements hrefList = section.select("a");

                for (int i = 0; i < allTitles.size(); i++) {
                    ShowItem showItem = new ShowItem();
                    showItem.setTitle(allTitles.get(i).text());
                    // The cover address comes from data-original, not src.
                    showItem.setImageUrl(images.get(i).attr("data-original"));
                    showItem.setRating(ratingNetcineHome.get(i).attr("data-rating"));
                    showItem.setDescription(sinopseSmall.get(i).text());
                    showItem.setYear(allYear.get(i).text());
                    showItem.setLink(hrefList.get(i).attr("href"));

                    showItemList.add(showItem);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // IOException can only come from the download, before any item is added, so the list
            // handed on after a failure is empty.
            failed = true;
        }

        return showItemList;
    }

    @Override
    protected void onPostExecute(List<ShowItem> showItemList) {
        super.onPostExecute(showItemList);

        if (fragmentRef.get() != null) {
            if (failed && fragmentRef.get().isAdded())
                Toast.makeText(fragmentRef.get().getContext(), "Ocorreu um erro!", Toast.LENGTH_LONG).show();
            fragmentRef.get().updateMovies(showItemList);
            fragmentRef.get().hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The reference is read without a null check here, so the task must be executed while the
        // fragment is still alive.
        fragmentRef.get().showProgress();
    }
}
