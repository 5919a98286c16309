/*
 * Main screen: drawer entries swap fragments into home_content, and the options menu offers the
 * default-server choice, feedback, the privacy policy and sharing. onCreate reads the KEYF extra
 * and the server_defauld preferences. loadInitialFragment then either shows the downloads list or
 * starts an update check and opens the saved default server. Each show method sets currentFragment
 * before commitFragment replaces the container, then logs an analytics event. Back presses first
 * close a fragment tagged updateSourcePage and otherwise go to the single listener kept in
 * NetCineApp.
 */
package com.soltatro.browserplay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltatro.browserplay.download.fragment.DownloadFragment;
import com.soltatro.browserplay.finder.BrowserFragment;
import com.soltatro.browserplay.servidores.FavoritosFragment;
import com.soltatro.browserplay.servidores.MmhdFragment;
import com.soltatro.browserplay.servidores.NetcineFragment;
import com.soltatro.browserplay.servidores.NetcineHomeFragment;
import com.soltatro.browserplay.servidores.OverflixFragment;
import com.soltatro.browserplay.servidores.VizerFragment;

public class HomeScreenActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Value of the KEYF extra: null means a normal launch, fragmentdownload opens the downloads
     * list, and any other value leaves the container empty.
     */
    private String launchKey;
    private NavigationView navigationView;
    private SharedPreferences preferences;
    /**
     * Reset to null each time the server dialog opens, so Salvar stores nothing unless an item was
     * tapped.
     */
    private String selectedServer;
    private FirebaseAnalytics analytics;

    /**
     * These names are both the stored preference values and the dialog items, so renaming one
     * changes which saved default still matches.
     */
    private String vizerServer = "Vizer";
    private String futebolServer = "Futebol Online 1";
    private String overflixServer= "Overflix";
    private String mmfilmesServer = "MMFilmes HD";

    /**
     * commitFragment places this fragment in the container, so it must be assigned before every
     * call to commitFragment.
     */
    private Fragment currentFragment=null;
    private String netcineServer="Play Filmes";
    private String principalServer="Principal";





    /**
     * Asks for confirmation, then fires a plain-text ACTION_SEND with a fixed message; Cancelar
     * does nothing.
     */
    private void shareApp() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Compartilhar?");
        dialog.setIcon(R.drawable.ic_menu_share);
        dialog.setMessage("Por favor, selecione seu app de Mensagens");

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT,
                        "Que baixar e assistir qualquer filme, série ou anime? E ainda assistir jogos de futebol ao vivo. Baixe agora NetCinePlay: https://play.google.com/store/apps/details?id=com.soltatro.netcineplay");
                HomeScreenActivity.this.startActivity(send);
            }
        });

        dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });

        dialog.create().show();
    }

    private void sendFeedback() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("FeedBack?");
        dialog.setMessage("Por favor, selecione seu app de Email");

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent send = new Intent(android.content.Intent.ACTION_SEND);
                // the mail type lets the e-mail apps take the intent
                send.setType("message/rfc822");


                send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});


                send.putExtra(Intent.EXTRA_SUBJECT, "NetCine Play v4.7");

                startActivity(send);
            }
        });

        dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });

        dialog.create().show();
    }

    private void showDownloads() {

        currentFragment=new DownloadFragment();

        commitFragment();

        // Each show method logs one event whose name and parameter identify the screen that was
        // opened.
        Bundle p =new Bundle();
        p.putString("open_downloads","downloads");
        analytics.logEvent("downloads_aberto", p);
    }

    private void commitFragment() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes every fragment in home_content before adding the new one; a fragment not
        // yet added has a null tag, so it is added untagged.
        transaction.replace(R.id.home_content, currentFragment, currentFragment.getTag());

        // The commit is scheduled rather than run at once; the swap happens on a later main-thread
        // pass.
        transaction.commit();

    }

    private void showFutebol() {
        currentFragment=new BrowserFragment();
        Bundle b=new Bundle();
        // The page to load reaches BrowserFragment as its key_link argument.
        b.putString("key_link","https://futebolonline1.com/");
        currentFragment.setArguments(b);

        commitFragment();

        Bundle p =new Bundle();
        p.putString("open_esportes",futebolServer);
        analytics.logEvent("esportes_aberto", p);
    }

    private void showMmfilmes() {

        currentFragment=new MmhdFragment();

        commitFragment();

        Bundle p =new Bundle();
        p.putString("open_mmhd",mmfilmesServer);
        analytics.logEvent("mmhd_aberto", p);
    }

    private void showNetcine() {

        currentFragment=new NetcineHomeFragment();

        commitFragment();

        Bundle p =new Bundle();
        p.putString("open_netcine",netcineServer);
        analytics.logEvent("netcine_aberto", p);
    }

    /**
     * Picks the first screen: the downloads list for KEYF equal to fragmentdownload, nothing for
     * any other non-null key, and otherwise the saved default server after an update check is
     * started.
     */
    private void loadInitialFragment(Bundle savedInstanceState) {

        int menuId;
        if(launchKey!= null) {
            if (launchKey.equals("fragmentdownload")) {

                DownloadFragment downloadFragment = new DownloadFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // a recreated screen already holds the restored download list
                if (savedInstanceState == null) {
                    transaction.add(R.id.home_content, downloadFragment);
                }
                transaction.commit();

                // The drawer marks the downloads entry on this path too.
                menuId = R.id.downloadsmenu;
            }else{
                // Leaves the container empty and no drawer item checked.
                return;
            }
        }
        else {
            // Runs on every creation of a normal launch; it works in the background and may later
            // show a dialog on this activity.
            new UpdateCheckTask(this).execute();
            //fetch json update

            //abre servidor padrao
            if (vizerServer.equals(preferences.getString(getString(R.string.serverDefauld), vizerServer))) {
                showVizer();
                menuId = R.id.menu_vizer;
            } else if (principalServer.equals(preferences.getString(getString(R.string.serverDefauld), principalServer))) {
                showPrincipal();
                menuId = R.id.menu_principal;
            } else if (mmfilmesServer.equals(preferences.getString(getString(R.string.serverDefauld), mmfilmesServer))) {
                showMmfilmes();
                menuId = R.id.menu_mmfilmes;
            } else if (futebolServer.equals(preferences.getString(getString(R.string.serverDefauld), futebolServer))) {
                showFutebol();
                menuId = R.id.menu_futebol;
            } else if (overflixServer.equals(preferences.getString(getString(R.string.serverDefauld), overflixServer))) {
                showOverflix();
                menuId = R.id.menu_overflix;
            }else if (netcineServer.equals(preferences.getString(getString(R.string.serverDefauld), netcineServer))) {
                showNetcine();
                menuId = R.id.menu_netcine;
            }else {
                // Shows the same fragment as vizerServer but logs no analytics event.
                currentFragment=new VizerFragment();
                commitFragment();
                menuId = R.id.menu_vizer;
            }
        }

        //marca o servidor marcado como opcao padrao.
        navigationView.setCheckedItem(menuId);

    }

    private void showOverflix() {

        currentFragment=new OverflixFragment();

        commitFragment();

        Bundle p =new Bundle();
        p.putString("open_overflix",overflixServer);
        analytics.logEvent("overflix_aberto", p);
    }

    private void showPrincipal() {

        currentFragment=new NetcineFragment();

        commitFragment();

        Bundle p =new Bundle();
        p.putString("open_principal",principalServer);
        analytics.logEvent("principal_aberto", p);
    }



    private void showServerDialog() {
        // Stays 0 (the vizerServer item) when nothing is saved, when vizerServer is saved, or when
        // the saved value is unknown.
        int selecteds = 0;
        selectedServer = null;
        if(!vizerServer.equals(preferences.getString(getString(R.string.serverDefauld), vizerServer))) {
            if (principalServer
                    .equals(preferences.getString(getString(R.string.serverDefauld), principalServer))) {
                selecteds = 1;
            } else if (mmfilmesServer
                    .equals(preferences.getString(getString(R.string.serverDefauld), mmfilmesServer))) {
                selecteds = 2;
            } else if (futebolServer
                    .equals(preferences.getString(getString(R.string.serverDefauld), futebolServer))) {
                selecteds = 3;
            } else if (overflixServer
                    .equals(preferences.getString(getString(R.string.serverDefauld), overflixServer))) {
                selecteds = 4;
            }else if (netcineServer
                    .equals(preferences.getString(getString(R.string.serverDefauld), netcineServer))) {
                selecteds = 5;
            }
        }

        // This order fixes the index meaning, 0 through 5, and must match the selecteds numbers
        // set above.
        final CharSequence[] servers = {vizerServer,principalServer,mmfilmesServer,futebolServer,overflixServer,netcineServer};
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Selecione o seu servidor padrão");

        dialog.setSingleChoiceItems(servers, selecteds, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A tap only records the choice; nothing is saved until Salvar.
                selectedServer = servers[which].toString();
            }
        });

        dialog.setPositiveButton("Salvar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // If no item was tapped, nothing is written even though the preselected item shows
                // as checked.
                if(selectedServer!=null) {
                    // The new default takes effect only at the next loadInitialFragment, not on
                    // the current screen.
                    preferences.edit().putString(getString(R.string.serverDefauld), selectedServer).apply();

                    if (!isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(HomeScreenActivity.this, "Salvo", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });

        Dialog serverDialog = dialog.create();

        if(!isFinishing()) {
            serverDialog.show();
        }

    }

    private void showVizer() {

        currentFragment=new VizerFragment();

        commitFragment();

        Bundle p =new Bundle();
        p.putString("open_vizer",vizerServer);
        analytics.logEvent("vizer_aberto", p);
    }

    /**
     * Only one listener exists at a time, kept on the application object.
     */
    public interface BackPressListener {
        void onBackRequested();
    }

    public void registerBackListener(BackPressListener backListener) {
        // Replaces any earlier listener.
        NetCineApp.getInstance().setBackListener(backListener);
    }



    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Favorites opens without an analytics event; an unknown id swaps nothing but the drawer
        // still closes.
        if (id == R.id.downloadsmenu) {

            showDownloads();

        } else if (id == R.id.menu_favorito) {

            currentFragment=new FavoritosFragment();

            commitFragment();

        }else if(id== R.id.menu_vizer) {

            showVizer();

        }else if (id==R.id.menu_principal) {
            showPrincipal();

        }else if (id == R.id.menu_mmfilmes) {
            showMmfilmes();

        }else if (id == R.id.menu_futebol) {
            showFutebol();

        }else if (id == R.id.menu_overflix) {
            showOverflix();

        }else if (id == R.id.menu_netcine) {
            showNetcine();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Returning true shows the tapped item as selected.
        return true;
    }

    @Override
    public void onBackPressed() {

       // commitFragment adds fragments untagged, so only a fragment added elsewhere with this tag
       // is found here.
       Fragment fragment =getSupportFragmentManager().findFragmentByTag("updateSourcePage");

        if (fragment != null) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Removing it is all this press does. super.onBackPressed is never called, so back
            // finishes the activity only through a listener such as askToLeave, and does nothing
            // when none is registered.
            transaction.remove(fragment);
            transaction.commit();


        } else if (NetCineApp.getInstance().getBackListener() != null) {
            NetCineApp.getInstance().getBackListener().onBackRequested();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Splash transition effect
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        //Init analytics
        analytics = FirebaseAnalytics.getInstance(this);


        //Set home UI.
        setContentView(R.layout.activity_home);

        launchKey = getIntent().getStringExtra("KEYF");

        //preferences holding the default server
        preferences = getSharedPreferences("server_defauld", Context.MODE_PRIVATE);

        //toolbar, setup drawer and navigation view.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // syncState sets the toolbar's drawer icon to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        toggle.syncState();

        // navigationView and preferences must be set before loadInitialFragment runs, since it
        // uses both.
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //load the requested fragment or the default server.
        loadInitialFragment(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every case still falls through to super.onOptionsItemSelected, and its result is
        // returned.
        switch (id) {

            case R.id.menu_main_sever_padra:

                showServerDialog();

                break;
            case R.id.menu_main_feed:

                sendFeedback();

                break;
            case R.id.menu_main_termos:
                // ACTION_VIEW opens the policy page in whatever app handles web addresses.
                String url = "https://privacy.example/policy.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.menu_main_compar:

                shareApp();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


}
