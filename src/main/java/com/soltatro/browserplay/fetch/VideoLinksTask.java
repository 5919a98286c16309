/*
 * Scrapes one detail page, given as the first execute argument, for its title, poster and first
 * two player buttons, then passes them to a NetcineDetailFragment. doInBackground stores the
 * results in instance fields and returns nothing; onPostExecute, which AsyncTask runs on the main
 * thread after the background work, reads those fields. The fragment is held weakly and gets the
 * details only while it is still attached.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

import com.soltatro.browserplay.fragments.NetcineDetailFragment;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoLinksTask extends AsyncTask<String, Void, Void> {

    private WeakReference<NetcineDetailFragment> fragmentRef;
    private String title;
    private String posterUrl;
    /**
     * These hold the text and onclick attribute of the first and second buttons, and stay null
     * when the page has fewer buttons or no matching player list.
     */
    private String firstServerName;
    private String secondServerName;
    private String firstServerOnClick;
    private String secondServerOnClick;
    private boolean failed;

    public VideoLinksTask(NetcineDetailFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Fazer a conexão e obter o documento HTML
            Document doc = Jsoup.connect(params[0]).get();
            Elements filmName = doc.select("h2.expandTran");
            Elements poster = doc.select("img.poster");
            Elements movieBody = doc.select("div.playerList.expandTran");
            // When several player lists match, a later list overwrites the button fields it fills,
            // and title and poster are assigned again on each pass with the same values.
            for (Element playerList : movieBody) {
                Elements serverButtons = playerList.select("div.pButton.border.hover.ic");
                // Only indices 0 and 1 are stored; any further buttons are visited and ignored.
                for (int i = 0; i < serverButtons.size(); i++) {
                    if (i == 0) {
                        firstServerName = serverButtons.get(0).text();
                        firstServerOnClick = serverButtons.get(0).attr("onclick");
                    }
                    if (i == 1) {
                        secondServerName = serverButtons.get(1).text();
                        secondServerOnClick = serverButtons.get(1).attr("onclick");
                    }
                }
                // Jsoup joins the text of all matched h2 elements with spaces, and attr on
                // Elements returns the src of the first matched img that has one.
                this.title = filmName.text();
                this.posterUrl = poster.attr("src");
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }

        // The result travels through the fields rather than through this return value.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // A detail screen closed before its page arrived gets nothing.
        if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
            fragmentRef.get().hideProgress();
            // A page that could not be loaded is reported instead of showing empty details.
            if (failed) {
                Toast.makeText(fragmentRef.get().getContext(), "Ocorreu um erro!", Toast.LENGTH_LONG).show();
                return;
            }
            fragmentRef.get().showDetails(this.title, this.posterUrl, this.firstServerName, this.secondServerName, this.firstServerOnClick, this.secondServerOnClick);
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
