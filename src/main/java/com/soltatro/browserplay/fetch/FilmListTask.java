package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.fragments.LatestFragment;
import com.soltatro.browserplay.model.MovieItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a movie list page for LatestFragment. The fragment is held weakly so a running task does
 * not keep a closed screen alive, and the callbacks are skipped once it is gone.
 */
public class FilmListTask extends AsyncTask<String, Void, List<MovieItem>> {

    private WeakReference<LatestFragment> fragmentRef;

    public FilmListTask(LatestFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<MovieItem> doInBackground(String... params) {
        List<MovieItem> movieItems = new ArrayList<>();

        try {
            // Fazer a conexão e obter o documento HTML
            d.a.i.i doc = d.a.c_2.a(params[0]).get();

            // Selecionar o conteúdo
            d.a.k.c_2 filmesNetcinePrincipal = doc.i("ul.lista-filmes");

            // Processar os dados
            for (int k = 0; k < filmesNetcinePrincipal.size(); k++) {
                // These selections are paired by index with the li list: item i takes the i-th
                // img, audio, info, year and link. If any of them is shorter, get(i) throws
                // IndexOutOfBoundsException, which the IOException catch does not handle.
                d.a.k.c_2 titles = filmesNetcinePrincipal.get(k).i("li");
                d.a.k.c_2 coverElements = filmesNetcinePrincipal.get(k).i("img");
                d.a.k.c_2 languageElements = filmesNetcinePrincipal.get(k).i("div.audioy");
                d.a.k.c_2 yearElements = filmesNetcinePrincipal.get(k).i("div.anolanc");
                d.a.k.c_2 infoElements = filmesNetcinePrincipal.get(k).i("div.fluccs");
                d.a.k.c_2 linkElements = filmesNetcinePrincipal.get(k).i("h2.titulo-box-link > a");

                for (int i = 0; i < titles.size(); i++) {
                    MovieItem movieItem = new MovieItem();
                    movieItem.setTitle(titles.get(i).b("title"));
                    movieItem.setImageUrl(coverElements.get(i).b("src"));
                    movieItem.setLanguage(languageElements.get(i).G());
                    movieItem.setInfo(infoElements.get(i).G());
                    movieItem.setYear(yearElements.get(i).G());
                    movieItem.setLink(linkElements.get(i).b("href"));

                    movieItems.add(movieItem);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return movieItems;
    }

    @Override
    protected void onPostExecute(List<MovieItem> movieItems) {
        super.onPostExecute(movieItems);

        LatestFragment fragment = fragmentRef.get();
        if (fragment != null) {
            // Items are delivered before the progress is hidden.
            fragment.showItems(movieItems);
            fragment.hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        LatestFragment fragment = fragmentRef.get();
        if (fragment != null) {
            fragment.showProgress();
        }
    }
}
