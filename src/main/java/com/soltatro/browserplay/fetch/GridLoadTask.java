/*
 * Downloads a grid page in the background and turns each card into MovieItem entries for an
 * OverflixListFragment. Within a card, titles and labels are taken in order by a counter shared
 * across the card's image blocks. Cover, quality, year and link come from the image block itself.
 * onPostExecute shows a toast on failure, passes the list to showItems (empty after a failed
 * fetch) and then hides progress.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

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

public class GridLoadTask extends AsyncTask<String, Void, List<MovieItem>> {
    private WeakReference<OverflixListFragment> viewRef;
    /**
     * Set only when the fetch throws IOException; it decides whether the error toast appears.
     */
    private boolean failed;

    public GridLoadTask(OverflixListFragment fragment) {
        viewRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<MovieItem> doInBackground(String... strings) {

        // Only the first argument is used, as the page address.
        String url = strings[0];
        List<MovieItem> items = new ArrayList<>();

        try {
            Document doc = Jsoup.connect(url).get();
            // A card matches only when it carries all five classes at once.
            Elements cards = doc.select("div.ipsGrid_span2.ipsSpacer_half.ipsSpacer_bottom.vbItem.ipsBox");
            for (Element card: cards){

                Elements vbImages = card.select("div.vbItemImage");
                // Titles and styled spans are collected per card in document order and both are
                // read at index k, so the nth title pairs with the nth label.
                Elements title = card.select("li.ipsDataItem.ipsPad_half > span > a");
                Elements warn = card.select("li.ipsDataItem.ipsPad_half").select("span[style]");
                // Not reset between image blocks. With two blocks of one cover each, the first
                // block takes title 0 and the second takes title 1.
                int k = 0;

                for (int i = 0; i < vbImages.size(); i++) {
                    // year, link, quality and cover are read from inside each image block
                    Element vbImage = vbImages.get(i);
                    Elements years = vbImage.select("div.TopLeft > span");
                    Elements hrefs = vbImage.select("a");
                    Elements quality = vbImage.select("span.qualidade-capa");
                    Elements container = vbImage.select("div.vb_image_container");

                    // Each cover of the block, with its quality, year and link, takes the card's
                    // next title and label; titles left without a cover add no item.
                    for (int j = 0; j < container.size() && k < title.size(); j++, k++) {
                        MovieItem movieItem = new MovieItem();
                        // The whole style attribute text is stored as the image URL, without
                        // extracting an address from it.
                        movieItem.setImageUrl(container.get(j).attr("style"));
                        movieItem.setTitle(title.get(k).text());
                        // Quality, year and link are read at j like the covers, so each block
                        // needs at least as many of them as covers.
                        movieItem.setLanguage(quality.get(j).text());
                        movieItem.setInfo(warn.get(k).text());
                        movieItem.setYear(years.get(j).text());
                        movieItem.setLink(hrefs.get(j).attr("href"));

                        items.add(movieItem);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<MovieItem> movieItems) {
        super.onPostExecute(movieItems);

        if (viewRef.get() != null){
            // isAdded gates the toast because it uses the fragment's context; the list is still
            // delivered afterwards.
            if (failed && viewRef.get().isAdded())
                Toast.makeText(viewRef.get().getContext(), "Ocorreu um erro!", Toast.LENGTH_LONG).show();
            viewRef.get().showItems(movieItems);
            viewRef.get().hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        // The reference is checked here so progress is not touched if the fragment is already
        // gone.
        if (viewRef.get() != null){
            viewRef.get().showProgress();
        }
        super.onPreExecute();
    }

}
