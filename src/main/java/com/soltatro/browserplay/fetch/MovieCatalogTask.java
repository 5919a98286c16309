/*
 * Loads the page given as the first execute argument and turns its poster grid into ShowItem
 * entries for a NetcineSeriesFragment. Unlike the list-based tasks, it selects across the whole
 * document instead of per section, and pairs five flat selections by index. Progress is shown in
 * onPreExecute and hidden after showItems in onPostExecute, each only while the weakly held
 * fragment still exists.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

import com.soltatro.browserplay.fragments.NetcineSeriesFragment;
import com.soltatro.browserplay.model.ShowItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MovieCatalogTask extends AsyncTask<String, Void, List<ShowItem>> {

    private WeakReference<NetcineSeriesFragment> fragmentRef;
    private boolean failed;

    public MovieCatalogTask(NetcineSeriesFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<ShowItem> doInBackground(String... params) {
        List<ShowItem> tvShowList = new ArrayList<>();

        try {
            // Fazer a conexão e obter o documento HTML
            Document document = Jsoup.connect(params[0]).get();

            // Selecionar os elementos
            Elements boxTags = document.select("div.fluccs > div.boxxer");
            Elements tagTags = document.select("div.fluccs > div.audioy");
            Elements titleElements = document.select("div.capa > a");
            Elements thumbnailElements = document.select("div.capa > img");
            // The doubled space does not change the selector, so this matches the same anchors as
            // titleElements, and the title text and href of item i come from one anchor.
            Elements linkElements = document.select("div.capa >  a");

            // Processar os dados
            for (int i = 0; i < titleElements.size(); i++) {
                ShowItem showItem = new ShowItem();
                showItem.setTitle(titleElements.get(i).text());
                showItem.setImageUrl(thumbnailElements.get(i).attr("src"));
                // For example, an audioy text A and a boxxer text B give "A | B"; year and rating
                // are left unset on these items.
                showItem.setDescription(tagTags.get(i).text() + " | " + boxTags.get(i).text());
                showItem.setLink(linkElements.get(i).attr("href"));

                tvShowList.add(showItem);
            }

        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }

        // Empty after a failure, because only the download throws IOException.
        return tvShowList;
    }

    @Override
    protected void onPostExecute(List<ShowItem> tvShowList) {
        super.onPostExecute(tvShowList);

        if (fragmentRef.get() != null) {
            // The toast needs an attached fragment, while showItems and hideProgress run whenever
            // the fragment still exists.
            if (failed && fragmentRef.get().isAdded())
                Toast.makeText(fragmentRef.get().getContext(), "Ocorreu um erro!", Toast.LENGTH_LONG).show();
            fragmentRef.get().showItems(tvShowList);
            fragmentRef.get().hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (fragmentRef.get() != null) {
            fragmentRef.get().showProgress();
        }
    }
}
