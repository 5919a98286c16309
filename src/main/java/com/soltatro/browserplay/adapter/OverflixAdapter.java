/*
 * Binds a list of MovieItem objects to RecyclerView rows. onCreateViewHolder inflates
 * item_conteudo, and onBindViewHolder hands each item to ContentViewHolder.bind, which fills the
 * text views, loads the thumbnail with Glide and sets the row's tap, long-press and bookmark
 * listeners. The bookmark state is shared by every row through two JSON string lists in the
 * "FAVORITOS" preferences, and the icon is recomputed from them on each bind and after each
 * toggle. A tap sends the item's link to PlayerActivity under the "keyplay" extra.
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Each row shows a MovieItem's text fields and a thumbnail cut out of its image string. It also
 * has a bookmark toggle whose state lives in the "FAVORITOS" preferences.
 */
public class OverflixAdapter extends RecyclerView.Adapter<OverflixAdapter.ContentViewHolder> {

    /**
     * Used to inflate rows, read preferences, start Glide requests and launch PlayerActivity; the
     * long-press and bookmark handlers cast it to Activity.
     */
    private Context context;
    private List<MovieItem> items;

    /**
     * The list is kept by reference, not copied, so outside changes show only after the adapter is
     * notified.
     */
    public OverflixAdapter(Context context, List<MovieItem> items){
        this.context = context;
        this.items = items;
    }



    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position){
        // Each bind rewrites every view and listener of the holder, because RecyclerView reuses
        // holders for other positions.
        holder.bind(items.get(position));

    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout params of item_conteudo apply.
        View view = LayoutInflater.from(context).inflate(R.layout.item_conteudo, parent, false);
        return new ContentViewHolder(view);
    }
    class ContentViewHolder extends RecyclerView.ViewHolder {

        private ImageButton favoriteButton;
        private TextView nameText;
        private ImageView thumbnail;
        private TextView qualityText;
        private TextView minutesText;
        private TextView dateText;

        /**
         * Spinner over the thumbnail; the Glide listener hides it when the load ends, whether it
         * succeeded or failed.
         */
        ProgressBar progressBar;


        /**
         * All views are looked up once here and reused across binds.
         */
        ContentViewHolder(View view){
            super(view);
            thumbnail = view.findViewById(R.id.ImageView);
            nameText = view.findViewById(R.id.Nome);
            minutesText = view.findViewById(R.id.minutos);
            dateText = view.findViewById(R.id.data);
            qualityText = view.findViewById(R.id.qualidade);
            favoriteButton = view.findViewById(R.id.favoritobutton);
            progressBar = view.findViewById(R.id.progressConteudo);

        }

        /**
         * Only the "links" list decides the icon; "title" is never read here. An item counts as a
         * favourite only when its link equals a stored entry exactly.
         */
        private void updateFavoriteIcon(MovieItem item){
            // Preferences are read on every call, so a toggle made in any row shows up at the next
            // bind of every other row.
            SharedPreferences sharedPreferences = context.getSharedPreferences("FAVORITOS", Context.MODE_PRIVATE);
            String json = sharedPreferences.getString("links", null);

            // Verificar se o json não é nulo e restaurar a lista de favoritos
            if (json != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<String>>() {}.getType();
                // Gson needs the TypeToken to build an ArrayList of String; a plain class literal
                // would lose the element type.
                ArrayList<String> linksList = gson.fromJson(json, type);

                if (linksList.contains(item.getLink())) {
                    favoriteButton.setImageResource(R.drawable.ic_bookmark);
                } else {
                    favoriteButton.setImageResource(R.drawable.ic_bookmark_outline);
                }
            } else {
                // With nothing stored yet, every row shows the outline icon.
                favoriteButton.setImageResource(R.drawable.ic_bookmark_outline);
            }
        }

        private void bind(final MovieItem item){
            nameText.setText(item.getTitle());
            dateText.setText(item.getYear());
            minutesText.setText(item.getInfo());
            qualityText.setText(item.getLanguage());
            // Called on each bind so a recycled row never keeps the icon of the item it showed
            // before.
            updateFavoriteIcon(item);


//Define link formatado para imagem encontrada!
            int startIndex = item.getImageUrl().indexOf("http");
            int endIndex = item.getImageUrl().indexOf("')");
            String link = "h" + item.getImageUrl().substring(startIndex + 1, endIndex);


            // error() shows the close icon in place of the thumbnail when the load fails.
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(link).error(R.drawable.ic_window_close);
            requestBuilder.listener(new RequestListener<Drawable>() {
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                    progressBar.setVisibility(View.GONE);
                    // Returning false lets Glide go on and set the loaded image on the thumbnail.
                    return false;
                }
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    // Returning false here lets Glide show the error drawable set above.
                    return false;
                }
            });
            // into() also cancels any earlier request on this ImageView, so a recycled row does
            // not later receive the previous item's image.
            requestBuilder.into(thumbnail);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent;
                    if (!item.getLink().contains("http")) {
                        intent = new Intent(context, PlayerActivity.class);
                        intent.putExtra("keyplay", "http:" + item.getLink());
                        context.startActivity(intent);
                    } else {
                        intent = new Intent(context, PlayerActivity.class);
                        intent.putExtra("keyplay", item.getLink());
                        context.startActivity(intent);
                    }
                }

            });

            itemView.setOnLongClickListener(new View.OnLongClickListener(){
                public boolean onLongClick(View view){
                    // context must be an Activity or this cast throws. Toasts are skipped while
                    // the activity is finishing and on API level 25.
                    if (!((Activity)context).isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(context, item.getTitle(), Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            });

            favoriteButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){
                    // Favourites are two parallel lists stored as strings under "links" and
                    // "title". A removal drops the title at the index of the link.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("FAVORITOS", Context.MODE_PRIVATE);

                    // Obter a lista de favoritos existente do SharedPreferences
                    String json = sharedPreferences.getString("links", null);
                    String titleJson = sharedPreferences.getString("title", null);

                    // Stays as the "added" message unless the remove branch below runs.
                    String mensagem = "Adicionado as favoritos";
                    // Verificar se o json não é nulo e restaurar a lista de favoritos
                    if (json != null && titleJson != null) {
                        Gson gson = new Gson();
                        ArrayList<String> linksList = gson.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
                        ArrayList<String> titleList = gson.fromJson(titleJson, new TypeToken<ArrayList<String>>() {}.getType());



                        // Membership is decided by link alone; the title list only follows it by
                        // index.
                        if (linksList.contains(item.getLink())) {
                            // Remover o item da lista de favoritos
                            titleList.remove(linksList.indexOf(item.getLink()));
                            // The title index was taken on the line above while the link was still
                            // in the list; after this remove, indexOf would return -1.
                            // titleList.remove gets an int and so removes by index, while this
                            // call gets a String and removes the first equal link.
                            linksList.remove(item.getLink());

                            // Atualizar os links dos favoritos no SharedPreferences
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("links", new Gson().toJson(linksList));
                            editor.putString("title", new Gson().toJson(titleList));
                            // apply() writes to disk in the background but updates the in-memory
                            // values at once. That is why updateFavoriteIcon at the end already
                            // sees the new list.
                            editor.apply();

                            mensagem = "Removido dos favoritos";
                        } else {
                            // Adicionar o item à lista de favoritos
                            linksList.add(item.getLink());
                            // Appending to both lists keeps them the same length, so a link and
                            // its title share an index.
                            titleList.add(item.getTitle());

                            // Atualizar a lista de favoritos no SharedPreferences
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("links", new Gson().toJson(linksList));
                            editor.putString("title", new Gson().toJson(titleList));
                            editor.apply();

                        }
                    } else {
                        // Criar uma nova lista de favoritos e adicionar o primeiro item
                        ArrayList<String> linksList = new ArrayList<>();
                        ArrayList<String> titleList = new ArrayList<>();
                        // Reached when either key is missing; both keys are then overwritten with
                        // one-item lists.
                        linksList.add(item.getLink());
                        titleList.add(item.getTitle());

                        // Salvar a lista de favoritos no SharedPreferences
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("links", new Gson().toJson(linksList));
                        editor.putString("title", new Gson().toJson(titleList));
                        editor.apply();

                    }

                    if (!((Activity)context).isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
                    }

// Atualizar o item na lista
                    updateFavoriteIcon(item);

                }

            });



            //Abrir a seleção de players encontrados
            itemView.setOnClickListener(new View.OnClickListener() {
                // Setting the listener again replaces the one set earlier in bind, so only this
                // handler runs on a tap.
                public void onClick(View view) {
                    Intent intent;
                    if (!item.getLink().contains("http")) {
                        intent = new Intent(context, PlayerActivity.class);
                        intent.putExtra("keyplay", "http:" + item.getLink());
                        context.startActivity(intent);
                    } else {
                        intent = new Intent(context, PlayerActivity.class);
                        intent.putExtra("keyplay", item.getLink());
                        context.startActivity(intent);
                    }
                }

            });

            // This replaces the long-click listener set above; it shows the same toast with the
            // same guards.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if (!((Activity) context).isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(context, item.getTitle(), Toast.LENGTH_LONG).show();
                    }
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire when the finger lifts.
                    return true;

                }
            });

        }


    }
}
