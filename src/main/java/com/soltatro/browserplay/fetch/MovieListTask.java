package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.fragments.MovieListFragment;
import com.soltatro.browserplay.model.MovieItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a movie list page; every list on it adds its entries to one flat result.
 */
public class MovieListTask extends AsyncTask<String, Void, List<MovieItem>> {
    private WeakReference<MovieListFragment> viewRef;

    public MovieListTask(MovieListFragment fragment){
        viewRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<MovieItem> doInBackground(String... strings) {

        List<MovieItem> items = new ArrayList<>();

        String listUrl = strings[0];

        try {
            d.a.i.i doc = d.a.c_2.a(listUrl).get();
            d.a.k.c_2 ulFilmes = doc.i("ul.lista-filmes");
            for (d.a.i.i ul: ulFilmes){

                ArrayList<d.a.i.i> li = ul.i("li");
                ArrayList<d.a.i.i> image = ul.i("img");
                ArrayList<d.a.i.i> audiotop = ul.i("div.audioy");
                ArrayList<d.a.i.i> anolanc = ul.i("div.anolanc");
                ArrayList<d.a.i.i> flu = ul.i("div.fluccs");
                ArrayList<d.a.i.i> titulo = ul.i("h2.titulo-box-link > a");

                // The li count sets how many items are built; image, quality, label, year and link
                // are taken at the same position, so each list must line up entry for entry with
                // li.
                for(int i = 0; i < li.size(); i++) {

                    MovieItem item = new MovieItem();
                    item.setTitle(li.get(i).b("title"));
                    item.setImage(image.get(i).b("src"));
                    item.setQuality(audiotop.get(i).G());
                    item.setLabel(flu.get(i).G());
                    item.setYear(anolanc.get(i).G());
                    item.setLink(titulo.get(i).b("href"));

                    items.add(item);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After an IOException the items added before it are returned, possibly none.
        return items;
    }

    @Override
    protected void onPostExecute(List<MovieItem> movieItems) {
        super.onPostExecute(movieItems);

        if (viewRef.get() != null){
            viewRef.get().updateItems(movieItems);
            viewRef.get().hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        viewRef.get().showProgress();
    }
}
