/*
 * Drives HomeScreenActivity under Robolectric through the Play Filmes, MMFilmes HD and Overflix
 * servers, against pages LocalWeb serves for each site. It checks their grids, search, detail and
 * link screens, the chain of back presses, the default server dialog, favourites and error
 * notices. pages() clears the request log, registers every page and builds the activity. Tests
 * then act through drawer, tab, search and back, each of which idles the main looper so posted
 * work runs. waitFor and waitForRequest poll for the results of background loads; several tests
 * confirm a card's image was fetched by its request line.
 */
package com.soltatro.browserplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.soltatro.browserplay.finder.GetLinkFragment;
import com.soltatro.browserplay.fragments.ContentListFragment;
import com.soltatro.browserplay.fragments.LatestFragment;
import com.soltatro.browserplay.fragments.NetCineHomeFragment;
import com.soltatro.browserplay.fragments.NetcineDetailFragment;
import com.soltatro.browserplay.fragments.OverflixListFragment;
import com.soltatro.browserplay.fragments.ReleasesFragment;
import com.soltatro.browserplay.fragments.SeriesListFragment;
import com.soltatro.browserplay.servidores.MmhdFragment;
import com.soltatro.browserplay.servidores.NetcineHomeFragment;
import com.soltatro.browserplay.servidores.OverflixFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The Play Filmes, MMFilmes HD and Overflix servers, Back, and the default server dialog. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    /**
     * Replaced by a fresh activity in the default-server test to see which server the next start
     * opens.
     */
    private HomeScreenActivity activity;

    @Before
    public void pages() {
        // Cleared first, so request checks see only this test's fetches.
        LocalWeb.requests().clear();
        LocalWeb.serve("https://vizer.tv/", "<div id='homeItemsListMovies'>"
                + vizerCard("filme/online/123-primeiro", "Primeiro", "Sinopse um")
                + vizerCard("filme/online/456-segundo", "Segundo", "Sinopse dois") + "</div>");
        // Each play('id') button is expected to open the embed URL with that id, e.g. 9001 for
        // Mixdrop.
        LocalWeb.serve("https://vizer.tv/filme/online/123-primeiro", "<h2 class='expandTran'>Primeiro</h2>"
                + "<img class='poster' src='https://img.test/poster.jpg'><div class='playerList expandTran'>"
                + "<div class='pButton border hover ic' onclick=\"play('9001')\">Mixdrop</div>"
                + "<div class='pButton border hover ic' onclick=\"play('9002')\">Fembed</div></div>");
        // One film result and one series result; the search list is expected to keep only the
        // film.
        LocalWeb.serve("https://vizer.tv/pesquisar/abc", "<div class='gPoster'>"
                + vizerCard("filme/online/777-achado", "Achado", "Sinopse achado") + "</div><div class='gPoster serie'>"
                + vizerCard("serie/online/888-serie", "Uma Serie", "Serie") + "</div>");
        // The releases link has no scheme and is expected to reach the player with http: in front.
        LocalWeb.serve("http://www.mmfilmes.tv/category/lancamentos/", mmPage("Lancado", "//www.mmfilmes.tv/lancado/"));
        LocalWeb.serve("http://www.mmfilmes.tv/ultimos/", mmPage("Ultimo", "http://www.mmfilmes.tv/ultimo/"));
        LocalWeb.serve("http://www.mmfilmes.tv/series/", mmPage("Seriado", "http://www.mmfilmes.tv/seriado/"));
        LocalWeb.serve("http://www.mmfilmes.tv/?s=abc", mmPage("Buscado", "http://www.mmfilmes.tv/buscado/"));
        // Each Overflix tab and the search read their own URL; the titles show which page a grid
        // came from.
        LocalWeb.serve("https://overflix.net/categoria/50-filmes-lancamentos/", overPage("Over Lancado"));
        LocalWeb.serve("https://overflix.net/navegar/filmes-1/", overPage("Over Filme"));
        LocalWeb.serve("https://overflix.net/navegar/filmes-1/?alphabet=all&sortby=v_views&sortdirection=desc",
                overPage("Over Popular"));
        LocalWeb.serve("https://overflix.net/navegar/series-2/?alphabet=all&sortby=v_views&sortdirection=desc",
                overPage("Over Serie"));
        LocalWeb.serve("https://overflix.net/findContent/?term=abc", overPage("Over Buscado"));
        // Idled after setup, so work posted during start-up has run before a test acts.
        activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        idle();
    }

    /**
     * The image name is the title's hashCode(), so a test can compute the request line for that
     * card's image.
     */
    private static String vizerCard(String href, String title, String synopsis) {
        return "<a href='" + href + "' data-rating='7'><img data-original='https://img.test/" + title.hashCode()
                + ".jpg'><div class='infos'><span>" + title + "</span></div><div class='y'>2020</div><div class='t'>"
                + synopsis + "</div></a>";
    }

    /**
     * One card per page. The tests read its fields as: anolanc into data, fluccs into minutos,
     * audioy into qualidade, and the link text into Nome.
     */
    private static String mmPage(String title, String link) {
        return "<ul class='lista-filmes'><li title='" + title + "'><img src='https://img.test/" + title
                + ".jpg'><div class='audioy'>Dublado</div><div class='anolanc'>2021</div><div class='fluccs'>HD 1080p</div>"
                + "<h2 class='titulo-box-link'><a href='" + link + "'>" + title + "</a></h2></li></ul>";
    }

    private static String overPage(String title) {
        return "<div class='ipsGrid_span2 ipsSpacer_half ipsSpacer_bottom vbItem ipsBox'><div class='vbItemImage'>"
                + "<a href='https://overflix.net/assistir/" + title.hashCode() + "'><div class='vb_image_container' "
                + "style=\"background-image: url('https://img.test/" + title.hashCode() + ".jpg')\"></div>"
                + "<span class='qualidade-capa'>CAM</span><div class='TopLeft'><span>2022</span></div></a></div>"
                + "<ul><li class='ipsDataItem ipsPad_half'><span><a href='#'>" + title + "</a></span>"
                + "<span style='color:red'>Legendado</span></li></ul></div>";
    }

    // ---- helpers driving the app as a user does

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Checks before each round, so a condition already met returns without sleeping; runs at most
     * 250 rounds of 20 ms. A final idle and assertTrue report a timeout as a failed assertion.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    private FragmentManager fm() {
        return activity.getSupportFragmentManager();
    }

    private void drawer(int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Expands the search item first, as a tap on its icon would, then submits the query.
     */
    private void search(String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, true);
        idle();
    }

    /**
     * setSelectedItemId runs the bar's selection listener, so the server swaps in that tab's list
     * fragment.
     */
    private void tab(int navId, int itemId) {
        ((BottomNavigationView) activity.findViewById(navId)).setSelectedItemId(itemId);
        idle();
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    /** Waits for the fragment's grid to show a card and returns that card. */
    private View firstCard(Fragment fragment) throws InterruptedException {
        // Both NetCine home classes, which differ only in case, use recycler_netcine_home; every
        // other list uses recycler_conteudos.
        RecyclerView grid = fragment.getView().findViewById(
                fragment instanceof NetCineHomeFragment || fragment instanceof NetcineHomeFragment
                        ? R.id.recycler_netcine_home : R.id.recycler_conteudos);
        waitFor(() -> grid.getChildCount() > 0);
        return grid.getChildAt(0);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Cast to AlertDialog: the leave dialog and the server dialog are both expected to be of that
     * type.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        return ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    /**
     * Lines have the form "GET host/path", without scheme.
     */
    private void waitForRequest(String line) throws InterruptedException {
        waitFor(() -> LocalWeb.requests().contains(line));
    }

    // ---- what each server offers

    @Test
    public void playFilmesHomeCardOpensDetailWhoseServerButtonOpensTheLink() throws Exception {
        drawer(R.id.menu_netcine);
        Fragment home = fm().findFragmentById(R.id.home_content);
        assertTrue(home instanceof NetcineHomeFragment);
        View card = firstCard(home);
        assertEquals("Primeiro", text(card, R.id.nNome));
        assertEquals("Sinopse um", text(card, R.id.nminutos));
        // The request for the image named by the title's hashCode shows the cover was fetched.
        waitForRequest("GET img.test/" + "Primeiro".hashCode() + ".jpg");

        card.performClick();
        idle();
        // The detail screen, tagged detalhe, names its buttons from the pButton texts once its
        // page is parsed; the wait on button 1 covers that.
        NetcineDetailFragment detail = (NetcineDetailFragment) fm().findFragmentByTag("detalhe");
        Button play = detail.getView().findViewById(R.id.net_det_button1);
        waitFor(() -> "Mixdrop".contentEquals(play.getText()));
        assertEquals("Primeiro", text(detail.getView(), R.id.net_det_name));
        assertEquals("Fembed", ((Button) detail.getView().findViewById(R.id.net_det_button2)).getText().toString());
        waitForRequest("GET img.test/poster.jpg");

        // Play replaces detalhe with getlink, which loads the embed URL for the button's id and
        // receives the film name as key_name.
        play.performClick();
        idle();
        GetLinkFragment link = (GetLinkFragment) fm().findFragmentByTag("getlink");
        assertNull(fm().findFragmentByTag("detalhe"));
        WebView web = link.getView().findViewById(R.id.webView);
        assertEquals("https://vizer.tv/embed/getEmbed.php?type=movies_player&id=9001",
                shadowOf(web).getLastLoadedUrl());
        assertEquals("Primeiro", link.getArguments().getString("key_name"));
    }

    @Test
    public void playFilmesSearchOpensTheResultsListWithoutSeries() throws Exception {
        drawer(R.id.menu_netcine);
        // Results open under the tag search as NetCineHomeFragment, a different class from the
        // server's NetcineHomeFragment.
        search("abc");
        Fragment results = fm().findFragmentByTag("search");
        assertTrue(results instanceof NetCineHomeFragment);
        View card = firstCard(results);
        RecyclerView grid = results.getView().findViewById(R.id.recycler_netcine_home);
        // Only the film result counts; the series card is left out.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Achado", text(card, R.id.nNome));

        card.performClick();
        idle();
        NetcineDetailFragment detail = (NetcineDetailFragment) fm().findFragmentByTag("detalhe");
        // key_link keeps the relative href, while the fetch goes to vizer.tv.
        assertEquals("filme/online/777-achado", detail.getArguments().getString("key_link"));
        waitForRequest("GET vizer.tv/filme/online/777-achado");
    }

    @Test
    public void mmfilmesTabsAndSearchShowTheirGrids() throws Exception {
        drawer(R.id.menu_mmfilmes);
        assertTrue(fm().findFragmentById(R.id.home_content) instanceof MmhdFragment);
        // Each step gives the bottom-bar item to press, the list class expected in main_content
        // and the card title. 0 means no press (the first list shown on opening); -1 means a
        // search.
        Object[][] steps = {
                {0, ReleasesFragment.class, "Lancado"},
                {R.id.action_filmes_mmhd, LatestFragment.class, "Ultimo"},
                {R.id.action_series_mmhd, SeriesListFragment.class, "Seriado"},
                {R.id.action_lancamentos_mmhd, ReleasesFragment.class, "Lancado"},
                {-1, ContentListFragment.class, "Buscado"}};
        for (Object[] step : steps) {
            int id = (Integer) step[0];
            if (id == -1) {
                search("abc");
            } else if (id != 0) {
                tab(R.id.bottom_navigation, id);
            }
            // The lists sit in main_content, inside the server's fragment.
            Fragment list = fm().findFragmentById(R.id.main_content);
            assertEquals(step[1], list.getClass());
            View card = firstCard(list);
            assertEquals(step[2], text(card, R.id.Nome));
            assertEquals("2021", text(card, R.id.data));
            assertEquals("HD 1080p", text(card, R.id.minutos));
            assertEquals("Dublado", text(card, R.id.qualidade));
            // The card image is fetched under the title, e.g. GET img.test/Lancado.jpg.
            waitForRequest("GET img.test/" + step[2] + ".jpg");
        }
        // a card opens the player; a link without scheme gets "http:"
        tab(R.id.bottom_navigation, R.id.action_lancamentos_mmhd);
        firstCard(fm().findFragmentById(R.id.main_content)).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://www.mmfilmes.tv/lancado/", started.getStringExtra("keyplay"));
    }

    @Test
    public void overflixTabsAndSearchShowTheirGrids() throws Exception {
        drawer(R.id.menu_overflix);
        assertTrue(fm().findFragmentById(R.id.home_content) instanceof OverflixFragment);
        // Same steps, but every tab and the search use OverflixListFragment, so only the title
        // tells the lists apart.
        Object[][] steps = {
                {0, "Over Lancado"},
                {R.id.action_filmes_over, "Over Filme"},
                {R.id.action_series_over, "Over Serie"},
                {R.id.action_populares_over, "Over Popular"},
                {-1, "Over Buscado"}};
        for (Object[] step : steps) {
            int id = (Integer) step[0];
            if (id == -1) {
                search("abc");
            } else if (id != 0) {
                tab(R.id.bottom_navigation_overflix, id);
            }
            Fragment list = fm().findFragmentById(R.id.main_content);
            assertTrue(list instanceof OverflixListFragment);
            View card = firstCard(list);
            assertEquals(step[1], text(card, R.id.Nome));
            assertEquals("2022", text(card, R.id.data));
            assertEquals("Legendado", text(card, R.id.minutos));
            assertEquals("CAM", text(card, R.id.qualidade));
            waitForRequest("GET img.test/" + step[1].hashCode() + ".jpg");
        }
        // main_content still holds the search results here, so the started link is the one for
        // Over Buscado.
        firstCard(fm().findFragmentById(R.id.main_content)).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://overflix.net/assistir/" + "Over Buscado".hashCode(), started.getStringExtra("keyplay"));
    }

    @Test
    public void backFromDetailAndLinkReturnsToTheirListThenTheRootAsksToLeave() throws Exception {
        drawer(R.id.menu_netcine);
        View card = firstCard(fm().findFragmentById(R.id.home_content));
        card.performClick();
        idle();
        assertNotNull(fm().findFragmentByTag("detalhe"));
        // Back on detalhe returns to the home grid.
        back();
        assertNull(fm().findFragmentByTag("detalhe"));

        card.performClick();
        idle();
        Button second = fm().findFragmentByTag("detalhe").getView().findViewById(R.id.net_det_button2);
        // The second button is only wired once the detail page has been parsed.
        waitFor(() -> second.hasOnClickListeners());
        second.performClick();
        idle();
        assertEquals("https://vizer.tv/embed/getEmbed.php?type=movies_player&id=9002",
                fm().findFragmentByTag("getlink").getArguments().getString("key_link"));
        // On the link screen, the first back shows a press-again toast and keeps getlink; the
        // second back removes it.
        back();
        assertEquals("Por favor, clique em \"Voltar\" novamente para sair!", ShadowToast.getTextOfLatestToast());
        assertNotNull(fm().findFragmentByTag("getlink"));
        back();
        assertNull(fm().findFragmentByTag("getlink"));

        // Back on the server's root asks to leave; confirming finishes the activity.
        back();
        assertEquals("SAIR DO APP?", dialogTitle());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromSearchDetailReturnsToResultsThenToTheServer() throws Exception {
        // From a search result, back closes the detail, then the results, leaving the server
        // screen under the tag frag. One more back asks to leave.
        drawer(R.id.menu_netcine);
        search("abc");
        firstCard(fm().findFragmentByTag("search")).performClick();
        idle();
        back();
        assertNull(fm().findFragmentByTag("detalhe"));
        assertNotNull(fm().findFragmentByTag("search"));
        back();
        assertNull(fm().findFragmentByTag("search"));
        assertTrue(fm().findFragmentByTag("frag") instanceof NetcineHomeFragment);
        back();
        assertEquals("SAIR DO APP?", dialogTitle());
    }

    @Test
    public void mmfilmesAndOverflixAskToLeaveAndNoKeepsTheApp() {
        // The second round opens Overflix after the first dialog is dismissed. Each server's root
        // asks to leave, and No keeps the app running.
        for (int server : new int[] {R.id.menu_mmfilmes, R.id.menu_overflix}) {
            drawer(server);
            back();
            assertEquals("SAIR DO APP?", dialogTitle());
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(dialog().isShowing());
            assertFalse(activity.isFinishing());
        }
    }

    /**
     * Item 4 of the server list, confirmed, is saved with a Salvo toast. A new activity then
     * starts on Overflix with its drawer item checked.
     */
    @Test
    public void defaultServerDialogSavesTheChoiceAndTheNextStartOpensIt() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_main_sever_padra, 0);
        idle();
        AlertDialog dialog = dialog();
        dialog.getListView().performItemClick(null, 4, 4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Salvo", ShadowToast.getTextOfLatestToast());

        activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        idle();
        assertTrue(fm().findFragmentById(R.id.home_content) instanceof OverflixFragment);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(R.id.menu_overflix, nav.getCheckedItem().getItemId());
    }

    // ---- rules and error paths

    @Test
    public void serverDialogMarksTheSavedServerAndCancelOrNoPickSavesNothing() {
        // Seeds the saved choice in the server_defauld preferences under the serverDefauld key;
        // the dialog then shows item 2 checked.
        activity.getSharedPreferences("server_defauld", 0).edit()
                .putString(activity.getString(R.string.serverDefauld), "MMFilmes HD").commit();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_main_sever_padra, 0);
        idle();
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        // A pick followed by No saves nothing. Reopening and confirming without a pick keeps
        // MMFilmes HD.
        dialog().getListView().performItemClick(null, 5, 5);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        toolbar.getMenu().performIdentifierAction(R.id.menu_main_sever_padra, 0);
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("MMFilmes HD", activity.getSharedPreferences("server_defauld", 0)
                .getString(activity.getString(R.string.serverDefauld), null));
    }

    @Test
    public void missingOrEmptyPagesEndTheLoadAndSayNothingWasFound() throws Exception {
        // Two search pages are missing, and the Overflix one is served with no items.
        LocalWeb.remove("https://vizer.tv/pesquisar/abc");
        LocalWeb.remove("http://www.mmfilmes.tv/?s=abc");
        LocalWeb.serve("https://overflix.net/findContent/?term=abc", "<p>nada</p>");
        // Each case gives the drawer entry, the nothing-found view and the progress bar of that
        // server's results; every case must end with the notice shown and the bar gone.
        int[][] cases = {
                {R.id.menu_netcine, R.id.ndNet, R.id.netcineProgressBar},
                {R.id.menu_mmfilmes, R.id.search_vazio, R.id.progressBar},
                {R.id.menu_overflix, R.id.search_vazio, R.id.progressBar}};
        for (int[] c : cases) {
            drawer(c[0]);
            search("abc");
            Fragment results = c[0] == R.id.menu_netcine ? fm().findFragmentByTag("search")
                    : fm().findFragmentById(R.id.main_content);
            View empty = results.getView().findViewById(c[1]);
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, results.getView().findViewById(c[2]).getVisibility());
        }
    }

    /**
     * With only one button, whose call is loadPlayer(77, 'x'), the expected id is 77, taken from
     * the call's digits. The second button and the progress bar are hidden.
     */
    @Test
    public void detailWithOneServerHidesTheSecondButtonAndUsesTheDigitsOfItsCall() throws Exception {
        LocalWeb.serve("https://vizer.tv/filme/online/123-primeiro", "<h2 class='expandTran'>Primeiro</h2>"
                + "<div class='playerList expandTran'>"
                + "<div class='pButton border hover ic' onclick=\"loadPlayer(77, 'x')\">Unico</div></div>");
        drawer(R.id.menu_netcine);
        firstCard(fm().findFragmentById(R.id.home_content)).performClick();
        idle();
        View detail = fm().findFragmentByTag("detalhe").getView();
        Button play = detail.findViewById(R.id.net_det_button1);
        waitFor(() -> "Unico".contentEquals(play.getText()));
        assertEquals(View.GONE, detail.findViewById(R.id.net_det_button2).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.netcineDetalheProgressBar).getVisibility());
        play.performClick();
        idle();
        assertEquals("https://vizer.tv/embed/getEmbed.php?type=movies_player&id=77",
                fm().findFragmentByTag("getlink").getArguments().getString("key_link"));
    }

    @Test
    public void bookmarkOnAGridCardTogglesTheFavourite() throws Exception {
        // The first tap stores link and title as one-element arrays in the FAVORITOS preferences
        // and shows the filled bookmark icon. The second tap empties the links array and shows the
        // removal toast.
        drawer(R.id.menu_overflix);
        View card = firstCard(fm().findFragmentById(R.id.main_content));
        View bookmark = card.findViewById(R.id.favoritobutton);
        bookmark.performClick();
        String links = activity.getSharedPreferences("FAVORITOS", 0).getString("links", "");
        assertEquals("[\"https://overflix.net/assistir/" + "Over Lancado".hashCode() + "\"]", links);
        assertEquals("[\"Over Lancado\"]", activity.getSharedPreferences("FAVORITOS", 0).getString("title", ""));
        assertEquals(R.drawable.ic_bookmark, shadowOf(((android.widget.ImageButton) bookmark).getDrawable())
                .getCreatedFromResId());
        bookmark.performClick();
        assertEquals("[]", activity.getSharedPreferences("FAVORITOS", 0).getString("links", ""));
        assertEquals("Removido dos favoritos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overflixCardWithTwoCoversListsEachCoverWithItsOwnTitle() throws Exception {
        // Builds one grid item with two covers and two titles: A's opening and cover, then B's
        // cover, then A's list item, then B's list item with the closing tags. The grid is
        // expected to list two cards, pairing the second cover with the second title.
        String a = overPage("Over A");
        String b = overPage("Over B");
        String card = a.substring(0, a.indexOf("<ul>")) + b.substring(b.indexOf("<div class='vbItemImage'>"),
                b.indexOf("<ul>")) + a.substring(a.indexOf("<ul>"), a.indexOf("</ul>")) + b.substring(b.indexOf("<li"));
        LocalWeb.serve("https://overflix.net/categoria/50-filmes-lancamentos/", card);
        LocalWeb.serve("https://overflix.net/findContent/?term=abc", card);
        drawer(R.id.menu_overflix);
        // Step 0 checks the releases grid; step 1 checks the search results built from the same
        // markup.
        for (int step = 0; step < 2; step++) {
            if (step == 1) {
                search("abc");
            }
            RecyclerView grid = fm().findFragmentById(R.id.main_content).getView().findViewById(R.id.recycler_conteudos);
            waitFor(() -> grid.getChildCount() > 1);
            assertEquals(2, grid.getAdapter().getItemCount());
            assertEquals("Over B", text(grid.getChildAt(1), R.id.Nome));
            grid.getChildAt(1).performClick();
            assertEquals("https://overflix.net/assistir/" + "Over B".hashCode(),
                    shadowOf(activity).getNextStartedActivity().getStringExtra("keyplay"));
        }
    }

    @Test
    public void listsRecreatedWhileTheirPageLoadsLoadItAgain() throws Exception {
        // Background tasks are held in this list instead of run, so both lists are still waiting
        // for their pages when the host is recreated.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // A ContentListFragment reads the page to load from its search_key argument.
        Fragment search = new ContentListFragment();
        Bundle args = new Bundle();
        args.putString("search_key", "http://www.mmfilmes.tv/?s=abc");
        search.setArguments(args);
        // A plain FragmentActivity hosts the two lists, with no server screen around them.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SeriesListFragment(), "series")
                .add(android.R.id.content, search, "search").commitNow();
        host.recreate();
        // size() is read every round, so tasks queued while the held ones run are run too.
        for (int i = 0; i < held.size(); i++) {
            held.get(i).run();
        }
        // Both recreated lists must show the card from their own page.
        for (String tag : new String[] {"series", "search"}) {
            assertEquals(tag.equals("series") ? "Seriado" : "Buscado",
                    text(firstCard(host.get().getSupportFragmentManager().findFragmentByTag(tag)), R.id.Nome));
        }
    }

    @Test
    public void unreachableDetailPageSaysSoAndWiresNoPlayButton() throws Exception {
        // Without the detail page, the load ends with the error toast, the progress bar gone and
        // no click listener on the first button.
        LocalWeb.remove("https://vizer.tv/filme/online/123-primeiro");
        drawer(R.id.menu_netcine);
        firstCard(fm().findFragmentById(R.id.home_content)).performClick();
        idle();
        View detail = fm().findFragmentByTag("detalhe").getView();
        waitFor(() -> detail.findViewById(R.id.netcineDetalheProgressBar).getVisibility() == View.GONE);
        assertEquals("Ocorreu um erro!", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.findViewById(R.id.net_det_button1).hasOnClickListeners());
    }
}
