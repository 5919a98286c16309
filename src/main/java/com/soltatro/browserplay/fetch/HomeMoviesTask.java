package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.model.ShowItem;
import com.soltatro.browserplay.servidores.NetcineHomeFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the home page movie items for NetcineHomeFragment, held weakly so a closed fragment is
 * not kept alive.
 */
public class HomeMoviesTask extends AsyncTask<String, Void, List<ShowItem>> {

    private WeakReference<NetcineHomeFragment> fragmentRef;

    public HomeMoviesTask(NetcineHomeFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<ShowItem> doInBackground(String... params) {
        List<ShowItem> showItemList = new ArrayList<>();

        try {
            // Only params[0] is used. An IOException is logged and an empty list is returned.
            d.a.i.i doc = d.a.c_2.a(params[0]).get();
            d.a.k.c_2 filmesNaHome = doc.i("#homeItemsListMovies");

            for (d.a.i.i iElement : filmesNaHome) {
                d.a.k.c_2 allTitles = iElement.i("div.infos > span");
                d.a.k.c_2 wImages = iElement.i("img");
                // The same "a" selection supplies both rating (data-rating) and link (href). Every
                // list is read at the title's index i, so each must be at least as long as
                // allTitles.
                d.a.k.c_2 ratingNetcineHome = iElement.i("a");
                d.a.k.c_2 allYear = iElement.i("div.y");
                d.a.k.c_2 sinopseSmall = iElement.i("div.t");
                d.a.k.c_2 hrefList = iElement.i("a");

                for (int i = 0; i < allTitles.size(); i++) {
                    ShowItem showItem = new ShowItem();
                    showItem.setTitle(allTitles.get(i).G());
                    // The image URL is read from "data-original", not "src".
                    showItem.setImageUrl(wImages.get(i).b("data-original"));
                    showItem.setRating(ratingNetcineHome.get(i).b("data-rating"));
                    showItem.setDescription(sinopseSmall.get(i).G());
                    showItem.setYear(allYear.get(i).G());
                    showItem.setLink(hrefList.get(i).b("href"));

                    showItemList.add(showItem);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return showItemList;
    }

    @Override
    protected void onPostExecute(List<ShowItem> showItemList) {
        super.onPostExecute(showItemList);

        if (fragmentRef.get() != null) {
            // Movies are delivered before the progress is hidden.
            fragmentRef.get().updateMovies(showItemList);
            fragmentRef.get().hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        fragmentRef.get().showProgress();
    }
}
