/*
 * Robolectric tests for the video finder pages and the players they lead to. The link and episode
 * pages load their player address in a WebView; a large video found among its resources shows a
 * button whose press lists player options and whose long press plays at once. The MM Filmes and
 * overflix cards start PlayerActivity with the card's page. Helpers shared with FinderTest build
 * the home, serve videos of a given size and pass resource addresses to a WebView.
 */
package com.soltatro.browserplay;

import static com.soltatro.browserplay.FinderTest.drawer;
import static com.soltatro.browserplay.FinderTest.home;
import static com.soltatro.browserplay.FinderTest.idle;
import static com.soltatro.browserplay.FinderTest.item;
import static com.soltatro.browserplay.FinderTest.loadResources;
import static com.soltatro.browserplay.FinderTest.nextActivity;
import static com.soltatro.browserplay.FinderTest.serveVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.soltatro.browserplay.finder.EpisodeFragment;
import com.soltatro.browserplay.finder.GetLinkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The video found by the link and episode pages, and the cards that open PlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class FinderPlayerTest {

    /** Adds a page as the screens of Play Filmes do; "1" sends it back to that server's home. */
    static Fragment open(HomeScreenActivity activity, Fragment page, String tag, String... args) {
        Bundle bundle = new Bundle();
        // Arguments come as key, value pairs; an odd count throws when the missing value is read.
        for (int i = 0; i < args.length; i += 2) {
            bundle.putString(args[i], args[i + 1]);
        }
        page.setArguments(bundle);
        // Added over home_content under the tag, so later asserts can find or miss it by that tag.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.home_content, page, tag).commit();
        idle();
        return page;
    }

    static String title(FragmentManager fragments) {
        Fragment options = fragments.findFragmentByTag("players");
        // Reads the options page's title; throws if no "players" fragment is showing.
        return ((TextView) options.getView().findViewById(R.id.textvvvv)).getText().toString();
    }

    @Test
    public void linkPageOffersALargeVideoThroughItsButtonAndLongPressPlaysIt() {
        // The page is added while the netcine server is the open screen.
        HomeScreenActivity activity = home();
        drawer(activity, R.id.menu_netcine);
        Fragment page = open(activity, new GetLinkFragment(), "getlink",
                "key_link", "https://player.example/embed?id=7", "key_name", "Filme X", "open", "1");
        WebView webView = page.getView().findViewById(R.id.webView);
        assertEquals("https://player.example/embed?id=7", shadowOf(webView).getLastLoadedUrl());
        // File access, file URL access and universal access from file URLs must all be off on the
        // link page.
        assertFalse(webView.getSettings().getAllowFileAccess() || webView.getSettings().getAllowFileAccessFromFileURLs()
                || webView.getSettings().getAllowUniversalAccessFromFileURLs());
        FloatingActionButton button = page.getView().findViewById(R.id.fabBrowser);

        // 10,000,000 bytes leaves the button hidden while 60,000,000 shows it, so the size that
        // shows it lies between the two.
        serveVideo("https://cdn.example/g/small.mp4", 10_000_000L);
        loadResources(webView, "https://cdn.example/g/small.mp4");
        assertNotEquals(View.VISIBLE, button.getVisibility());

        serveVideo("https://cdn.example/g/video.mp4", 60_000_000L);
        loadResources(webView, "https://cdn.example/g/video.mp4");
        assertEquals(View.VISIBLE, button.getVisibility());

        FragmentManager fragments = activity.getSupportFragmentManager();
        button.performClick();
        idle();
        // The title is the name plus the size in decimal megabytes: 60,000,000 bytes gives 60,
        // where dividing by 1,048,576 would give 57.
        assertEquals("Filme X - 60 MB", title(fragments));
        activity.onBackPressed(); // closes the options, the page stays
        idle();
        assertNull(fragments.findFragmentByTag("players"));
        assertSame(page, fragments.findFragmentByTag("getlink"));

        assertTrue(button.performLongClick()); // consumed, so lifting the finger is no click
        idle();
        // A long press skips the options and starts NetCinePlayer with the video address and the
        // page name, closing the link page.
        Intent play = nextActivity();
        assertEquals(NetCinePlayer.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("keyplay").endsWith("/g/video.mp4"));
        assertEquals("Filme X", play.getStringExtra("name_link"));
        assertNull(fragments.findFragmentByTag("getlink"));
    }

    @Test
    public void episodeVideoOpensThePlayerOptionsWhosePlayStartsThePlayer() {
        HomeScreenActivity activity = home();
        drawer(activity, R.id.menu_netcine);
        // The episode list is passed as HTML in key_link; its row's onclick carries the player
        // address after "key=".
        String episodes = "<div class='t1'><h3 class='title-episode-name'>Ep 1</h3>"
                + "<div class='mobile-episode-row' onclick=\"play('key=//player.example/ep1')\"></div></div>";
        Fragment page = open(activity, new EpisodeFragment(), "EP",
                "key_link", episodes, "open", "1", "dub", "div.t1", "Tem", "Serie T1");
        item(page.getView().findViewById(R.id.recycler_netcine_series), 0).performClick();
        WebView webView = page.getView().findViewById(R.id.webViewEp);
        // The scheme-relative "//player.example/ep1" is loaded with https added.
        assertEquals("https://player.example/ep1", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getAllowFileAccess() || webView.getSettings().getAllowFileAccessFromFileURLs()
                || webView.getSettings().getAllowUniversalAccessFromFileURLs());
        FloatingActionButton button = page.getView().findViewById(R.id.fabBrowserEp);
        // Hidden until a video is found, before any resource is checked.
        assertNotEquals(View.VISIBLE, button.getVisibility());

        serveVideo("https://cdn.example/e/video.mp4", 60_000_000L);
        loadResources(webView, "https://cdn.example/e/video.mp4");
        assertEquals(View.VISIBLE, button.getVisibility());

        FragmentManager fragments = activity.getSupportFragmentManager();
        button.performClick();
        idle();
        // The prefix and the episode name are joined with no space: "Serie T1" + "Ep 1".
        assertEquals("Serie T1Ep 1 - 60 MB", title(fragments));
        // playInterno on the options starts NetCinePlayer and removes both the options and the
        // episode page.
        fragments.findFragmentByTag("players").getView().findViewById(R.id.playInterno).performClick();
        idle();
        Intent play = nextActivity();
        assertEquals(NetCinePlayer.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("keyplay").endsWith("/e/video.mp4"));
        // name_link carries the joined title without the size.
        assertEquals("Serie T1Ep 1", play.getStringExtra("name_link"));
        assertNull(fragments.findFragmentByTag("players"));
        assertNull(fragments.findFragmentByTag("EP")); // "close the page after choosing" starts ticked
    }

    @Test
    public void mmfilmesCardOpensItsPageInThePlayerWhereBackWalksHistoryThenCloses() {
        LocalWeb.serve("http://www.mmfilmes.tv/category/lancamentos/", "<ul class='lista-filmes'>"
                + "<li title='Filme A'><img src='https://img.example/a.jpg'><div class='audioy'>Dublado</div>"
                + "<div class='anolanc'>2020</div><div class='fluccs'>HD</div>"
                + "<h2 class='titulo-box-link'><a href='http://www.mmfilmes.tv/filme-a/'>Filme A</a></h2></li></ul>");
        HomeScreenActivity activity = home();
        drawer(activity, R.id.menu_mmfilmes);
        // The server list is the fragment in main_content, unlike the finder pages added to
        // home_content.
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        item(list.getView().findViewById(R.id.recycler_conteudos), 0).performClick();

        Intent intent = nextActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The card's own page address goes straight to the player as keyplay.
        assertEquals("http://www.mmfilmes.tv/filme-a/", intent.getStringExtra("keyplay"));
        // The intent is replayed into a real PlayerActivity to check what its WebView loads.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        WebView webView = player.findViewById(R.id.webViewVideo);
        assertEquals("http://www.mmfilmes.tv/filme-a/", shadowOf(webView).getLastLoadedUrl());

        // Two history entries let back go one page back first; after that goBack the WebView can't
        // go back, and the next back finishes the player.
        shadowOf(webView).pushEntryToHistory("http://www.mmfilmes.tv/filme-a/");
        shadowOf(webView).pushEntryToHistory("http://www.mmfilmes.tv/filme-a/player/");
        player.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void overflixCardOpensItsPageInThePlayerWithAScheme() {
        LocalWeb.serve("https://overflix.net/categoria/50-filmes-lancamentos/",
                "<div class='ipsGrid_span2 ipsSpacer_half ipsSpacer_bottom vbItem ipsBox'>"
                + "<div class='vbItemImage'><div class='TopLeft'><span>2021</span></div>"
                + "<a href='//overflix.net/filme/b/'>B</a><span class='qualidade-capa'>HD</span>"
                + "<div class='vb_image_container' style=\"background-image: url('https://img.example/b.jpg')\"></div></div>"
                + "<ul><li class='ipsDataItem ipsPad_half'><span><a>Filme B</a></span></li>"
                + "<li class='ipsDataItem ipsPad_half'><span style='color:red'>Legendado</span></li></ul></div>");
        HomeScreenActivity activity = home();
        drawer(activity, R.id.menu_overflix);
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        item(list.getView().findViewById(R.id.recycler_conteudos), 0).performClick();

        Intent intent = nextActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The scheme-relative card link "//overflix.net/filme/b/" becomes http here, while the
        // episode page gets https.
        assertEquals("http://overflix.net/filme/b/", intent.getStringExtra("keyplay"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals("http://overflix.net/filme/b/",
                shadowOf((WebView) player.findViewById(R.id.webViewVideo)).getLastLoadedUrl());
    }
}
