/*
 * Robolectric tests that bookmark cards on three server lists and check the Favoritos screen
 * through the UI alone. Pages come from LocalWeb, AsyncTasks run inline, and every check measures
 * and lays out the RecyclerView before reading its cards. Favorites persist across the screens of
 * one activity, and each test starts with none stored, as the empty test shows.
 */
package com.soltatro.browserplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.soltatro.browserplay.fragments.NetcineDetailFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Bookmarks on the cards and the Favoritos screen. */
@RunWith(RobolectricTestRunner.class)
public class FavoritosTest {

    private HomeScreenActivity activity;

    /**
     * HTML of one card in the shape the netcine list parses; the link doubles as the image name.
     */
    private static String netcineCard(String link, String title) {
        return "<a href='" + link + "' data-rating='7'><img data-original='https://img.local/" + link + ".jpg'>"
                + "<div class='infos'><span>" + title + "</span></div><div class='y'>2020</div>"
                + "<div class='t'>Sinopse</div></a>";
    }

    /**
     * One MM Filmes release item; its title appears both as the li title and as the link text.
     */
    private static String mmCard(String link, String title) {
        return "<li title='" + title + "'><img src='http://img.local/m.jpg'><div class='audioy'>Dublado</div>"
                + "<div class='anolanc'>2021</div><div class='fluccs'>HD</div>"
                + "<h2 class='titulo-box-link'><a href='" + link + "'>" + title + "</a></h2></li>";
    }

    /**
     * One overflix grid item, with its title inside the first data list entry.
     */
    private static String overflixCard(String link, String title) {
        return "<div class='ipsGrid_span2 ipsSpacer_half ipsSpacer_bottom vbItem ipsBox'><div class='vbItemImage'>"
                + "<a href='" + link + "'><div class='vb_image_container' style=\"background-image: url('https://img.local/o.jpg')\"></div></a>"
                + "<div class='TopLeft'><span>2019</span></div><span class='qualidade-capa'>HD</span></div>"
                + "<ul><li class='ipsDataItem ipsPad_half'><span><a>" + title + "</a></span><span style='c'>Leg</span></li></ul></div>";
    }

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so list loading finishes within the call that
        // starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Two netcine cards, Matrix then Duna, and two MM Filmes cards, Duna then Matrix, plus the
        // detail page that the Matrix card opens.
        LocalWeb.serve("https://vizer.tv/", "<div id='homeItemsListMovies'>"
                + netcineCard("filme/matrix-1", "Matrix") + netcineCard("filme/duna-2", "Duna") + "</div>");
        LocalWeb.serve("http://www.mmfilmes.tv/category/lancamentos/", "<ul class='lista-filmes'>"
                + mmCard("http://www.mmfilmes.tv/duna/", "Duna") + mmCard("http://www.mmfilmes.tv/matrix/", "Matrix")
                + "</ul>");
        LocalWeb.serve("https://vizer.tv/filme/matrix-1", "<h2 class='expandTran'>Matrix</h2><img class='poster' src='p.jpg'>"
                + "<div class='playerList expandTran'><div class='pButton border hover ic' onclick='p(11)'>Dublado</div></div>");
        activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(int menuId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Drives the drawer menu item directly, as a tap would, then lets the fragment transaction
        // run.
        nav.getMenu().performIdentifierAction(menuId, 0);
        idle();
    }

