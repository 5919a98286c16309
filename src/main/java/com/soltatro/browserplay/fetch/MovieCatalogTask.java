package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;

import com.soltatro.browserplay.fragments.NetcineSeriesFragment;
import com.soltatro.browserplay.model.ShowItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a catalog page for NetcineSeriesFragment, holding it weakly so a closed fragment is not
 * kept alive.
 */
public class MovieCatalogTask extends AsyncTask<String, Void, List<ShowItem>> {

    private WeakReference<NetcineSeriesFragment> fragmentRef;

    public MovieCatalogTask(NetcineSeriesFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected List<ShowItem> doInBackground(String... params) {
        List<ShowItem> tvShowList = new ArrayList<>();

        try {
            // Fazer a conexão e obter o documento HTML
            d.a.i.i document = d.a.c_2.a(params[0]).get();

            // Selecionar os elementos
            d.a.k.c_2 boxTags = document.i("div.fluccs > div.boxxer");
            d.a.k.c_2 tagTags = document.i("div.fluccs > div.audioy");
            d.a.k.c_2 titleElements = document.i("div.capa > a");
            d.a.k.c_2 thumbnailElements = document.i("div.capa > img");
            d.a.k.c_2 linkElements = document.i("div.capa >  a");

            // Processar os dados
            for (int i = 0; i < titleElements.size(); i++) {
                ShowItem showItem = new ShowItem();
                showItem.setTitle(titleElements.get(i).G());
                showItem.setImageUrl(thumbnailElements.get(i).b("src"));
                // The description joins the two texts as "<audioy> | <boxxer>", for example "A"
                // and "B" give "A | B".
                showItem.setDescription(tagTags.get(i).G() + " | " + boxTags.get(i).G());
                showItem.setLink(linkElements.get(i).b("href"));

                tvShowList.add(showItem);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return tvShowList;
    }

    @Override
    protected void onPostExecute(List<ShowItem> tvShowList) {
        super.onPostExecute(tvShowList);

        if (fragmentRef.get() != null) {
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
