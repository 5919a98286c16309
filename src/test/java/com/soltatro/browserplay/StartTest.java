/*
 * Robolectric tests of what the home and player screens show right after they are built. Each test
 * builds its activity with Robolectric.buildActivity(...).setup() and then inspects fragments, the
 * drawer menu, dialogs or started intents. The mail test registers a send-capable activity with
 * the package manager shadow before the home screen exists, because checking is switched on and an
 * unresolved start would fail. The recreate test drives a saved-state round trip and idles the
 * main looper before counting, so fragment restoration has finished.
 */
package com.soltatro.browserplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.soltatro.browserplay.download.fragment.DownloadFragment;
import com.soltatro.browserplay.finder.BrowserFragment;
import com.soltatro.browserplay.finder.VideoFragment;
import com.soltatro.browserplay.servidores.VizerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnVizerWithTheDrawerHoldingEveryItem() {
        // setup() runs the whole start-up lifecycle, so the fragments placed during start can be
        // looked up by container id.
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof VizerFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof BrowserFragment);
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The count check against drawer.size() also catches an extra item not named in this
        // array, not only a missing one.
        int[] items = {R.id.menu_vizer, R.id.menu_principal, R.id.menu_mmfilmes, R.id.menu_futebol,
                R.id.menu_overflix, R.id.menu_netcine, R.id.menu_favorito, R.id.downloadsmenu};
        assertEquals(items.length, drawer.size());
        for (int item : items) {
            assertNotNull(drawer.findItem(item));
        }
        // The checked drawer entry must agree with the VizerFragment found in home_content.
        assertTrue(drawer.findItem(R.id.menu_vizer).isChecked());
    }

    @Test
    public void feedbackOkOpensAMailApp() {
        // Any package and class name works here; the shadow package manager only needs some
        // activity whose filter answers ACTION_SEND with any type.
        ComponentName mail = new ComponentName("mail.test", "mail.test.Compose");
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
        // With checkActivities on, starting an intent that no registered activity resolves throws,
        // so the filter added above is what lets the feedback send start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

        // menu_main_feed opens a dialog; pressing its positive button and idling lets the click
        // handler start the send intent.
        shadowOf(activity).clickMenuItem(R.id.menu_main_feed);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the subject extra is compared, and it must match exactly.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("NetCine Play v4.7", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** A screen rebuilt from its saved state keeps the one restored fragment. */
    @Test
    public void recreatedDownloadsAndPlayerScreensHoldOneFragment() {
        // The KEYF extra with value fragmentdownload makes the home screen open on
        // DownloadFragment; recreate() then saves state and rebuilds the activity.
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class).putExtra("KEYF", "fragmentdownload")).setup();
        home.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment is expected: a count of two means onCreate added a new fragment on
        // top of the one the fragment manager restored.
        assertEquals(1, home.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DownloadFragment).count());

        // Same check for PlayerActivity, started with a keyplay extra, where the restored fragment
        // is a VideoFragment.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("keyplay", "https://filmes.test/p")).setup();
        player.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, player.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideoFragment).count());
    }
}
