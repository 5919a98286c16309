/*
 * Binds a list of season items to rows that show each title and a watched checkbox. Watched marks
 * persist as a JSON string list under the key "temporadas" in the private preferences file
 * "Marcador_Temporadas". Each mark is the series title joined to the season title with all
 * whitespace removed. Tapping a row adds an episode fragment, unless an episode, player or link
 * fragment is already present. It then removes the series fragment tagged "TEM" in a second
 * transaction. The context must be an AppCompatActivity.
 */
package com.soltatro.browserplay.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.finder.EpisodeFragment;
import com.soltatro.browserplay.finder.GetLinkFragment;
import com.soltatro.browserplay.fragments.PlayerSelectFragment;
import com.soltatro.browserplay.fragments.SeriesFragment;
import com.soltatro.browserplay.model.EpisodeItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder> {

    /**
     * Used to inflate rows and open preferences, and cast to AppCompatActivity to reach the
     * fragment manager.
     */
    private Context context;
    /**
     * Stored as given, so the row count follows this list; a null list throws when the count is
     * read.
     */
    private List<EpisodeItem> seasons;
    /**
     * Passed unchanged to the episode fragment as "open", while dubPrefix gets the season digits
     * appended.
     */
    private final String openPrefix;
    private final String dubPrefix;
    /**
     * Serves both as the prefix of every watched-mark key and in the "Tem" label passed on.
     */
    private final String seriesTitle;

    public SeasonAdapter(Context context, List<EpisodeItem> seasons,
                         String openPrefix, String dubPrefix,String seriesTitle) {
        this.context = context;
        this.openPrefix = openPrefix;
        this.dubPrefix = dubPrefix;
        this.seriesTitle = seriesTitle;
        this.seasons = seasons ;
    }



    @Override
    public int getItemCount(){
        return seasons.size();
    }

    @Override
    public void onBindViewHolder(SeasonViewHolder holder, int position){
        holder.bind(seasons.get(position));

    }


    @Override
    public SeasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_temporadas, parent, false);

        return new SeasonViewHolder(view);
    }
    class SeasonViewHolder extends RecyclerView.ViewHolder {

        private TextView seasonName;
        private CheckBox watchedCheckBox;
        private RelativeLayout watchedLayout;

        SeasonViewHolder(View view){
            super(view);
            // If the inflated layout lacks this id the field stays null and bind leaves the row
            // untouched.
            seasonName = view.findViewById(R.id.temporadaName);
            watchedCheckBox = view.findViewById(R.id.checkboxJaAssistiT);
            watchedLayout = view.findViewById(R.id.checkboxJaAssistiTemL);

        }

        /**
         * Runs on every bind because holders are recycled. Each path that finds no mark sets the
         * box to false, so a reused row never keeps a previous season's check.
         */
        private void updateCheckState(EpisodeItem episode) {


            SharedPreferences sharedPreferences = context.getSharedPreferences("Marcador_Temporadas", Context.MODE_PRIVATE);

            // Obter a lista de temporadas marcadas do SharedPreferences
            String json = sharedPreferences.getString("temporadas", null);

            // For series "My Show" and season "Season 2" the key is "MyShowSeason2"; the lookup
            // below is an exact string match.
            String valid = seriesTitle.replaceAll("\\s+", "")+episode.getTitle().replaceAll("\\s+", "");

            // Verificar se o json não é nulo e restaurar a lista de temporadas marcadas
            if (json != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<String>>() {}.getType();
                ArrayList<String> tempList = gson.fromJson(json, type);

                if (tempList.contains(valid)) {
                    watchedCheckBox.setChecked(true);
                } else {
                    watchedCheckBox.setChecked(false);
                }
            } else {
                watchedCheckBox.setChecked(false);
            }
        }

        /**
         * Listeners are re-set on each bind so they capture the item now shown rather than the one
         * previously bound to this holder.
         */
        private void bind(final EpisodeItem item){
            if (seasonName != null) {
                seasonName.setText(item.getTitle());


                updateCheckState(item);

                watchedLayout.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {

                                                     }
                                                 });


                // A CheckBox flips its own checked state before this listener runs. The listener
                // toggles the key's membership in the stored list, so storage follows the box when
                // the two started in agreement.
                watchedCheckBox.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View view) {


                                                           SharedPreferences sharedPreferences = context.getSharedPreferences("Marcador_Temporadas", Context.MODE_PRIVATE);

                                                           String json = sharedPreferences.getString("temporadas", null);
                                                           // Each branch below writes the whole list back as
                                                           // JSON and applies it. apply updates the in-memory
                                                           // preferences at once and writes to disk in the
                                                           // background.
                                                           SharedPreferences.Editor editor = sharedPreferences.edit();


                                                           String valid = seriesTitle.replaceAll("\\s+", "")+item.getTitle().replaceAll("\\s+", "");

                                                           ArrayList<String> tempList;

                                                           // Verificar se o json não é nulo e restaurar a lista de temporadas marcadas
                                                           if (json != null) {
                                                               tempList = new Gson().fromJson(json,  new TypeToken<ArrayList<String>>() {}.getType());

                                                               // remove(Object) drops only the first matching
                                                               // string; add never checks for duplicates, but it is
                                                               // reached only when the key is absent.
                                                               if (tempList.contains(valid)) {
                                                                   // Remover a temporada da lista
                                                                   tempList.remove(valid);

                                                                   // Atualizar a lista no SharedPreferences
                                                                   editor.putString("temporadas", new Gson().toJson(tempList));
                                                                   editor.apply();

                                                               } else {
                                                                   // Adicionar a temporada à lista
                                                                   tempList.add(valid);

                                                                   // Atualizar a lista no SharedPreferences
                                                                   editor.putString("temporadas", new Gson().toJson(tempList));
                                                                   editor.apply();

                                                               }
                                                           } else {
                                                               // Criar uma nova lista e adicionar a primeira temporada
                                                               tempList = new ArrayList<>();
                                                               // With no stored list yet, the first mark starts a
                                                               // fresh one-element list.
                                                               tempList.add(valid);

                                                               // Salvar a lista no SharedPreferences
                                                               editor.putString("temporadas", new Gson().toJson(tempList));
                                                               editor.apply();

                                                           }

                                                       }

                                                   });


                itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Keeps only digits, so "Season 2" gives "2" and "Season 1 Part 2" gives
                        // "12"; a title with no digits gives an empty string.
                        String ep = item.getTitle().replaceAll("[^0-9]", "");

                        // Throws ClassCastException if the adapter was built with a context that
                        // is not an AppCompatActivity.
                        FragmentManager fragmento = ((AppCompatActivity) context).getSupportFragmentManager();

                        FragmentTransaction transaction = fragmento.beginTransaction();

                        EpisodeFragment episodefilmefragment = (EpisodeFragment) fragmento.findFragmentByTag("EP");
                        PlayerSelectFragment selectfragment = (PlayerSelectFragment) fragmento.findFragmentByTag("playerFilme");

                        GetLinkFragment linkfragment = (GetLinkFragment) fragmento.findFragmentByTag("getlink");

                        // An open episode, player or link fragment blocks a second episode
                        // fragment from being stacked on repeated taps.
                        if (episodefilmefragment == null && selectfragment == null && linkfragment == null) {


                            EpisodeFragment frag = new EpisodeFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("key_link", item.getLink());

                            bundle.putString("open", openPrefix);
                            // For dubPrefix "abc" and ep "2" this passes "abc2"; "Tem" then
                            // becomes e.g. "My Show T2".
                            bundle.putString("dub", dubPrefix+ ep);

                            bundle.putString("Tem", seriesTitle + " T" + ep);

                            frag.setArguments(bundle);

                            // The "EP" tag added here is what the lookup above finds on the next
                            // tap, which keeps that tap from adding another.
                            transaction.add(R.id.home_content, frag, "EP");
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            transaction.commit();

                        }


                        // This second transaction runs whether or not the episode fragment was
                        // added, so the "TEM" series fragment is removed in both cases.
                        fragmento = ((AppCompatActivity) context).getSupportFragmentManager();
                        transaction = fragmento.beginTransaction();


                        SeriesFragment temporadafragment = (SeriesFragment) fragmento.findFragmentByTag("TEM");
                        if (temporadafragment != null) {
                            transaction.remove(temporadafragment);
                        }


                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        // Commits even when nothing was found to remove.
                        transaction.commit();


                    }

                });

            }
        }


    }
}
