/*
 * Fetches a show page in the background and builds ShowItem entries from its movie header for a
 * NetCineSeriesFragment. Header titles, images and type lines are paired by position with the
 * page's grid links. Progress is shown before the fetch. Afterwards a toast appears on failure,
 * updateItems receives the list (empty if the fetch failed), and progress is hidden.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

import com.soltatro.browserplay.fragments.NetCineSeriesFragment;
import com.soltatro.browserplay.model.ShowItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MovieInfoTask extends AsyncTask<String, Void, List<ShowItem>>{
    private WeakReference<NetCineSeriesFragment> viewRef;
    /**
     * Set only when the fetch throws IOException; it triggers the error toast.
     */
    private boolean failed;

    public MovieInfoTask(NetCineSeriesFragment fragment){
        viewRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<ShowItem> doInBackground(String... strings) {
        List<ShowItem> items = new ArrayList<>();
        String url = strings[0];

        try {
            Document doc = Jsoup.connect(url).get();

            Elements headerTitle = doc.select("div.info_section > div.movie_header > h1");
            Elements headerImg = doc.select("div.info_section > div.movie_header > img");
            Elements headerType = doc.select("div.info_section > div.movie_header > p.type");
            // Only anchors that are direct children of div.tv-grid are selected; they pair with
            // header entries by index.
            Elements hrefs = doc.select("div.tv-grid >  a");


            // One item per header h1. With one h1, only the first image, type line and grid anchor
            // are used, and further anchors yield no item.
            for (int i = 0; i <headerTitle.size(); i++){
                ShowItem item = new ShowItem();

                item.setTitle(headerTitle.get(i).text());
                item.setImageUrl(headerImg.get(i).attr("src"));
                // The type paragraph's text is stored as the description.
                item.setDescription(headerType.get(i).text());
                item.setLink(hrefs.get(i).attr("href"));

                items.add(item);
            }

        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<ShowItem> showItems) {
        super.onPostExecute(showItems);

        if (viewRef.get() != null){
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
