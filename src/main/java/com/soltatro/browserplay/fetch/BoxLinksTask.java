/*
 * Fetches a page in the background with Jsoup and reads a header text and up to two links, each
 * with its text, from the left and right boxes for a PlayerSelectFragment. onPreExecute shows
 * progress first. doInBackground then fills the ten string fields. onPostExecute, back on the main
 * thread, hides progress, shows a toast if the fetch failed, and hands all ten values to
 * showPlayers. The fields are written only by the background step and read only after it, and any
 * value the page lacks stays null.
 */
package com.soltatro.browserplay.fetch;

import android.os.AsyncTask;
import android.widget.Toast;

import com.soltatro.browserplay.fragments.PlayerSelectFragment;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class BoxLinksTask extends AsyncTask<String, Void, Void> {

    /**
     * Held weakly so a running task does not keep the fragment alive; get() returns null once the
     * fragment has been collected.
     */
    private WeakReference<PlayerSelectFragment> viewRef;
    /**
     * Set only when the fetch throws IOException; all ten fields are then still null but are
     * passed to showPlayers anyway.
     */
    private boolean failed;
    private String leftHeader;
    private String leftTitle1;
    private String leftTitle2;
    private String rightHeader;
    private String rightTitle1;
    private String rightTitle2;

    private String leftHref1;
    private String leftHref2;
    private String rightHref1;
    private String rightHref2;

    public BoxLinksTask(PlayerSelectFragment fragment){
        viewRef = new WeakReference<>(fragment);
    }

    @Override
    protected Void doInBackground(String... strings) {

        // Only the first argument is used, as the page address.
        String url = strings[0];

        try {

            Document doc = Jsoup.connect(url).get();
            // Both selections cover the whole document, so several matching divs merge into one
            // list per side.
            Elements boxFlexLeft = doc.select("div.box-flex-left");
            Elements boxFlexRight = doc.select("div.box-flex-right");

            if (boxFlexLeft != null) {
                // The header becomes the joined text of every div.aud_bx in the left boxes, and
                // the links are all their anchors in document order.
                Elements itemLeft = boxFlexLeft.select("div.aud_bx");
                Elements linksLeft = boxFlexLeft.select("a");

                // Only indexes 0 and 1 are kept. With three anchors the third is ignored; with
                // one, leftTitle2 and leftHref2 stay null. With none, the header also stays null,
                // since it is set inside the loop.
                for (int i = 0; i < linksLeft.size(); i++) {
                    leftHeader = itemLeft.text();
                    if (i == 0){
                        leftTitle1 = linksLeft.get(0).text();
                        leftHref1 = linksLeft.get(0).attr("href");
                    }
                    if (i == 1){
                        leftTitle2 = linksLeft.get(1).text();
                        leftHref2 = linksLeft.get(1).attr("href");
                    }
                }
            }

            // Same extraction as the left side, writing the right-side fields.
            if (boxFlexRight != null) {
                Elements itemRight = boxFlexRight.select("div.aud_bx");
                Elements linksRight = boxFlexRight.select("a");

                for (int i = 0; i < linksRight.size(); i++) {
                    rightHeader = itemRight.text();
                    if (i == 0){
                        rightTitle1 = linksRight.get(0).text();
                        rightHref1 = linksRight.get(0).attr("href");
                    }
                    if (i == 1){
                        rightTitle2 = linksRight.get(1).text();
                        rightHref2 = linksRight.get(1).attr("href");
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // hideProgress runs before the failure check, so the indicator is cleared on both
        // outcomes.
        if (viewRef.get() != null){
            viewRef.get().hideProgress();
            // isAdded gates the toast because it needs the fragment's context; showPlayers still
            // runs after a failure, with nulls.
            if (failed && viewRef.get().isAdded())
                Toast.makeText(viewRef.get().getContext(), "Ocorreu um erro!", Toast.LENGTH_LONG).show();
            viewRef.get().showPlayers(leftHeader, leftTitle1, leftTitle2,
                    leftHref1, leftHref2,
                    rightHeader, rightTitle1, rightTitle2,
                    rightHref1, rightHref2);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, so progress is visible before the fetch
        // starts.
        viewRef.get().showProgress();
    }

}
