package com.soltatro.browserplay.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.adapter.SeasonAdapter;
import com.soltatro.browserplay.fetch.EpisodeTask;
import com.soltatro.browserplay.model.EpisodeItem;
import com.soltatro.browserplay.servidores.FavoritosFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the episode list for one link. While on screen it is the activity's back-press listener.
 * The list survives recreation through the saved state.
 */
public class SeriesFragment extends BaseFragment implements HomeScreenActivity.BackPressListener {

    private RecyclerView recyclerView;
    private String title;
    private CheckBox subtitleCheckBox;
    private View languageSelector;
    private CheckBox dubCheckBox;
    private ArrayList<EpisodeItem> episodes;
    private SeasonAdapter adapter;
    private String link;
    private String type;
    private TextView errorText;

    private ProgressBar progressBar;

    /**
     * Carrega a lista de episódios do link atual.
     */
    private void loadEpisodes() {
        EpisodeTask task = new EpisodeTask(this);
        task.execute(link);
    }

    /**
     * Configura o RecyclerView com o layout flex e o adapter de temporadas.
     */
    private void setupRecyclerView() {
        FlexboxLayoutManager manager = new FlexboxLayoutManager(getHomeActivity());
        manager.setFlexWrap(FlexWrap.WRAP);
        manager.setJustifyContent(JustifyContent.SPACE_BETWEEN);
        manager.setAlignItems(AlignItems.CENTER);
        recyclerView.setLayoutManager(manager);
        // The adapter starts with "#dub" to match the dub checkbox checked by default. The
        // checkbox listeners later swap in an adapter with "#leg" or "#dub".
        adapter = new SeasonAdapter(
                getContext(), episodes,
                type, "#dub", title);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Exibe o fragmento principal com base no tipo de conteúdo atual (filmes, séries, etc.)
     */
    private void showContentForType() {
        // Obtendo o FragmentManager para realizar transações de fragmentos
        FragmentManager fm = getHomeActivity().getSupportFragmentManager();

        // Inicia uma nova transação
        FragmentTransaction ft = fm.beginTransaction();

        // Tentando encontrar e remover o fragmento com a tag "TEM", se ele existir
        SeriesFragment fragmento2 = (SeriesFragment) fm.findFragmentByTag("TEM");
        // The "TEM" fragment is removed only if present. The listener switch below and the
        // transition still run when it is absent.
        if (fragmento2 != null) {
            ft.remove(fragmento2); // Remove o fragmento "TEM"
        }

        // Exibe o fragmento apropriado baseado no tipo de conteúdo
        switch (type) {
            case "series":
                NetCineSeriesFragment.getInstance().setHomeListener();
                break;
            case "filmes":
                NetcineSeriesFragment.getInstance().setHomeListener();
                break;
            case "favorites":
                FavoritosFragment.getInstance().setHomeListener();
                break;
            default:
                NetCineHomeFragment.getInstance().setHomeListener();
                break;
        }

        // Define a transição de fragmentos e finaliza a transação
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.commit(); // Confirma a transação
    }

    /**
     * Registra este fragmento para tratar botões de navegação (como "voltar").
     */
    private void registerCallback() {
        getHomeActivity().registerBackListener(this);
    }

    /**
     * Infla o layout do fragmento e inicializa os componentes de interface.
     *
     * @param inflater           O objeto usado para inflar o layout do fragmento.
     * @param container          O container pai onde o layout do fragmento será inserido (pode ser null).
     * @param savedInstanceState Se não for nulo, reconstrói o fragmento a partir de um estado salvo anteriormente.
     * @return A view inflada correspondente ao layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Infla o layout XML e define o fragmento raiz da view
        View rootView = inflater.inflate(R.layout.series_conteudo, container, false);

        // Verifica se existem argumentos associados ao fragmento
        if (getArguments() != null) {
            // Recupera parâmetros passados ao fragmento
            link = getArguments().getString("key_link");
            // A link without "https" is treated as a path and gets the site base prepended. The
            // test is a substring match, so a link with "https" anywhere is left as it is.
            if (link != null && !link.contains("https")) {
                link = "https://mfilmeshd.com" + getArguments().getString("key_link");
            }
            type = getArguments().getString("open");
            title = getArguments().getString("name");
        }

        // Referencia para o progress bar do layout
        progressBar = rootView.findViewById(R.id.netcineSeriesProgressBar);

        // Inicializa outros componentes de interface com base no layout
        languageSelector = rootView.findViewById(R.id.idiomaselect);
        subtitleCheckBox = rootView.findViewById(R.id.checkboxLeg);
        dubCheckBox = rootView.findViewById(R.id.checkboxDubla);
        errorText = rootView.findViewById(R.id.ndNetSeries);
        // Dub is preselected so the checkboxes agree with the "#dub" adapter built in
        // setupRecyclerView.
        dubCheckBox.setChecked(true); // Define a opção padrão do checkbox como "dublado"
        recyclerView = rootView.findViewById(R.id.recycler_netcine_series); // Recupera o RecyclerView

        // Verifica se há um estado salvo para restaurar a lista de temporadas
        if (savedInstanceState != null) {
            // Restores the list written under "temporada_key" in onSaveInstanceState, so a
            // recreated fragment fetches again only when that list is empty.
            episodes = savedInstanceState.getParcelableArrayList("temporada_key");
            if (episodes.isEmpty()) loadEpisodes();
        } else {
            // Cria uma nova lista vazia e carrega os dados
            episodes = new ArrayList<>();
            loadEpisodes(); // Método para carregar os dados
        }
        // Must run after episodes is assigned, because the adapter keeps that list reference.
        setupRecyclerView();
        registerCallback();

        // The two checkboxes act as a pair: clicking one unchecks the other, and clicking the
        // checked one re-checks it, so exactly one stays selected. Each click builds a new adapter
        // over the same list with the matching tag.
        subtitleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter = new SeasonAdapter(getContext(), episodes, type, "#leg", title);
                recyclerView.setAdapter(adapter);
                if (subtitleCheckBox.isChecked()) {
                    dubCheckBox.setChecked(false);
                } else {
                    subtitleCheckBox.setChecked(true);
                }
            }
        });
        dubCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter = new SeasonAdapter(getContext(), episodes, type, "#dub", title);
                recyclerView.setAdapter(adapter);
                if (dubCheckBox.isChecked()) {
                    subtitleCheckBox.setChecked(false);
                } else {
                    dubCheckBox.setChecked(true);
                }
            }
        });

        return rootView;
    }

    @SuppressLint("SetTextI18n")
    public void onEpisodesLoaded(final List<EpisodeItem> temporadaList) {
        // The list is refilled in place rather than reassigned, so the adapter's reference stays
        // valid. An empty result counts as a failure: the error text appears and the language
        // selector stays hidden.
        episodes.clear();
        episodes.addAll(temporadaList);
        adapter.notifyDataSetChanged();
        if (temporadaList.isEmpty()) {
            errorText.setText("Ocorreu um erro!");
            errorText.setVisibility(View.VISIBLE);
        } else {
            languageSelector.setVisibility(View.VISIBLE);
        }
    }

    public void openFilmPlayer(String onclick) {
        String playerLink = "h" + onclick.substring(onclick.indexOf("http") + 1, onclick.indexOf("')"));
        FragmentManager fm = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        PlayerSelectFragment fragmento2 = (PlayerSelectFragment) fm.findFragmentByTag("playerFilme");
        // A player opens only when no "playerFilme" fragment exists, so repeated clicks do not
        // stack players.
        if (fragmento2 == null) {
            Fragment fragmento = new PlayerSelectFragment();
            Bundle bdl = new Bundle();
            bdl.putString("key_link", playerLink);
            bdl.putString("key_name", title);
            bdl.putString("open", type);
            fragmento.setArguments(bdl);
            ft.add(R.id.home_content, fragmento, "playerFilme");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
            // Runs only after the player transaction is committed, in a separate transaction.
            showContentForType();
        }
    }

    @Override
    public void onBackRequested() {
        showContentForType();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current list so onCreateView can restore it without reloading.
        outState.putParcelableArrayList("temporada_key", this.episodes);
        super.onSaveInstanceState(outState);
    }

    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }
}
