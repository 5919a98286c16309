/*
 * Binds ShowItem entries to item_netcine rows showing the title, the description and a
 * Glide-loaded image. Each row's bookmark button toggles the item in the same "FAVORITOS"
 * preferences that ContentAdapter uses, as parallel JSON lists of links and titles under "links"
 * and "title". A row tap opens a fragment in R.id.home_content of the hosting AppCompatActivity,
 * chosen by the section string given at construction: SeriesFragment for sections containing
 * "series" or "filmes", NetcineDetailFragment otherwise. Before adding, the tap looks up related
 * fragments by tag and does nothing if one is already attached, so repeated taps don't stack
 * copies.
 */
package com.soltatro.browserplay.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.fragments.NetcineDetailFragment;
import com.soltatro.browserplay.fragments.PlayerSelectFragment;
import com.soltatro.browserplay.fragments.SeriesFragment;
import com.soltatro.browserplay.finder.EpisodeFragment;
import com.soltatro.browserplay.finder.GetLinkFragment;
import com.soltatro.browserplay.model.ShowItem;

import java.util.ArrayList;
import java.util.List;

public class NetcineAdapter extends RecyclerView.Adapter<NetcineAdapter.NetcineViewHolder> {

    /**
     * Decides which fragment a row tap opens and is passed on to that fragment as the "open"
     * argument; a null value takes the detail branch.
     */
    private final String section;
    /**
     * The click handlers cast it to Activity and to AppCompatActivity, so it must be an
     * AppCompatActivity.
     */
    private Context context;
    private List<ShowItem> items;

    public NetcineAdapter(Context context, List<ShowItem> items, String section) {
        this.context = context;
        this.section = section;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(NetcineViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public NetcineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_netcine, parent,false);
        return new NetcineViewHolder(view);
    }

    class NetcineViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageButton favoriteButton;
        private TextView nameText, minutesText;
        private ProgressBar progressBar;

