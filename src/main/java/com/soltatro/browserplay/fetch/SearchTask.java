/*
 * Runs a site search in the background and turns the result cards into MovieItem entries for an
 * OverflixListFragment. The query goes to a fixed search endpoint, and the results are parsed card
 * by card. Titles and labels are taken in order by a per-card counter, while cover, quality, year
 * and link come from each image block. onPostExecute shows a toast on failure, passes the list to
 * showItems (empty after a failed request) and hides progress.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

import com.soltatro.browserplay.fragments.OverflixListFragment;
import com.soltatro.browserplay.model.MovieItem;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchTask extends AsyncTask<String, Void, List<MovieItem>> {
    private WeakReference<OverflixListFragment> viewRef;
    /**
     * Set only when the request throws IOException; it triggers the error toast.
     */
    private boolean failed;

    public SearchTask(OverflixListFragment fragment) {
        viewRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<MovieItem> doInBackground(String... strings) {

        // The first argument is the raw search text, not an address.
        String query = strings[0];
        List<MovieItem> items = new ArrayList<>();

        try {
            Connection connection = Jsoup.connect("https://overflix.net/findContent/");
            // With a GET request, Jsoup appends term to the URL as an encoded query parameter.
            connection.data("term", query);
            Document doc = connection.get();

            // A card matches only when it carries all five classes at once.
            Elements cards = doc.select("div.ipsGrid_span2.ipsSpacer_half.ipsSpacer_bottom.vbItem.ipsBox");
            for (Element card: cards){

                Elements vbImages = card.select("div.vbItemImage");
                // Titles and styled spans are gathered per card in document order and both are
                // read at index k, so the nth title pairs with the nth label.
                Elements title = card.select("li.ipsDataItem.ipsPad_half > span > a");
                Elements warn = card.select("li.ipsDataItem.ipsPad_half").select("span[style]");
                // k is not reset between image blocks. With two blocks of one cover each, they
                // take titles 0 and 1.
                int k = 0;

                // Each cover of an image block, with its year, link and quality, takes the card's
                // next title and label; titles left without a cover add no item.
                for (int i = 0; i < vbImages.size(); i++) {
                        // year, link, quality and cover are read from inside each image block
                        Element vbImage = vbImages.get(i);
                        Elements years = vbImage.select("div.TopLeft > span");
                        Elements hrefs = vbImage.select("a");
                        Elements quality = vbImage.select("span.qualidade-capa");
                        Elements container = vbImage.select("div.vb_image_container");

                        // The loop ends when the block's covers run out or the card's titles do,
                        // whichever comes first.
                        for (int j = 0; j < container.size() && k < title.size(); j++, k++) {
                            MovieItem movieItem = new MovieItem();
                            // The raw style attribute is stored as the image URL.
                            movieItem.setImageUrl(container.get(j).attr("style"));
                            movieItem.setTitle(title.get(k).text());
                            // Quality, year and link are read at j, so each block needs at least
                            // as many of them as covers.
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

        // An empty list is returned when the request fails or no card matches.
        return items;

    }


    @Override
    protected void onPostExecute(List<MovieItem> movieItems) {
        super.onPostExecute(movieItems);

        if (viewRef.get() != null){
            // isAdded gates the toast because it needs the fragment's context.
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
