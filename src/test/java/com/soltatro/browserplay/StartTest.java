package com.soltatro.browserplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.soltatro.browserplay.finder.BrowserFragment;
import com.soltatro.browserplay.servidores.VizerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnVizerWithTheDrawerHoldingEveryItem() {
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof VizerFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof BrowserFragment);
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.menu_vizer, R.id.menu_principal, R.id.menu_mmfilmes, R.id.menu_futebol,
                R.id.menu_overflix, R.id.menu_netcine, R.id.menu_favorito, R.id.downloadsmenu};
        assertEquals(items.length, drawer.size());
        for (int item : items) {
            assertNotNull(drawer.findItem(item));
        }
        assertTrue(drawer.findItem(R.id.menu_vizer).isChecked());
    }
}
