/*
 * Downloads the page given as the first execute argument and turns every ul.lista-filmes list in
 * it into MovieItem objects with Jsoup, then hands the list to a LatestFragment. onPreExecute
 * shows the fragment's progress indicator, doInBackground does the network request and parsing off
 * the main thread, and onPostExecute delivers the items, hides the progress and shows a toast if
 * the download failed. The fragment is held through a weak reference, and each callback skips it
 * once it has been collected.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

import com.soltatro.browserplay.fragments.LatestFragment;
import com.soltatro.browserplay.model.MovieItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FilmListTask extends AsyncTask<String, Void, List<MovieItem>> {

    private WeakReference<LatestFragment> fragmentRef;
    /**
     * Set on the background thread when the page cannot be read and checked in onPostExecute,
     * which AsyncTask runs on the main thread after doInBackground has finished.
     */
    private boolean failed;

    public FilmListTask(LatestFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<MovieItem> doInBackground(String... params) {
        // Returned even after a failure; only the download throws IOException, before any item is
        // added, so a failed fetch yields an empty list.
        List<MovieItem> movieItems = new ArrayList<>();

        try {
            // Fazer a conexão e obter o documento HTML
            Document doc = Jsoup.connect(params[0]).get();

            // Selecionar o conteúdo
            Elements filmesNetcinePrincipal = doc.select("ul.lista-filmes");

            // Processar os dados
            for (int k = 0; k < filmesNetcinePrincipal.size(); k++) {
                // The six selections within one list are paired by position: the i-th li gives the
                // title, and the i-th img, div.audioy, div.anolanc, div.fluccs and
                // h2.titulo-box-link anchor give the other fields, so each selection needs at
                // least as many entries as there are li elements.
                Elements titles = filmesNetcinePrincipal.get(k).select("li");
                Elements coverElements = filmesNetcinePrincipal.get(k).select("img");
                Elements languageElements = filmesNetcinePrincipal.get(k).select("div.audioy");
                Elements yearElements = filmesNetcinePrincipal.get(k).select("div.anolanc");
                Elements infoElements = filmesNetcinePrincipal.get(k).select("div.fluccs");
                Elements linkElements = filmesNetcinePrincipal.get(k).select("h2.titulo-box-link > a");

                for (int i = 0; i < titles.size(); i++) {
                    MovieItem movieItem = new MovieItem();
                    movieItem.setTitle(titles.get(i).attr("title"));
                    movieItem.setImageUrl(coverElements.get(i).attr("src"));
                    movieItem.setLanguage(languageElements.get(i).text());
                    movieItem.setInfo(infoElements.get(i).text());
                    movieItem.setYear(yearElements.get(i).text());
                    movieItem.setLink(linkElements.get(i).attr("href"));

                    movieItems.add(movieItem);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }

        return movieItems;
    }

    @Override
    protected void onPostExecute(List<MovieItem> movieItems) {
        super.onPostExecute(movieItems);

        LatestFragment fragment = fragmentRef.get();
        if (fragment != null) {
            // The toast needs an attached fragment for its context, but showItems and hideProgress
            // run whenever the fragment still exists, so a failed fetch still ends the progress
            // display and shows an empty list.
            if (failed && fragment.isAdded())
                Toast.makeText(fragment.getContext(), "Ocorreu um erro!", Toast.LENGTH_LONG).show();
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
