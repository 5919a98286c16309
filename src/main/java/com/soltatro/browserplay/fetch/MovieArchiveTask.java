/*
 * Fetches the page given as the first execute argument, parses every ul.lista-filmes list with
 * Jsoup into MovieItem entries off the main thread, and gives them to a ReleasesFragment.
 * onPreExecute shows the fragment's progress, and onPostExecute passes the list to showItems,
 * hides the progress and shows a toast on failure. The fragment is held through a weak reference.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

import com.soltatro.browserplay.fragments.ReleasesFragment;
import com.soltatro.browserplay.model.MovieItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MovieArchiveTask extends AsyncTask<String, Void, List<MovieItem>> {

    private WeakReference<ReleasesFragment> fragmentRef;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
     * after the background work completes.
     */
    private boolean failed;

    public MovieArchiveTask(ReleasesFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<MovieItem> doInBackground(String... params) {
        // Stays empty when the download throws, since no item is added before Document is
        // obtained.
        List<MovieItem> movieList = new ArrayList<>();

        try {
            // Fazer a conexão e obter o documento HTML
            Document document = Jsoup.connect(params[0]).get();

            // Selecionar os elementos
            Elements filmeLista = document.select("ul.lista-filmes");

            // Processar os dados
            for (int k = 0; k < filmeLista.size(); k++) {
                // Selections within one list are paired by index: li number i supplies the title
                // attribute, and entry i of each of the other five selections supplies image,
                // language, info, year and link, so each needs at least as many entries as there
                // are li elements.
                Elements elementList = filmeLista.get(k).select("li");
                Elements coverElements = filmeLista.get(k).select("img");
                Elements languageElements = filmeLista.get(k).select("div.audioy");
                Elements yearElements = filmeLista.get(k).select("div.anolanc");
                Elements infoElements = filmeLista.get(k).select("div.fluccs");
                Elements linkElements = filmeLista.get(k).select("h2.titulo-box-link > a");

                for (int i = 0; i < elementList.size(); i++) {
                    MovieItem movieItem = new MovieItem();
                    movieItem.setTitle(elementList.get(i).attr("title"));
                    movieItem.setImageUrl(coverElements.get(i).attr("src"));
                    movieItem.setLanguage(languageElements.get(i).text());
                    movieItem.setInfo(infoElements.get(i).text());
                    movieItem.setYear(yearElements.get(i).text());
                    movieItem.setLink(linkElements.get(i).attr("href"));

                    movieList.add(movieItem);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }

        return movieList;
    }

    @Override
    protected void onPostExecute(List<MovieItem> movieList) {
        super.onPostExecute(movieList);

        if (fragmentRef.get() != null) {
            // Only the toast requires isAdded; the list is delivered and the progress hidden
            // whenever the fragment object still exists.
            if (failed && fragmentRef.get().isAdded())
                Toast.makeText(fragmentRef.get().getContext(), "Ocorreu um erro!", Toast.LENGTH_LONG).show();
            fragmentRef.get().showItems(movieList);
            fragmentRef.get().hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // No null check on the reference here, so the task has to be started while the fragment is
        // still referenced.
        fragmentRef.get().showProgress();
    }
}