        NetcineViewHolder(final View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.nImageView);
            this.nameText = (TextView) itemView.findViewById(R.id.nNome);
            this.minutesText = (TextView) itemView.findViewById(R.id.nminutos);
            this.favoriteButton = (ImageButton) itemView.findViewById(R.id.nfavoritobutton);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.nprogressConteudo);
        }

        /**
         * Reads only the "links" list: filled icon when the item's link is stored, outline when it
         * isn't or when nothing has been stored. It is called on bind and after each toggle, so a
         * recycled row shows this item's state.
         */
        private void updateFavorite(ShowItem item) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("FAVORITOS",
                    Context.MODE_PRIVATE);

            String gsonlinks = sharedPreferences.getString("links", null);

            if (gsonlinks != null){
                Gson gson = new Gson();
                ArrayList<String> links = gson.fromJson(gsonlinks,
                        new TypeToken<ArrayList<String>>(){}.getType());
                if (links.contains(item.getLink())) {
                    this.favoriteButton.setImageResource(R.drawable.ic_bookmark);
                } else {
                    this.favoriteButton.setImageResource(R.drawable.ic_bookmark_outline);
                }
            }else{
                this.favoriteButton.setImageResource(R.drawable.ic_bookmark_outline);
            }
        }

        private void bind(ShowItem item) {
            this.nameText.setText(item.getTitle());

            this.minutesText.setText(item.getDescription());

            updateFavorite(item);

            RequestBuilder<Drawable> bitmapRequestBuilder = Glide.with(context).load(item.getImageUrl());
            // Both callbacks hide the spinner whether the load succeeds or fails; returning false
            // leaves Glide to set the result into the view itself.
            bitmapRequestBuilder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                 DataSource dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                 boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            });
            bitmapRequestBuilder.into(image);

            this.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("FAVORITOS",
                            Context.MODE_PRIVATE);
                    String gsonlinks = sharedPreferences.getString("links", null);
                    String gsontitle = sharedPreferences.getString("title", null);

                    // Only the removal branch replaces this message.
                    String text = "Adicionado as favoritos";

                    // The title at each index belongs to the link at the same index. The lists are
                    // updated in place only when both keys exist; if either is missing, both are
                    // overwritten with one-element lists holding just this item.
                    if (gsonlinks != null && gsontitle != null) {
                        Gson gson = new Gson();
                        ArrayList<String> links = gson.fromJson(gsonlinks,
                                new TypeToken<ArrayList<String>>(){}.getType());
                        ArrayList<String> title = gson.fromJson(gsontitle,
                                new TypeToken<ArrayList<String>>(){}.getType());

                        if (links.contains(item.getLink())) {
                            // Takes the link's position before removing it, so the remove(int)
                            // overload drops the matching title. For example, links [a,b,c] with b
                            // tapped removes title index 1. Swapping these two lines would make
                            // indexOf return -1.
                            title.remove(links.indexOf(item.getLink()));
                            links.remove(item.getLink());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("links", new Gson().toJson(links));
                            editor.putString("title", new Gson().toJson(title));
                            editor.apply();
                            text = "Removido dos favoritos";
                        } else {
                            links.add(item.getLink());
                            title.add(item.getTitle());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("links", new Gson().toJson(links));
                            editor.putString("title", new Gson().toJson(title));
                            editor.apply();
                        }
                    }else {
                        ArrayList<String> links = new ArrayList<>();
                        ArrayList<String> title = new ArrayList<>();
                        links.add(item.getLink());
                        title.add(item.getTitle());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("links", new Gson().toJson(links));
                        editor.putString("title", new Gson().toJson(title));
                        editor.apply();
                    }
                    // The toast is skipped while the activity is finishing and on API level 25
                    // (N_MR1); the write has already happened either way.
                    if (!((Activity) context).isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                    // apply() updates the in-memory preferences immediately, so this re-read sees
                    // the list just written.
                    updateFavorite(item);
                }
            });
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
                    // The transaction is begun before the guards below; an early return just drops
                    // it uncommitted, so nothing is shown.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // && binds tighter than ||, so this means a non-null section containing
                    // "series" or "filmes"; a null section goes to the else branch.
                    if (section != null && section.contains("series") ||
                            section != null && section.contains("filmes")){
                        SeriesFragment seriesFragment = (SeriesFragment) fragmentManager.findFragmentByTag("TEM");
                        PlayerSelectFragment playerFragment = (PlayerSelectFragment) fragmentManager.findFragmentByTag("playerFilme");
                        EpisodeFragment episodeFragment = (EpisodeFragment) fragmentManager.findFragmentByTag("EP");
                        GetLinkFragment getLinkFragment = (GetLinkFragment) fragmentManager.findFragmentByTag("getlink");
                        // Returns when a series, player, episode or get-link fragment is already
                        // attached, so a second tap while one is open adds nothing.
                        if (seriesFragment != null ||
                                playerFragment != null ||
                                episodeFragment != null ||
                                getLinkFragment != null) return;
                        SeriesFragment fragment = new SeriesFragment();
                        Bundle bundle = new Bundle();
                        // The arguments carry the item link as "key_link", the section as "open"
                        // and the title as "name".
                        bundle.putString("key_link", item.getLink());
                        bundle.putString("open", section);
                        bundle.putString("name", item.getTitle());
                        fragment.setArguments(bundle);
                        // Uses add, not replace, so the list stays underneath; the "TEM" tag is
                        // what the guard above finds on the next tap.
                        fragmentTransaction.add(R.id.home_content,fragment,"TEM");
                    }else {
                        GetLinkFragment getLinkFragment = (GetLinkFragment) fragmentManager.findFragmentByTag("getlink");
                        NetcineDetailFragment detalhe = (NetcineDetailFragment) fragmentManager.findFragmentByTag("detalhe");
                        // Only an attached detail or get-link fragment blocks this branch; the
                        // detail fragment receives the link and section but no title.
                        if (detalhe != null || getLinkFragment != null) return;
                        NetcineDetailFragment detalheFragment = new NetcineDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("key_link", item.getLink());
                        bundle.putString("open", section);
                        detalheFragment.setArguments(bundle);
                        fragmentTransaction.add(R.id.home_content, detalheFragment, "detalhe");
                    }
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                }
            });
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!((Activity) context).isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(context, item.getTitle(), Toast.LENGTH_LONG).show();
                    }
                    // Returning true consumes the long press, so no click follows on release.
                    return true;
                }
            });
        }
    }
}
