package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.fragments.OverflixListFragment;
import com.soltatro.browserplay.model.MovieItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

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
            Document doc = Jsoup.connect(url).get();
            Elements li = doc.select("div.ipsGrid_span2.ipsSpacer_half.ipsSpacer_bottom.vbItem.ipsBox");
            // Only IOException is caught; items added before the failure are still returned, so
            // the fragment may get a partial or empty list.
            for (Element item: li){

                ArrayList<Element> vbImages = item.select("div.vbItemImage");
                ArrayList<Element> title = item.select("li.ipsDataItem.ipsPad_half > span > a");
                ArrayList<Element> warn = item.select("li.ipsDataItem.ipsPad_half").select("span[style]");

                for (int i = 0; i < vbImages.size(); i++) {
                    // year, link, quality and cover are read from inside each image block
                    Element vbImage = vbImages.get(i);
                    ArrayList<Element> years = vbImage.select("div.TopLeft > span");
                    ArrayList<Element> hrefs = vbImage.select("a");
                    ArrayList<Element> quality = vbImage.select("span.qualidade-capa");
                    ArrayList<Element> container = vbImage.select("div.vb_image_container");

                    // Runs once per title for every image block, so 2 image blocks and 3 titles
                    // add 6 items; the j-th cover, quality, label, year and link are paired with
                    // the j-th title.
                    for (int j = 0; j < title.size(); j++) {
                        MovieItem movieItem = new MovieItem();
                        movieItem.setImageUrl(container.get(j).attr("style"));
                        movieItem.setTitle(title.get(j).text());
                        movieItem.setLanguage(quality.get(j).text());
                        movieItem.setInfo(warn.get(j).text());
                        movieItem.setYear(years.get(j).text());
                        movieItem.setLink(hrefs.get(j).attr("href"));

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
