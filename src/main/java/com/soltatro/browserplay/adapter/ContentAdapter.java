/*
 * Binds a list of MovieItem entries to RecyclerView rows built from item_conteudo. Each row shows
 * the title, year, info and language text plus a cover image loaded with Glide. The bookmark
 * button toggles the item in a favorites store in the "FAVORITOS" SharedPreferences, held as two
 * parallel JSON string lists under "links" and "title", and updateFavorite re-reads that store to
 * pick the filled or outline icon. Tapping a row starts PlayerActivity with the item's link in the
 * "keyplay" extra, and a long press shows the title in a toast.
 */
package com.soltatro.browserplay.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltatro.browserplay.PlayerActivity;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.model.MovieItem;

import java.util.ArrayList;
import java.util.List;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder> {

    /**
     * Used for inflation, preferences, Glide and starting activities; the click handlers cast it
     * to Activity, so it must be an Activity or those handlers throw ClassCastException.
     */
    private Context context;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read the caller's list
     * directly.
     */
    private List<MovieItem> items;


    public ContentAdapter(Context context, List<MovieItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's root LayoutParams are applied.
        View view = LayoutInflater.from(context).inflate(R.layout.item_conteudo, parent,false);
        return new ContentViewHolder(view);
    }

    /**
     * Non-static so its listeners can reach the adapter's context.
     */
    class ContentViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageButton favoriteButton;
        ProgressBar progressBar;
        private TextView nameText, dateText, minutesText, qualityText;

        ContentViewHolder(final View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.ImageView);
            this.nameText = (TextView) itemView.findViewById(R.id.Nome);
            this.minutesText = (TextView) itemView.findViewById(R.id.minutos);
            this.dateText = (TextView) itemView.findViewById(R.id.data);
            this.qualityText = (TextView) itemView.findViewById(R.id.qualidade);
            this.favoriteButton = (ImageButton) itemView.findViewById(R.id.favoritobutton);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progressConteudo);
        }

        /**
         * Picks the bookmark icon from the stored "links" list only: filled when the item's link
         * is in it, outline when it is absent or nothing has been stored yet. It runs on every
         * bind and after each toggle, so a recycled row never keeps another item's icon.
         */
        private void updateFavorite(MovieItem item) {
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

        /**
         * Fills the row and registers all three listeners again on each bind; the anonymous
         * listeners capture this item, so a recycled holder always acts on the item it currently
         * shows.
         */
        private void bind(MovieItem item) {
            this.nameText.setText(item.getTitle());

            this.dateText.setText(item.getYear());

            this.minutesText.setText(item.getInfo());

            this.qualityText.setText(item.getLanguage());

            updateFavorite(item);

            // When the load fails, the error drawable is shown in the ImageView, for example for
            // an unreachable image URL.
            RequestBuilder<Drawable> bitmapRequestBuilder = Glide.with(context).load(item.getImageUrl())
                    .error(R.drawable.ic_window_close);
            // Both callbacks hide the spinner, so it goes away whether the image arrives or fails;
            // returning false lets Glide still put the resource or error drawable into the view.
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

                    // Only the removal branch replaces this message; adding to an existing list
                    // and starting a new one both keep it.
                    String text = "Adicionado as favoritos";

                    // The two lists are parallel: the title at index i belongs to the link at
                    // index i. They are updated in place only when both keys are present; if
                    // either is missing, both are rewritten as one-element lists holding just this
                    // item.
                    if (gsonlinks != null && gsontitle != null) {
                        Gson gson = new Gson();
                        ArrayList<String> links = gson.fromJson(gsonlinks,
                                new TypeToken<ArrayList<String>>(){}.getType());
                        ArrayList<String> title = gson.fromJson(gsontitle,
                                new TypeToken<ArrayList<String>>(){}.getType());

                        if (links.contains(item.getLink())) {
                            // The title is removed by position before the link is removed, because
                            // indexOf needs the link still in the list, and the int argument
                            // selects remove(int), not remove(Object). Example: links [a,b,c] with
                            // b tapped gives index 1, so titles keep entries 0 and 2.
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
                    // (N_MR1); the stored change has already been applied either way.
                    if (!((Activity) context).isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                    // apply() updates the in-memory preferences at once, so this re-read sees the
                    // list just written.
                    updateFavorite(item);
                }
            });
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    if (!item.getLink().contains("http")){
                        intent = new Intent(context, PlayerActivity.class);
                        intent.putExtra("keyplay", "http:" + item.getLink());
                    }else {
                        intent = new Intent(context, PlayerActivity.class);
                        intent.putExtra("keyplay", item.getLink());
                    }

                    context.startActivity(intent);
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
