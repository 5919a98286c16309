package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.fragments.ReleasesFragment;
import com.soltatro.browserplay.model.MovieItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a release list page for ReleasesFragment and delivers the list, then hides the progress.
 */
public class MovieArchiveTask extends AsyncTask<String, Void, List<MovieItem>> {

    private WeakReference<ReleasesFragment> fragmentRef;

    public MovieArchiveTask(ReleasesFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<MovieItem> doInBackground(String... params) {
        List<MovieItem> movieList = new ArrayList<>();

        try {
            // Fazer a conexão e obter o documento HTML
            d.a.i.i document = d.a.c_2.a(params[0]).get();

            // Selecionar os elementos
            d.a.k.c_2 filmeLista = document.i("ul.lista-filmes");

            // Processar os dados
            for (int k = 0; k < filmeLista.size(); k++) {
                // Entries are matched by index within each ul: the i-th li pairs with the i-th
                // img, audio, year, info and link. A shorter selection makes get(i) throw.
                d.a.k.c_2 elementList = filmeLista.get(k).i("li");
                d.a.k.c_2 coverElements = filmeLista.get(k).i("img");
                d.a.k.c_2 languageElements = filmeLista.get(k).i("div.audioy");
                d.a.k.c_2 yearElements = filmeLista.get(k).i("div.anolanc");
                d.a.k.c_2 infoElements = filmeLista.get(k).i("div.fluccs");
                d.a.k.c_2 linkElements = filmeLista.get(k).i("h2.titulo-box-link > a");

                for (int i = 0; i < elementList.size(); i++) {
                    MovieItem movieItem = new MovieItem();
                    movieItem.setTitle(elementList.get(i).b("title"));
                    movieItem.setImageUrl(coverElements.get(i).b("src"));
                    movieItem.setLanguage(languageElements.get(i).G());
                    movieItem.setInfo(infoElements.get(i).G());
                    movieItem.setYear(yearElements.get(i).G());
                    movieItem.setLink(linkElements.get(i).b("href"));

                    movieList.add(movieItem);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return movieList;
    }

    @Override
    protected void onPostExecute(List<MovieItem> movieList) {
        super.onPostExecute(movieList);

        if (fragmentRef.get() != null) {
            fragmentRef.get().showItems(movieList);
            fragmentRef.get().hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts.
        fragmentRef.get().showProgress();
    }
}