    private RecyclerView list(int id) {
        RecyclerView list = activity.findViewById(id);
        // Views are bound only for cards that fit the laid-out area; a height of 4000 pixels holds
        // every card used here, and card would otherwise throw on a null holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View card(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the card's bookmark and returns the icon it shows afterwards. */
    private static int tapBookmark(View card, int buttonId) {
        ImageButton button = card.findViewById(buttonId);
        button.performClick();
        // Reads back which drawable resource the button now shows: ic_bookmark when stored,
        // ic_bookmark_outline when removed.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private List<String> favoriteTitles() {
        // Opens the screen afresh so the list is read from storage, and checks that each listed
        // card shows the stored icon.
        open(R.id.menu_favorito);
        RecyclerView list = list(R.id.recycler_favoritos);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View card = card(list, i);
            titles.add(((TextView) card.findViewById(R.id.nNome)).getText().toString());
            ImageButton button = card.findViewById(R.id.nfavoritobutton);
            assertEquals(R.drawable.ic_bookmark, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        return titles;
    }

    private View leaveDialogYes() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Asserts that the leave confirmation is up and returns its positive button without
        // pressing it, leaving that to the caller.
        assertEquals("SAIR DO APP?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void bookmarksFromTwoScreensAreListedRemovedAndOpenedWithBackToFavoritos() {
        open(R.id.menu_netcine);
        assertEquals(R.drawable.ic_bookmark, tapBookmark(card(list(R.id.recycler_netcine_home), 0), R.id.nfavoritobutton));
        open(R.id.menu_mmfilmes);
        RecyclerView mm = list(R.id.recycler_conteudos);
        // MM Filmes card 0 is Duna, following the list's own order.
        assertEquals(R.drawable.ic_bookmark, tapBookmark(card(mm, 0), R.id.favoritobutton));
        // the same film from the second site: its own link, an equal title
        assertEquals(R.drawable.ic_bookmark, tapBookmark(card(mm, 1), R.id.favoritobutton));
        // Listed in the order stored: netcine Matrix, then MM Duna and MM Matrix.
        assertEquals(List.of("Matrix", "Duna", "Matrix"), favoriteTitles());

        open(R.id.menu_mmfilmes);
        // Removing MM Matrix leaves netcine Matrix, so removal follows the link and not the equal
        // title.
        assertEquals(R.drawable.ic_bookmark_outline, tapBookmark(card(list(R.id.recycler_conteudos), 1), R.id.favoritobutton));
        // each remaining title keeps its own link
        assertEquals(List.of("Matrix", "Duna"), favoriteTitles());

        // Card 0 is netcine Matrix, whose link is the served detail page "filme/matrix-1".
        View matrix = card(list(R.id.recycler_favoritos), 0);
        matrix.performClick();
        idle();
        // A second tap after the first has opened the details must not add another
        // NetcineDetailFragment.
        matrix.performClick();
        idle();
        long details = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NetcineDetailFragment).count();
        assertEquals(1, details);
        // The detail name comes from the served page's heading.
        assertEquals("Matrix", ((TextView) activity.findViewById(R.id.net_det_name)).getText().toString());

        // The first back removes the "detalhe" page; the second, on Favoritos, asks to leave the
        // app.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("detalhe"));
        activity.onBackPressed();
        idle();
        leaveDialogYes();
    }

    @Test
    public void emptyFavoritosShowsItsTextAndBackLeavesTheApp() {
        open(R.id.menu_favorito);
        assertEquals(0, list(R.id.recycler_favoritos).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ndFavoritos).getVisibility());
        activity.onBackPressed();
        idle();
        // Back alone only shows the dialog; the activity finishes once yes is clicked.
        assertFalse(activity.isFinishing());
        leaveDialogYes().performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removingOnAFavoritosOrOverflixCardKeepsTheOtherTitlesWithTheirLinks() {
        LocalWeb.serve("https://overflix.net/categoria/50-filmes-lancamentos/", overflixCard("https://overflix.net/matrix", "Matrix")
                + overflixCard("https://overflix.net/duna", "Duna") + overflixCard("https://overflix.net/matrix-4k", "Matrix"));
        open(R.id.menu_overflix);
        RecyclerView overflix = list(R.id.recycler_conteudos);
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.ic_bookmark, tapBookmark(card(overflix, i), R.id.favoritobutton));
        }
        // Cards 0 and 2 share the title Matrix; unbookmarking card 2 keeps the first.
        assertEquals(R.drawable.ic_bookmark_outline, tapBookmark(card(overflix, 2), R.id.favoritobutton));
        assertEquals(List.of("Matrix", "Duna"), favoriteTitles());

        open(R.id.menu_overflix);
        // Re-adds the 4k Matrix so it is third in Favoritos, then removes it from the Favoritos
        // card itself.
        assertEquals(R.drawable.ic_bookmark, tapBookmark(card(list(R.id.recycler_conteudos), 2), R.id.favoritobutton));
        open(R.id.menu_favorito);
        assertEquals(R.drawable.ic_bookmark_outline, tapBookmark(card(list(R.id.recycler_favoritos), 2), R.id.nfavoritobutton));
        assertEquals(List.of("Matrix", "Duna"), favoriteTitles());
    }
}
