/*
 * Fetches a page in the background and turns each gPoster element without the serie class into
 * ShowItem entries for a NetCineHomeFragment. Within each poster, title, image, rating,
 * description, year and link come from separate selections that are paired by index. Progress is
 * shown first. onPostExecute shows a toast on failure, passes the list to updateItems (empty if
 * the fetch failed), and hides progress.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

import com.soltatro.browserplay.fragments.NetCineHomeFragment;
import com.soltatro.browserplay.model.ShowItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SeriesTask extends AsyncTask <String, Void, List<ShowItem>>{

    private WeakReference<NetCineHomeFragment> viewRef;
    /**
     * Set only when the fetch throws IOException; it triggers the error toast.
     */
    private boolean failed;

    public SeriesTask(NetCineHomeFragment fragment) {
        viewRef = new WeakReference<>(fragment);
    }


    @Override
    protected List<ShowItem> doInBackground(String... strings) {
        // Only the first argument is used, as the page address.
        String url = strings[0];
        List<ShowItem> items = new ArrayList<>();

        try {
            Document doc = Jsoup.connect(url).get();
            // not(".serie") drops posters that also carry the serie class, so only the rest are
            // parsed.
            Elements cards = doc.getElementsByClass("gPoster").not(".serie");
            for (Element card: cards){


                Elements titles = card.select("div.infos > span");
                Elements images = card.select("img");
                // ratings and hrefs select the same anchors. The item at index i reads data-rating
                // and href from the same anchor.
                Elements ratings = card.select("a");
                Elements years = card.select("div.y");
                Elements descriptions = card.select("div.t");
                Elements hrefs = card.select("a");

                // The titles count sets how many shows are built; every other list is read at
                // that same index.
                for (int i = 0; i < titles.size(); i++) {
                    ShowItem item = new ShowItem();

                    item.setTitle(titles.get(i).text());
                    // The cover address is read from data-original, not src.
                    item.setImageUrl(images.get(i).attr("data-original"));
                    item.setRating(ratings.get(i).attr("data-rating"));
                    // The description comes from div.t and the year from div.y, both at the
                    // title's index.
                    item.setDescription(descriptions.get(i).text());
                    item.setYear(years.get(i).text());
                    item.setLink(hrefs.get(i).attr("href"));

                    items.add(item);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }

        // An empty list is returned when the fetch fails or no poster matches.
        return items;
    }

    @Override
    protected void onPostExecute(List<ShowItem> showItems) {
        super.onPostExecute(showItems);

        if (viewRef.get() != null) {
            // isAdded gates the toast because it needs the fragment's context.
            if (failed && viewRef.get().isAdded())
                Toast.makeText(viewRef.get().getContext(), "Ocorreu um erro!", Toast.LENGTH_LONG).show();
            viewRef.get().updateItems(showItems);
            viewRef.get().hideProgress();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before the background fetch begins.
        viewRef.get().showProgress();
    }
}
