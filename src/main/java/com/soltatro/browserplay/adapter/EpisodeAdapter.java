/*
 * Lists PlayerOption entries as episode rows built from item_episodios, each with a name and a
 * watched check box. Watched state is kept in the "Marcador_Episodios" SharedPreferences as a JSON
 * string list under "episodios". Each entry is the prefix plus the episode name with all
 * whitespace removed. updateCheckBox reads the list on bind, and a click on the check box toggles
 * the key. Tapping the row pulls a video address out of the option's URL and passes it, with the
 * prefix plus the name, to loadVideo on the EpisodeFragment returned by getInstance().
 */
package com.soltatro.browserplay.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.finder.EpisodeFragment;
import com.soltatro.browserplay.model.PlayerOption;

import java.util.ArrayList;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    /**
     * Joined to each episode name both for the watched key and for the label passed to loadVideo,
     * so rows under different prefixes keep separate watched state.
     */
    private final String prefix;
    private Context context;
    private List<PlayerOption> items;

    public EpisodeAdapter(Context context, List<PlayerOption> items, String prefix) {
        this.context = context;
        this.prefix = prefix;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        holder.bind(this.items.get(position));

    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_episodios, parent, false);
        return new EpisodeViewHolder(view);
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder{

        private TextView nameText;
        private CheckBox checkBox;
        private RelativeLayout checkBoxLayout;
        /**
         * Set only when the row is tapped, to the prefix plus the name with spaces kept, unlike
         * the whitespace-free watched key.
         */
        private String link;

        EpisodeViewHolder(final View itemView) {
            super(itemView);
            this.nameText = (TextView) itemView.findViewById(R.id.episodioName);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkboxJaAssistiEp);
            this.checkBoxLayout = (RelativeLayout) itemView.findViewById(R.id.checkboxJaAssistiEpL);
        }

        /**
         * Builds the watched key and checks the box only when that key is in the stored list. For
         * example, prefix "Season 1" and name "Ep 2" give "Season1Ep2". With nothing stored yet,
         * every box is unchecked. It runs on each bind, so a recycled row drops the previous
         * episode's state.
         */
        private void updateCheckBox(PlayerOption item, CheckBox episodeCheckBox){
            SharedPreferences sharedPreferences = context.getSharedPreferences("Marcador_Episodios",
                    Context.MODE_PRIVATE);
            String gsonlinks = sharedPreferences.getString("episodios", null);
            String s = prefix.replaceAll("\\s+", "") +
                    item.getName().replaceAll("\\s+", "");

            if (gsonlinks != null){
                Gson gson = new Gson();
                ArrayList<String> links = gson.fromJson(gsonlinks,
                        new TypeToken<ArrayList<String>>(){}.getType());
                if (links.contains(s)) {
                    episodeCheckBox.setChecked(true);
                } else {
                    episodeCheckBox.setChecked(false);
                }
            }else{
                episodeCheckBox.setChecked(false);
            }
        }

        private void bind(final PlayerOption item){
            nameText.setText(item.getName());

            updateCheckBox(item, checkBox);

            // Registering a listener makes the layout clickable, so taps on it are handled here
            // and not passed on to the row's listener.
            this.checkBoxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            // The CheckBox flips its own checked mark on click. This handler toggles the same key
            // in the stored list: it adds the key when absent, removes it when present, and
            // creates the list when none exists. It does not call updateCheckBox afterwards.
            this.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("Marcador_Episodios",
                            Context.MODE_PRIVATE);
                    String gsonlinks = sharedPreferences.getString("episodios", null);
                    String s = prefix.replaceAll("\\s+", "")
                            + item.getName().replaceAll("\\s+", "");
                    if (gsonlinks != null) {
                        Gson gson = new Gson();
                        ArrayList<String> links = gson.fromJson(gsonlinks,
                                new TypeToken<ArrayList<String>>(){}.getType());

                        if (links.contains(s)) {
                            links.remove(s);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("episodios", new Gson().toJson(links));
                            editor.apply();
                        } else {
                            links.add(s);

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("episodios", new Gson().toJson(links));
                            editor.apply();
                        }
                    }else {
                        ArrayList<String> links = new ArrayList<>();
                        links.add(s);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("episodios", new Gson().toJson(links));
                        editor.apply();
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    link = prefix + item.getName();
                    // Take the value after "key=" (up to "&" when a key2 parameter follows)
                    int startIndex = item.getUrl().indexOf("key=");
                    int endIndex = item.getUrl().indexOf("')");
                    // Starting one past the match drops the "k", so str begins with "ey=" and the
                    // first "=" in it is the one after key. Example: a URL ending in
                    // "key=//h/v&key2=x')" gives str "ey=//h/v&key2=x", and the key2 branch keeps
                    // "//h/v"; without key2, everything after that "=" up to "')" is kept.
                    String str = item.getUrl().substring(startIndex + 1, endIndex);
                    String info;
                    if (str.contains("key2")){
                        info = str.substring(str.indexOf("=") + 1, str.indexOf("&"));
                    }else {
                        info = str.substring(str.indexOf("=") + 1);
                    }
                    EpisodeFragment episodeFragment;
                    if (info.contains("https")){
                        episodeFragment = EpisodeFragment.getInstance();
                    }else {
                        episodeFragment = EpisodeFragment.getInstance();
                        info = "https:" + info;
                    }
                    episodeFragment.loadVideo(info, link);
                }
            });
        }
    }
}
