package com.soltatro.browserplay.servidores;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.d_2;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.n;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.finder.BrowserFragment;

import java.lang.reflect.Field;

public class VizerFragment extends BaseFragment implements HomeScreenActivity.BackPressListener {

    private BottomNavigationView bottomNavigation;
    private SearchView searchView;
    private String searchUrl = "https://vizer.tv/pesquisar/";
    private Fragment currentFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.fragment_vizer, container, false);

        setupBottomNavigation(mainView, inflater, container);
        disableShiftMode(bottomNavigation);

        if (null == savedInstanceState){
            showHome();
        }

        getHomeActivity().setBackPressListener((HomeScreenActivity.BackPressListener) this);

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.m() {
            @Override
            public boolean a(String query) {
                return false;
            }

            @Override
            public boolean b(String query) {

                searchView.clearFocus();
                currentFragment = new BrowserFragment();
                Bundle arguments = new Bundle();
                arguments.putString("key_link", searchUrl + query);
                currentFragment.m(arguments);
                n transaction = getHomeActivity().h().a();
                transaction.b(R.id.main_content, currentFragment, currentFragment.M());
                transaction.a();
                searchView.clearFocus();
                return true;
            }
        });
        searchView.setQueryHint("Pesquisar");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g(true);
    }

    @Override
    public void onBackPressed() {
        d_2.a_2 builder = new d_2
                .a_2(getHomeActivity());
        builder.b("SAIR DO APP?");
        builder.a("Você tem certeza que deseja sair do aplicativo?");
        builder.b("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getHomeActivity().finish();
            }
        });
        builder.a("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        if (!getHomeActivity().isFinishing()) {
            builder.a().show();
        }
    }

    private void setupBottomNavigation(final View mainView, final LayoutInflater inflater, final ViewGroup container) {
        bottomNavigation =  (BottomNavigationView) mainView.findViewById(R.id.bottom_navigation_vizer);
        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.c_2() {
                    @Override
                    public boolean a(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_home_vizer:
                                showHome();
                                return true;
                            case R.id.action_series_vizer:
                                showSeries();
                                return true;
                            case R.id.action_filmes_vizer:
                                showMovies();
                                return true;
                            case R.id.action_perfil_vizer:
                                showProfile();
                                showProfileNotice(inflater, container);
                                return true;
                        }
                        return false;
                    }
                });
    }

    private void showHome(){
        currentFragment = new BrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("key_link", "https://vizer.tv/");
        currentFragment.m(arguments);
        n transaction = getHomeActivity().h().a();
        transaction.b(R.id.main_content, currentFragment, currentFragment.M());
        transaction.a();
    }

    private void showSeries(){
        currentFragment = new BrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("key_link", "https://vizer.tv/assistir/series");
        currentFragment.m(arguments);
        n transaction = getHomeActivity().h().a();
        transaction.b(R.id.main_content, currentFragment, currentFragment.M());
        transaction.a();
    }

    private void showMovies(){
        currentFragment = new BrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("key_link", "https://vizer.tv/assistir/filmes");
        currentFragment.m(arguments);
        n transaction = getHomeActivity().h().a();
        transaction.b(R.id.main_content, currentFragment, currentFragment.M());
        transaction.a();
    }

    private void showProfile(){
        currentFragment = new BrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("key_link", "https://vizer.tv/perfil");
        currentFragment.m(arguments);
        n transaction = getHomeActivity().h().a();
        transaction.b(R.id.main_content, currentFragment, currentFragment.M());
        transaction.a();
    }

    // Turns off the shifting mode of the menu view through reflection
    private static void disableShiftMode(BottomNavigationView view) {
        com.google.android.material.bottomnavigation.c_2 menuView = (com.google.android.material.bottomnavigation.c_2) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

    }

    public void hideBottomNavigation() {
        bottomNavigation.setVisibility(View.GONE);
    }

    public void showBottomNavigation() {
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    private void showProfileNotice(final LayoutInflater inflater, final ViewGroup container){
        final SharedPreferences prefs = getHomeActivity().getSharedPreferences("primeiro_aviso", Context.MODE_PRIVATE);
        boolean show = prefs.getBoolean(a(R.string.showPrimeiroAviso), true);
        if (show) {
            final View checkboxLayout = inflater.inflate(R.layout.download_notice_checkbox, container, false);
            final CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.showNoticeCheckbox);
            checkBox.setChecked(false);
            if (!getHomeActivity().isFinishing()){
                d_2.a_2 dialog = new d_2.a_2(getHomeActivity());
                dialog.a("Para ver seu perfil é preciso criar ou fazer login em uma conta! Você pode fazer isso escolhendo qualquer série ou filme e em seguida clique em curtir, então será pedido que você faço uma conta ou login!");
                dialog.b("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkBox.isChecked()) {
                            prefs.edit().putBoolean(a(R.string.showPrimeiroAviso), false).apply();
                        }
                    }
                });
                dialog.b(checkboxLayout);
                dialog.a().show();
            }
        }
    }


}
