/*
 * Drives HomeScreenActivity under Robolectric through the Principal server, against pages that
 * LocalWeb serves for the site. It covers the latest and releases tabs, the series tab, search, a
 * show's seasons and episodes, and a film's player screen. setUp registers the pages and builds a
 * visible activity. The open* helpers chain user actions, and each waits until the screen it
 * reaches has finished loading. The card and episodes builders produce the markup the app is
 * expected to parse, so the assertions compare the parsed fields with the values put into that
 * markup.
 */
package com.soltatro.browserplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.soltatro.browserplay.finder.EpisodeFragment;
import com.soltatro.browserplay.finder.GetLinkFragment;
import com.soltatro.browserplay.fragments.NetCineSeriesFragment;
import com.soltatro.browserplay.fragments.NetcineSeriesFragment;
import com.soltatro.browserplay.fragments.PlayerSelectFragment;
import com.soltatro.browserplay.fragments.SeriesFragment;
import com.soltatro.browserplay.servidores.NetcineFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** The "Principal" server: its tabs, search, series and film screens, and back between them. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    /**
     * Base of every served URL; episode links also embed it, so each player key follows SITE +
     * "/ep?key=".
     */
    private static final String SITE = "https://mfilmeshd.com";

    /**
     * Rebuilt by setUp for every test; the helpers look up views and fragments through it.
     */
    private HomeScreenActivity activity;

    /**
     * Builds one catalog card: audio and quality blocks, then the link carrying title and href.
     * The tests expect the card subtitle to join audio and quality with " | ", e.g. Legendado and
     * CAM give "Legendado | CAM".
     */
    private static String card(String title, String href, String audio, String quality) {
        return "<div class='fluccs'><div class='audioy'>" + audio + "</div><div class='boxxer'>" + quality
                + "</div></div><div class='capa'><a href='" + href + "'>" + title
                + "</a><img src='https://img.local/x.jpg'></div>";
    }

    /**
     * Builds the episode block for one audio and season, whose id the app is expected to select
     * (dub1, leg1). Each row's key ends in that id followed by the digits of the episode name: for
     * "dub1" and "Episodio 2", replaceAll("\\D", "") leaves "2", giving //player.local/dub12.
     */
    private static String episodes(String id, String... names) {
        StringBuilder b = new StringBuilder("<div id='" + id + "'>");
        for (String n : names) {
            b.append("<div class='mobile-episode-row' onclick=\"abrir('" + SITE + "/ep?key=//player.local/")
                    .append(id).append(n.replaceAll("\\D", "")).append("')\"><h3 class='title-episode-name'>")
                    .append(n).append("</h3></div>");
        }
        return b.append("</div>").toString();
    }

    @Before
    public void setUp() {
        // The latest tab reads /ultimos/; two cards let a test check the second row.
        LocalWeb.serve(SITE + "/ultimos/", card("Filme Um", SITE + "/filme/um/", "Dublado", "HD")
                + card("Filme Dois", SITE + "/filme/dois/", "Legendado", "CAM"));
        // The films tab loads this page, per the first test; its single card makes row 0 Estreia.
        LocalWeb.serve(SITE + "/category/lancamentos/", card("Estreia", SITE + "/filme/estreia/", "Dublado", "4K"));
        LocalWeb.serve(SITE + "/series/", "<div class='info_section'><div class='movie_header'><h1>Serie A</h1>"
                + "<img src='https://img.local/a.jpg'><p class='type'>Drama</p></div></div>"
                + "<div class='tv-grid'><a href='/serie/a/'>A</a></div>"); // a path: the site is put before it
        // The first ng-binding span is a header; the tests expect only the two Temporada spans to
        // become seasons. Season 2 has a dub block but no leg2 block, so subtitled season 2 should
        // list no episodes. Its one link carries a second key after the first.
        LocalWeb.serve(SITE + "/serie/a/", "<span class='ng-binding'>Temporadas</span>"
                + "<span class='ng-binding'>Temporada 1</span><span class='ng-binding'>Temporada 2</span>"
                + "<div id='episodes-tab-content'>" + episodes("dub1", "Episodio 1", "Episodio 2")
                + episodes("leg1", "Episodio 1") + "<div id='dub2'><div class='mobile-episode-row' onclick=\"abrir('"
                + SITE + "/ep?key=https://player.local/s2e1&key2=x')\"><h3 class='title-episode-name'>Episodio 1</h3>"
                + "</div></div></div>");
        // The film page only points to the box page through abrir(); the player screen is expected
        // to follow that link and read the box.
        LocalWeb.serve(SITE + "/filme/um/", "<a class='playLink' onclick=\"abrir('" + SITE + "/boxp/um')\">Ver</a>");
        LocalWeb.serve(SITE + "/boxp/um", "<div class='box-flex-left'><div class='aud_bx'>Dublado</div>"
                + "<a href='//player.local/d1'>Player 1</a><a href='https://player.local/d2'>Player 2</a></div>"
                + "<div class='box-flex-right'><div class='aud_bx'>Legendado</div>"
                + "<a href='//player.local/l1'>Player 3</a></div>");
        // Built after every page is registered, so any load started during setup already finds its
        // page.
        activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().visible().get();
    }

    /**
     * Polls up to 250 times, 20 ms apart, about five seconds. Each round first runs queued
     * main-thread work, so results posted back from background loads reach the views, then checks
     * the condition. Throws AssertionError on timeout.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Tags used below: TEM for the series screen, EP for a season, playerFilme and getlink for the
     * film screens.
     */
    private Fragment tagged(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static <T extends View> T view(Fragment f, int id) {
        return f.requireView().findViewById(id);
    }

    private static RecyclerView list(Fragment f) {
        return view(f, R.id.recycler_netcine_series);
    }

    /**
     * Robolectric runs no layout pass by itself, so the list is measured and laid out at 1000 by
     * 4000 px to bind view holders before one is looked up. A position with no bound holder yields
     * null, and reading itemView then throws NullPointerException.
     */
    private static View row(Fragment f, int position) {
        RecyclerView rv = list(f);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A null fragment, one attached to another activity (getInstance is static), or one without a
     * view counts as not loaded. The progress bar going GONE marks that the page load ended, with
     * or without results.
     */
    private boolean loaded(Fragment f) {
        return f != null && f.getActivity() == activity && f.getView() != null
                && view(f, R.id.netcineSeriesProgressBar).getVisibility() == View.GONE;
    }

    /**
     * Picks the drawer entry; the returned fragment is the latest tab, whose list the tests read.
     */
    private NetcineSeriesFragment openPrincipal() throws InterruptedException {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.menu_principal, 0);
        waitFor(() -> loaded(NetcineSeriesFragment.getInstance()));
        return NetcineSeriesFragment.getInstance();
    }

    private void tab(int id) {
        activity.findViewById(R.id.bottom_navigation_netcine).findViewById(id).performClick();
    }

    /**
     * The series tab uses NetCineSeriesFragment, a different class from NetcineSeriesFragment that
     * differs only in case.
     */
    private NetCineSeriesFragment openSeriesTab() throws InterruptedException {
        openPrincipal();
        tab(R.id.action_series_netcine);
        waitFor(() -> loaded(NetCineSeriesFragment.getInstance()));
        return NetCineSeriesFragment.getInstance();
    }

    /**
     * Tapping the only show opens the screen tagged TEM; loaded() on it waits for its seasons
     * page.
     */
    private SeriesFragment openSeries() throws InterruptedException {
        row(openSeriesTab(), 0).performClick();
        waitFor(() -> loaded(tagged("TEM")));
        return (SeriesFragment) tagged("TEM");
    }

    /**
     * The film screen counts as ready once Player 1 is shown, which the tests expect only after
     * the box page is parsed.
     */
    private PlayerSelectFragment openFilm() throws InterruptedException {
        row(openPrincipal(), 0).performClick();
        waitFor(() -> tagged("playerFilme") != null
                && view(tagged("playerFilme"), R.id.player1).getVisibility() == View.VISIBLE);
        return (PlayerSelectFragment) tagged("playerFilme");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the press lets the fragment transactions and dialogs it posts run before the
     * next assertion.
     */
    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call starts again from the drawer and the series tab, so it still works after back
     * presses have left the series list.
     */
    private EpisodeFragment openSeason(int position) throws InterruptedException {
        row(openSeries(), position).performClick();
        waitFor(() -> tagged("EP") != null && tagged("EP").getView() != null);
        return (EpisodeFragment) tagged("EP");
    }

    /**
     * Reads the URL right after the tap without waiting, so the episode screen must hand the link
     * to its WebView at once.
     */
    private String loadedAfterTap(EpisodeFragment episodes, int position) {
        row(episodes, position).performClick();
        return shadowOf((WebView) view(episodes, R.id.webViewEp)).getLastLoadedUrl();
    }

    @Test
    public void latestAndReleasesTabsListTheirCatalogPages() throws InterruptedException {
        NetcineSeriesFragment latest = openPrincipal();
        assertEquals(2, list(latest).getAdapter().getItemCount());
        View card = row(latest, 1);
        assertEquals("Filme Dois", text(card, R.id.nNome));
        assertEquals("Legendado | CAM", text(card, R.id.nminutos));
        // ndNetSeries is the nothing-found notice; a page with cards keeps it hidden.
        assertEquals(View.GONE, view(latest, R.id.ndNetSeries).getVisibility());

        tab(R.id.action_filmes_netcine);
        // Switching tabs replaces the instance; waiting for a different one keeps the old, already
        // loaded fragment from passing the wait.
        waitFor(() -> NetcineSeriesFragment.getInstance() != latest && loaded(NetcineSeriesFragment.getInstance()));
        NetcineSeriesFragment releases = NetcineSeriesFragment.getInstance();
        assertEquals("Estreia", text(row(releases, 0), R.id.nNome));
    }

    @Test
    public void seriesTabListsTheShowsOfTheSeriesPage() throws InterruptedException {
        NetCineSeriesFragment series = openSeriesTab();
        assertEquals(1, list(series).getAdapter().getItemCount());
        View card = row(series, 0);
        assertEquals("Serie A", text(card, R.id.nNome));
        assertEquals("Drama", text(card, R.id.nminutos));
        // While shown, the series tab is the app's back listener.
        assertSame(series, NetCineApp.getInstance().getBackListener());
    }

    @Test
    public void searchWithoutResultsShowsTheEmptyTextAndBackReopensTheServer() throws InterruptedException {
        // Served only for this test: a page with no cards.
        LocalWeb.serve(SITE + "/?s=nada", "<html><body>Nada</body></html>");
        NetcineSeriesFragment latest = openPrincipal();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("nada", true);
        waitFor(() -> NetcineSeriesFragment.getInstance() != latest && loaded(NetcineSeriesFragment.getInstance()));
        NetcineSeriesFragment results = NetcineSeriesFragment.getInstance();
        // LocalWeb logs each request as method, host and path, without scheme.
        assertTrue(LocalWeb.requests().contains("GET mfilmeshd.com/?s=nada"));
        assertEquals(View.VISIBLE, view(results, R.id.ndNetSeries).getVisibility());
        // The results fragment's view sits directly in home_content, in place of the server
        // screen.
        assertSame(activity.findViewById(R.id.home_content), results.requireView().getParent());

        // back on search results opens the server again instead of asking to leave
        back();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof NetcineFragment);
    }

    @Test
    public void seriesCardListsSeasonsWithDubSubSwitchAndWatchedMarksPerSeason() throws InterruptedException {
        SeriesFragment series = openSeries();
        assertTrue(LocalWeb.requests().contains("GET mfilmeshd.com/serie/a/"));
        assertEquals(2, list(series).getAdapter().getItemCount());
        assertEquals("Temporada 2", text(row(series, 1), R.id.temporadaName));
        assertEquals(View.VISIBLE, view(series, R.id.idiomaselect).getVisibility());
        CheckBox dub = view(series, R.id.checkboxDubla);
        CheckBox sub = view(series, R.id.checkboxLeg);
        // Dubbed audio starts selected.
        assertTrue(dub.isChecked());

        // Season 1 is marked watched, then audio switches to subtitles. The mark stays on row 0
        // only, so marks are kept per season and survive the audio switch.
        row(series, 0).findViewById(R.id.checkboxJaAssistiT).performClick();
        sub.performClick();
        assertTrue(sub.isChecked());
        assertFalse(dub.isChecked());
        assertTrue(((CheckBox) row(series, 0).findViewById(R.id.checkboxJaAssistiT)).isChecked());
        assertFalse(((CheckBox) row(series, 1).findViewById(R.id.checkboxJaAssistiT)).isChecked());

        // With subtitles chosen, season 1 replaces TEM with EP and lists the leg1 block: one
        // episode whose key ends in leg1 plus 1.
        row(series, 0).performClick();
        waitFor(() -> tagged("EP") != null && tagged("EP").getView() != null);
        assertNull(tagged("TEM"));
        assertEquals(1, list(tagged("EP")).getAdapter().getItemCount());
        assertEquals("https://player.local/leg11", loadedAfterTap((EpisodeFragment) tagged("EP"), 0));
    }

    @Test
    public void seasonListsItsEpisodesWithWatchedMarksAndATapLoadsTheEpisode() throws InterruptedException {
        EpisodeFragment episodes = openSeason(0);
        // The heading is the show name plus T and the season number.
        assertEquals("Serie A T1", text(episodes.requireView(), R.id.nameSerie));
        assertEquals(2, list(episodes).getAdapter().getItemCount());
        assertEquals("Episodio 2", text(row(episodes, 1), R.id.episodioName));
        // Episode 2 is marked here and checked again after the season is reopened.
        row(episodes, 1).findViewById(R.id.checkboxJaAssistiEp).performClick();

        assertEquals("https://player.local/dub11", loadedAfterTap(episodes, 0));
        // Loading an episode hides selectEp.
        assertEquals(View.GONE, view(episodes, R.id.selectEp).getVisibility());

        // The first back leaves EP in place; the second removes it and hands the back listener to
        // the series tab.
        back();
        assertNotNull(tagged("EP"));
        back();
        assertNull(tagged("EP"));
        assertSame(NetCineSeriesFragment.getInstance(), NetCineApp.getInstance().getBackListener());

        // The reopened season still shows episode 2 marked and episode 1 not, so the marks outlive
        // the screen.
        episodes = openSeason(0);
        assertTrue(((CheckBox) row(episodes, 1).findViewById(R.id.checkboxJaAssistiEp)).isChecked());
        assertFalse(((CheckBox) row(episodes, 0).findViewById(R.id.checkboxJaAssistiEp)).isChecked());
    }

    @Test
    public void filmCardShowsAudioGroupsWhosePlayersOpenTheLinkScreen() throws InterruptedException {
        PlayerSelectFragment player = openFilm();
        // A card from the latest tab opens playerFilme, not the series screen.
        assertNull(tagged("TEM"));
        View screen = player.requireView();
        assertEquals("Filme Um", text(screen, R.id.filmeName));
        assertEquals("Dublado", text(screen, R.id.idiomaAudio));
        assertEquals("Player 2", text(screen, R.id.player2));
        assertEquals("Legendado", text(screen, R.id.idiomaAudio2));
        assertEquals("Player 3", text(screen, R.id.player3));
        // Three links fill players 1 to 3, so player4 stays hidden; the progress bar is gone once
        // the box is parsed.
        assertEquals(View.GONE, screen.findViewById(R.id.player4).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.progressFilmeSelect).getVisibility());

        // Player 1 replaces playerFilme with getlink, whose WebView loads the link with https:
        // added; getlink then takes back presses.
        screen.findViewById(R.id.player1).performClick();
        waitFor(() -> tagged("getlink") != null && tagged("getlink").getView() != null);
        assertNull(tagged("playerFilme"));
        assertEquals("https://player.local/d1",
                shadowOf((WebView) view(tagged("getlink"), R.id.webView)).getLastLoadedUrl());
        assertSame(tagged("getlink"), NetCineApp.getInstance().getBackListener());
    }

    @Test
    public void backOnSeriesPlayerAndLinkScreensReturnsToTheList() throws InterruptedException {
        openFilm();
        NetcineSeriesFragment films = NetcineSeriesFragment.getInstance();
        // Back on the player screen returns to the films list and its back listener; back on the
        // list then shows the leave dialog.
        back();
        assertNull(tagged("playerFilme"));
        assertSame(films, NetCineApp.getInstance().getBackListener());
        back();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.dismiss();

        row(films, 0).performClick();
        waitFor(() -> tagged("playerFilme") != null
                && view(tagged("playerFilme"), R.id.player1).getVisibility() == View.VISIBLE);
        view(tagged("playerFilme"), R.id.player1).performClick();
        waitFor(() -> tagged("getlink") != null && tagged("getlink").getView() != null);
        // The link screen needs two presses: the first keeps getlink, the second removes it.
        back();
        assertNotNull(tagged("getlink"));
        back();
        assertNull(tagged("getlink"));
        assertSame(films, NetCineApp.getInstance().getBackListener());

        // Back on the series screen removes TEM and returns the back listener to the series tab.
        openSeries();
        back();
        assertNull(tagged("TEM"));
        assertSame(NetCineSeriesFragment.getInstance(), NetCineApp.getInstance().getBackListener());
    }

    @Test
    public void unreachablePagesLeaveTheirNotice() throws InterruptedException {
        // With the latest page removed its load fails, and the notice is shown instead of cards.
        LocalWeb.remove(SITE + "/ultimos/");
        NetcineSeriesFragment latest = openPrincipal();
        assertEquals(View.VISIBLE, view(latest, R.id.ndNetSeries).getVisibility());

        tab(R.id.action_filmes_netcine);
        waitFor(() -> NetcineSeriesFragment.getInstance() != latest && loaded(NetcineSeriesFragment.getInstance()));
        row(NetcineSeriesFragment.getInstance(), 0).performClick(); // its page is not served
        // The releases card opens TEM. Its page is missing, so TEM shows the error text and hides
        // the audio choice.
        waitFor(() -> loaded(tagged("TEM")));
        assertEquals("Ocorreu um erro!", text(tagged("TEM").requireView(), R.id.ndNetSeries));
        assertEquals(View.GONE, view(tagged("TEM"), R.id.idiomaselect).getVisibility());
    }

    @Test
    public void tabsDoNotSwitchWhileASeriesScreenIsOpen() throws InterruptedException {
        openSeries();
        // Fragment count before the tab press; it must not change while TEM is open.
        int shown = activity.getSupportFragmentManager().getFragments().size();
        tab(R.id.action_lancamentos_netcine);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, activity.getSupportFragmentManager().getFragments().size());
        // The bar also keeps the series item selected.
        assertEquals(R.id.action_series_netcine,
                ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_netcine)).getSelectedItemId());
    }

    @Test
    public void episodeLinkIsCutAtItsSecondKeyAndAMissingAudioListsNoEpisodes() throws InterruptedException {
        assertEquals("https://player.local/s2e1", loadedAfterTap(openSeason(1), 0));
        back();
        back();

        SeriesFragment series = openSeries();
        // Subtitles with season 2: there is no leg2 block, so EP lists nothing and shows its
        // notice.
        view(series, R.id.checkboxLeg).performClick();
        row(series, 1).performClick();
        waitFor(() -> tagged("EP") != null && tagged("EP").getView() != null);
        assertEquals(0, list(tagged("EP")).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(tagged("EP"), R.id.ndNetSeries).getVisibility());
    }
}
