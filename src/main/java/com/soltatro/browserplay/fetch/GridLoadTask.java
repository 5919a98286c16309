package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.fragments.OverflixListFragment;
import com.soltatro.browserplay.model.MovieItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds movie cards off the UI thread for the fragment, which is held weakly so the task does not
 * keep it from being collected.
 */
public class GridLoadTask extends AsyncTask<String, Void, List<MovieItem>> {
    private WeakReference<OverflixListFragment> viewRef;

    public GridLoadTask(OverflixListFragment fragment) {
        viewRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<MovieItem> doInBackground(String... strings) {

        String url = strings[0];
        List<MovieItem> items = new ArrayList<>();

        try {
            d.a.i.i doc = d.a.c_2.a(url).get();
            d.a.k.c_2 li = doc.i("div.ipsGrid_span2.ipsSpacer_half.ipsSpacer_bottom.vbItem.ipsBox");
            // Only IOException is caught; items added before the failure are still returned, so
            // the fragment may get a partial or empty list.
            for (d.a.i.i item: li){

                ArrayList<d.a.i.i> vbImages = item.i("div.vbItemImage");
                ArrayList<d.a.i.i> title = item.i("li.ipsDataItem.ipsPad_half > span > a");
                ArrayList<d.a.i.i> warn = item.i("li.ipsDataItem.ipsPad_half").c("span[style]");

                for (int i = 0; i < vbImages.size(); i++) {
                    // year, link, quality and cover are read from inside each image block
                    d.a.i.i vbImage = vbImages.get(i);
                    ArrayList<d.a.i.i> years = vbImage.i("div.TopLeft > span");
                    ArrayList<d.a.i.i> hrefs = vbImage.i("a");
                    ArrayList<d.a.i.i> quality = vbImage.i("span.qualidade-capa");
                    ArrayList<d.a.i.i> container = vbImage.i("div.vb_image_container");

                    // Runs once per title for every image block, so 2 image blocks and 3 titles
                    // add 6 items; the j-th cover, quality, label, year and link are paired with
                    // the j-th title.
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

        return items;
    }

    @Override
    protected void onPostExecute(List<MovieItem> movieItems) {
        super.onPostExecute(movieItems);

        // If the fragment is gone by the time the result arrives, the list is dropped.
        if (viewRef.get() != null){
            viewRef.get().showItems(movieItems);
            viewRef.get().hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        if (viewRef.get() != null){
            viewRef.get().showProgress();
        }
        super.onPreExecute();
    }

}
