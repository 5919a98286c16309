package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.fragments.OverflixListFragment;
import com.soltatro.browserplay.model.MovieItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Same card layout as GridLoadTask, but the argument is a search term rather than a page address.
 */
public class SearchTask extends AsyncTask<String, Void, List<MovieItem>> {
    private WeakReference<OverflixListFragment> viewRef;

    public SearchTask(OverflixListFragment fragment) {
        viewRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<MovieItem> doInBackground(String... strings) {

        String query = strings[0];
        List<MovieItem> items = new ArrayList<>();

        try {
            d.a.a_2 url = d.a.c_2.a("https://overflix.net/findContent/");
            url.a("term", query);
            d.a.i.i doc = url.a();

            d.a.k.c_2 li = doc.i("div.ipsGrid_span2.ipsSpacer_half.ipsSpacer_bottom.vbItem.ipsBox");
            for (d.a.i.i item: li){

                ArrayList<d.a.i.i> vbImages = item.i("div.vbItemImage");
                ArrayList<d.a.i.i> title = item.i("li.ipsDataItem.ipsPad_half > span > a");
                ArrayList<d.a.i.i> warn = item.i("li.ipsDataItem.ipsPad_half").c("span[style]");

                // Each image block yields one item per title: 2 blocks and 3 titles give 6 items,
                // with the j-th year, link, quality and cover paired to the j-th title and label.
                for (int i = 0; i < vbImages.size(); i++) {
                        // year, link, quality and cover are read from inside each image block
                        d.a.i.i vbImage = vbImages.get(i);
                        ArrayList<d.a.i.i> years = vbImage.i("div.TopLeft > span");
                        ArrayList<d.a.i.i> hrefs = vbImage.i("a");
                        ArrayList<d.a.i.i> quality = vbImage.i("span.qualidade-capa");
                        ArrayList<d.a.i.i> container = vbImage.i("div.vb_image_container");

                        for (int j = 0; j < title.size(); j++) {
                            MovieItem movieItem = new MovieItem();
                            movieItem.setImage(container.get(j).b("style"));
                            movieItem.setTitle(title.get(j).G());
                            movieItem.setQuality(quality.get(j).G());
                            movieItem.setLabel(warn.get(j).G());
                            movieItem.setYear(years.get(j).G());
                            movieItem.setLink(hrefs.get(j).b("href"));

                            items.add(movieItem);
                        }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only IOException is caught; the items added before it are still returned and shown.
        return items;

    }


    @Override
    protected void onPostExecute(List<MovieItem> movieItems) {
        super.onPostExecute(movieItems);

        if (viewRef.get() != null){
            viewRef.get().showItems(movieItems);
            viewRef.get().hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        // Progress is shown only while the fragment is still reachable.
        if (viewRef.get() != null){
            viewRef.get().showProgress();
        }
        super.onPreExecute();
    }

}
