package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.fragments.NetCineHomeFragment;
import com.soltatro.browserplay.model.ShowItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads show cards off the UI thread and passes them to the home fragment, which is held weakly.
 */
public class SeriesTask extends AsyncTask <String, Void, List<ShowItem>>{

    private WeakReference<NetCineHomeFragment> viewRef;

    public SeriesTask(NetCineHomeFragment fragment) {
        viewRef = new WeakReference<>(fragment);
    }


    @Override
    protected List<ShowItem> doInBackground(String... strings) {
        String url = strings[0];
        List<ShowItem> items = new ArrayList<>();

        try {
            d.a.i.i doc = d.a.c_2.a(url).get();
            d.a.k.c_2 card = doc.g("gPoster").b(".serie");
            for (d.a.i.i list: card){


                ArrayList<d.a.i.i> descript = list.i("div.infos > span");
                ArrayList<d.a.i.i> images = list.i("img");
                // Same selector as hrefs, so the rating and the link come from the same element at
                // each index.
                ArrayList<d.a.i.i> nota = list.i("a");
                ArrayList<d.a.i.i> hora = list.i("div.y");
                ArrayList<d.a.i.i> audio = list.i("div.t");
                ArrayList<d.a.i.i> hrefs = list.i("a");

                // The descript count sets how many shows are built; every other list is read at
                // that same index.
                for (int i = 0; i < descript.size(); i++) {
                    ShowItem item = new ShowItem();

                    item.setTitle(descript.get(i).G());
                    item.setImage(images.get(i).b("data-original"));
                    item.setRating(nota.get(i).b("data-rating"));
                    item.setType(audio.get(i).G());
                    item.setYear(hora.get(i).G());
                    item.setLink(hrefs.get(i).b("href"));

                    items.add(item);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // After an IOException the shows read so far are returned, possibly none.
        return items;
    }

    @Override
    protected void onPostExecute(List<ShowItem> showItems) {
        super.onPostExecute(showItems);

        if (viewRef.get() != null) {
            viewRef.get().updateItems(showItems);
            viewRef.get().setupRecycler();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        viewRef.get().showProgress();
    }
}
