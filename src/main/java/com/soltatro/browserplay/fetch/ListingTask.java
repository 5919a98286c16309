/*
 * Fetches a listing page in the background and builds one MovieItem per li inside every
 * ul.lista-filmes, for a ContentListFragment. Each field comes from a separate list selected
 * within the same ul and is matched purely by position. Progress is shown before the fetch.
 * Afterwards a toast appears on failure, updateItems receives the list (empty if the fetch
 * failed), and progress is hidden.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

import com.soltatro.browserplay.fragments.ContentListFragment;
import com.soltatro.browserplay.model.MovieItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ListingTask extends AsyncTask<String, Void, List<MovieItem>> {

    private WeakReference<ContentListFragment> viewRef;
    /**
     * Set only when the fetch throws IOException; it triggers the error toast.
     */
    private boolean failed;

    public ListingTask (ContentListFragment fragment) {
        viewRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<MovieItem> doInBackground(String... strings) {

        // Only the first argument is used, as the page address.
        String finalUrl = strings[0];

        List<MovieItem> items = new ArrayList<>();

        try {
            Document doc = Jsoup.connect(finalUrl).get();
            Elements ulFilmes = doc.select("ul.lista-filmes");
            for (Element ul: ulFilmes){

                // The six lists are selected independently, so item i combines the ith li, img,
                // audio div, info div, year div and title link. Each list must hold at least
                // li.size() entries.
                Elements li = ul.select("li");
                Elements images = ul.select("img");
                Elements languages = ul.select("div.audioy");
                Elements years = ul.select("div.anolanc");
                Elements infos = ul.select("div.fluccs");
                Elements links = ul.select("h2.titulo-box-link > a");

                for(int i = 0; i < li.size(); i++) {

                    MovieItem item = new MovieItem();
                    // The title is read from the li's title attribute, not its text.
                    item.setTitle(li.get(i).attr("title"));
                    item.setImageUrl(images.get(i).attr("src"));
                    item.setLanguage(languages.get(i).text());
                    item.setInfo(infos.get(i).text());
                    item.setYear(years.get(i).text());
                    item.setLink(links.get(i).attr("href"));

                    items.add(item);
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
            // isAdded gates the toast because it needs the fragment's context.
            if (failed && viewRef.get().isAdded())
                Toast.makeText(viewRef.get().getContext(), "Ocorreu um erro!", Toast.LENGTH_LONG).show();
            viewRef.get().updateItems(movieItems);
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
