/*
 * Holds the videos found on a page in a thread-safe list and shows them as rows in a RecyclerView,
 * where each row can be checked, expanded, renamed, deleted, played, cast, copied or downloaded.
 * The adapter reads the shared list by position, so every add or remove is followed by a notify
 * call, and adding from another thread posts that call to the main looper. Checked rows go into
 * the DownloadBatch queue together, while a row's own download button puts it first in the batch
 * and restarts the download service with the batch's first item. The adapter's selectedPosition
 * marks the one expanded row, and subclasses supply refresh(), which runs after a row leaves the
 * list.
 */
package com.soltatro.browserplay.finder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltatro.browserplay.NetCineApp;
import com.soltatro.browserplay.NetCinePlayer;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.download.DownloadManager;
import com.soltatro.browserplay.download.queue.DownloadBatch;
import com.soltatro.browserplay.download.queue.DownloadItem;
import com.soltatro.browserplay.utils.AppUtils;
import com.soltatro.browserplay.utils.CustomButton;
import com.soltatro.browserplay.utils.InputDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subclasses only have to implement refresh(); the list, the adapter and the download queueing all
 * live here.
 */
abstract class VideoListController {
    private AppCompatActivity activity;
    private RecyclerView recyclerView;
    /**
     * Adapter positions index straight into this list, so it and the adapter must change together;
     * the CopyOnWriteArrayList lets addVideo run off the main thread while rows are being bound.
     */
    private List<FoundVideo> videos;

    /**
     * Wires a fresh VideoAdapter to the given RecyclerView with a vertical linear layout and row
     * dividers.
     */
    VideoListController(AppCompatActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(new VideoAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(AppUtils.createDividerDecoration(activity));
        // Tells RecyclerView that changes to the rows never change its own size, so it can skip
        // relayout of the parent.
        recyclerView.setHasFixedSize(true);
        this.videos = new CopyOnWriteArrayList<>();
    }

    /**
     * Removes checked rows by index; the i-- keeps the row that shifted into slot i from being
     * skipped, e.g. with [A checked, B checked, C] A goes at i=0, i returns to 0, B now at 0 is
     * removed, and C is kept.
     */
    void removeSelected() {
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).selected) {
                videos.remove(i);
                i--;
            }
        }
        // Positions have shifted, so any expanded row is collapsed rather than left pointing at a
        // different index.
        for (FoundVideo video : videos) {
            video.expanded = false;
        }
        // selectedPosition is reset because the index it held may now be out of range or belong to
        // another row.
        if(recyclerView.getAdapter() != null) {
            ((VideoAdapter) recyclerView.getAdapter()).selectedPosition = -1;
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Rebinds the same video list to another RecyclerView; the new adapter starts with
     * selectedPosition at -1.
     */
    void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(new VideoAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(AppUtils.createDividerDecoration(activity));
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Builds the row first, then adds it only if no row already has an equal link, so the link is
     * the key that decides duplicates.
     */
    void addVideo(String size, String type, String link, String filename, String page, boolean chunked, String website) {
        FoundVideo video = new FoundVideo();
        video.size = size;
        video.type = type;
        video.link = link;
        video.name = filename;
        video.page = page;
        video.chunked = chunked;
        video.website = website;

        boolean alreadyExists = false;
        for (FoundVideo existingVideo : videos) {
            if (existingVideo.link.equals(video.link)) {
                alreadyExists = true;
                break;
            }
        }

        if (!alreadyExists) {
            videos.add(video);
            // The notify is posted to the main looper because RecyclerView must be updated on the
            // UI thread, while this method may be called from another thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

    int getCount() {
        return videos.size();
    }

    /**
     * Called after startDownload or a confirmed delete removes a row, so subclasses can update
     * whatever depends on the list.
     */
    abstract void refresh();

    /**
     * Queues each checked row into the shared batch and saves once at the end; the rows stay in
     * the list and keep their checks.
     */
    void downloadSelected() {
        DownloadBatch downloadBatch = DownloadBatch.getInstance(activity);

        for (FoundVideo video: videos) {
            if (video.selected) {
                downloadBatch.enqueue(activity, toDownloadItem(video));
            }
        }

        downloadBatch.save(activity);
        if (!activity.isFinishing()) {
            {
                // The toast is skipped only on API level 25, and also when the activity is
                // finishing.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                    Toast.makeText(
                            activity,
                            "Download selecionados s\u00e3o enfileirados para download. V\u00e1 para o menu \"Downloads\"  para iniciar o download de v\u00eddeos",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    /**
     * Copies the seven download fields; the selected and expanded flags are list state only and
     * are not carried over.
     */
    private DownloadItem toDownloadItem(FoundVideo video) {
        DownloadItem item = new DownloadItem();
        item.size = video.size;
        item.type = video.type;
        item.link = video.link;
        item.name = video.name;
        item.page = video.page;
        item.chunked = video.chunked;
        item.website = video.website;
        return item;
    }

    /**
     * Binds rows from the outer videos list; selectedPosition is -1 when no row is expanded,
     * otherwise the index of the single expanded row.
     */
    class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
        int selectedPosition = -1;
        /**
         * Assigned in each holder's constructor, so it is only set once at least one row has been
         * created.
         */
        private FirebaseAnalytics firebaseAnalytics;

        /**
         * One object serves as the checkbox listener, the click listener for the row and its three
         * action buttons, and the layout listener that limits the name width.
         */
        class VideoViewHolder extends RecyclerView.ViewHolder
                implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
                ViewTreeObserver.OnGlobalLayoutListener {
            TextView sizeText;
            TextView nameText;
            CheckBox checkBox;
            View expandArea;
            CustomButton play;
            /**
             * False until onGlobalLayout has set the name's maximum width for the current content;
             * binding and renaming clear it.
             */
            boolean widthAdjusted = false;

            VideoViewHolder(View itemView) {
                super(itemView);
                sizeText = itemView.findViewById(R.id.videoFoundSize);
                nameText = itemView.findViewById(R.id.videoFoundName);
                checkBox = itemView.findViewById(R.id.videoFoundCheck);
                expandArea = itemView.findViewById(R.id.videoFoundExpand);
                play = itemView.findViewById(R.id.button_play);

                checkBox.setOnCheckedChangeListener(this);
                itemView.setOnClickListener(this);
                // Layout passes of the row, the size label and the checkbox all call
                // onGlobalLayout, which waits until all three have a width.
                itemView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                sizeText.getViewTreeObserver().addOnGlobalLayoutListener(this);
                checkBox.getViewTreeObserver().addOnGlobalLayoutListener(this);

                // Firebase Analytics
                firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                // The play button opens the four-option menu for this row's video.
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showItemOptions();
                    }
                });
            }

            /**
             * Offers to install the casting app; the market URI is tried first and, if no app
             * handles it, the web store page is opened instead.
             */
            private void showLocalCastPrompt() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Chromecast?");

                //define a mensagem
                builder.setMessage("Para usar Chromecast voc\u00ea precisar baixar o app \"LocalCast\"!");

                //define um botão como positivo
                builder.setPositiveButton("Baixar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=de.stefanpledl.localcast")));

                        } catch (android.content.ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=de.stefanpledl.localcast")));
                        }
                    }
                });
                //cria o AlertDialog
                if (!activity.isFinishing()) {
                    AlertDialog alerta = builder.create();
                    //Exibe
                    alerta.show();
                }

            }

            /**
             * getPackageInfo throws NameNotFoundException when the package is absent, so the catch
             * is how "not installed" is detected.
             */
            private boolean isLocalCastInstalled(PackageManager pm) {
                boolean app_installed;
                try {
                    pm.getPackageInfo("de.stefanpledl.localcast", 0);
                    app_installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    app_installed = false;
                }
                return app_installed;
            }

            /**
             * The label text is the clip's description, not its content; if the clipboard service
             * is null nothing is copied.
             */
            private void copyToClipboard(Context context, String text) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Link copiado!", text);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            }

            /**
             * Sends the link straight to the casting app when it is installed, otherwise only
             * prompts to install it.
             */
            private void playVideo(FoundVideo video) {
                boolean localCastInstalled = isLocalCastInstalled(activity.getPackageManager());

                if (localCastInstalled) {
                    launchLocalCast(video.link, video.name);

                } else {
                    showLocalCastPrompt();
                }
            }

            /**
             * On API 23 and up, first opens the system screen to exempt the app from battery
             * optimization when it is not already exempt, without waiting for an answer; then
             * returns true only if storage write is already granted, otherwise requests it with
             * code 1 and returns false, so the user must press download again after granting;
             * below API 23 it returns true.
             */
            @SuppressLint("BatteryLife")
            private boolean ensurePermissions(Context context) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    String packageName = context.getPackageName();
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        context.startActivity(intent);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        return true;
                    } else {
                        ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        return false;
                    }
                }
                return true;
            }

            /**
             * Puts this video next in the batch and saves the batch, then stops the download
             * service and resets DownloadManager. It then restarts the service with the fields of
             * whatever getFirst returns.
             */
            void startDownload() {

                // The row is read by its current adapter position; the same position is used again
                // for removal below.
                FoundVideo foundVideo = videos.get(getAdapterPosition());

                DownloadBatch downloadBatch = DownloadBatch.getInstance(activity);
                // enqueueNext puts this item ahead of the others, and the batch is saved before
                // getFirst reads the head that the service is restarted with.
                downloadBatch.enqueueNext(activity, toDownloadItem(foundVideo));
                downloadBatch.save(activity);

                DownloadItem downloadItem = downloadBatch.getFirst();

                // The service is stopped and DownloadManager reset before the extras are set, so
                // the restart begins from the batch head rather than continuing the earlier
                // download.
                Intent intent = NetCineApp.getInstance().getDownloadIntent();
                NetCineApp.getInstance().stopService(intent);
                DownloadManager.reset();

                intent.putExtra("link", downloadItem.link);
                intent.putExtra("name", downloadItem.name);
                intent.putExtra("type", downloadItem.type);
                intent.putExtra("size", downloadItem.size);
                intent.putExtra("page", downloadItem.page);
                intent.putExtra("chunked", downloadItem.chunked);
                intent.putExtra("website", downloadItem.website);

                NetCineApp.getInstance().startService(intent);

                // The row leaves the list once its download is handed off; selectedPosition is
                // cleared because positions shift after removal.
                videos.remove(getAdapterPosition());
                selectedPosition = -1;
                VideoAdapter.this.notifyDataSetChanged();
                refresh();

                // Marks in the downloadInProgress preferences that a download is running, under
                // the key from the emDownload string resource.
                activity.getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(activity.getString(R.string.emDownload), true)
                        .apply();

                if (!activity.isFinishing()) {
                    {
                        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                            Toast.makeText(activity, "Download em segundo plano. Verifique o menu de downloads para ver o progresso",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            /**
             * Menu indexes map to actions: 0 opens the in-app player, 1 opens any viewer for the
             * link, 2 casts, and 3 copies the link; 2 and 3 finish inside the switch, while 0 and
             * 1 build an intent that is started at the end.
             */
            void showItemOptions() {
                final FoundVideo video = videos.get(getAdapterPosition());
                String[] array = new String[]{
                        "Play",
                        "Abrir com",
                        "ChromeCast",
                        "Copiar link"
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Escolha uma op\u00e7\u00e3o!");
                builder.setItems(array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stays null only on the default branch, which returns before
                        // startActivity.
                        Intent intent = null;
                        Bundle bundle = new Bundle();
                        switch (which) {
                            case 3:
                                // Copiar link
                                copyToClipboard(activity, video.link);

                                if (!activity.isFinishing()) {
                                    {
                                        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                                            Toast.makeText(activity, "Link copiado", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }

                                bundle.putString("linkCopiado", "open_link");
                                firebaseAnalytics.logEvent("link_copiado", bundle);
                                return;
                            case 2:
                                // ChromeCast
                                bundle.putString("chromecast", "open_chrome");
                                firebaseAnalytics.logEvent("open_chromeCast", bundle);
                                playVideo(video);
                                return;
                            case 1:
                                // Abrir com
                                bundle.putString("play_com", "link");
                                firebaseAnalytics.logEvent("play_com", bundle);
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.link));
                                // setDataAndType replaces the data set above and fixes the MIME
                                // type to video/mp4 whatever the row's type field says.
                                intent.setDataAndType(Uri.parse(video.link), "video/mp4");

                                break;
                            case 0:
                                // Play
                                bundle.putString("play_personalizado", "play");
                                firebaseAnalytics.logEvent("play_personalizado", bundle);

                                intent = new Intent(activity, NetCinePlayer.class);
                                intent.putExtra("keyplay", video.link);
                                intent.putExtra("name_link", video.name);
                                break;
                            default:
                                return;
                        }
                        activity.startActivity(intent);
                    }
                });
                if (!activity.isFinishing()) {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            /**
             * Fills a row from its FoundVideo; size must be a decimal byte count when not null,
             * e.g. "1048576" is shown as about 1 MB, and a null size shows a single space.
             */
            void bindVideo(FoundVideo video) {
                String size = video.size;
                if (size != null) {
                    String transSize = Formatter.formatShortFileSize(activity, Long.parseLong(size));
                    sizeText.setText(transSize);
                } else {
                    sizeText.setText(" ");
                }
                // The checkbox listener stays attached here, so it also runs and writes the same
                // value back to the row.
                checkBox.setChecked(video.selected);
                nameText.setText(video.name);
                expandArea.setVisibility(video.expanded ? View.VISIBLE : View.GONE);
                // A recycled row measures the name again for its new size label
                widthAdjusted = false;
                // All three action buttons share the holder's onClick, which tells them apart by
                // comparing view identity.
                expandArea.findViewById(R.id.videoFoundRename).setOnClickListener(this);
                expandArea.findViewById(R.id.videoFoundDownload).setOnClickListener(this);
                expandArea.findViewById(R.id.videoFoundDelete).setOnClickListener(this);
            }

            /**
             * Targets the casting app's package explicitly with the video's name as title, then
             * finishes the current activity.
             */
            void launchLocalCast(String url, String name) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), "video/mp4");
                i.setPackage("de.stefanpledl.localcast");
                i.putExtra("title", name);
                activity.startActivity(i);
                activity.finish();
            }

            /**
             * Keeps the row's selected flag in step with its checkbox, which is what
             * removeSelected and downloadSelected read.
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                videos.get(getAdapterPosition()).selected = isChecked;
            }

            @Override
            public void onClick(View v) {
                // Each button is found again from expandArea and compared by identity; a click on
                // the row itself falls through to the final branch.
                if (v == expandArea.findViewById(R.id.videoFoundRename)) {

                    // The dialog opens with the current name; on confirm the name is written to
                    // the row, and widthAdjusted is cleared so the new name's width is recomputed.
                    new InputDialog(activity, nameText.getText().toString()) {
                        @Override
                        public void onInputConfirmed(String text) {
                            widthAdjusted = false;

                            // The row may have left the list while the dialog was open; then it
                            // has no position and only an error toast is shown.
                            if (VideoViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                videos.get(VideoViewHolder.this.getAdapterPosition()).name = text;
                                VideoAdapter.this.notifyItemChanged(VideoViewHolder.this.getAdapterPosition());
                            } else {
                                if (!activity.isFinishing()) {
                                    {
                                        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                                            Toast.makeText(activity, "Ocorreu um erro!", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    };

                } else if (v == expandArea.findViewById(R.id.videoFoundDownload)) {
                    // startDownload and its analytics event only run when ensurePermissions
                    // returns true, i.e. storage write is already granted or not needed.
                    if (ensurePermissions(activity)) {
                        startDownload();
                        // FIREBASE
                        Bundle bundle = new Bundle();
                        bundle.putString("download_start", "Downloads_iniciados");
                        firebaseAnalytics.logEvent("download_event", bundle);
                    }
                } else if (v == expandArea.findViewById(R.id.videoFoundDelete)) {
                    // Deleting asks for confirmation first; the negative button does nothing but
                    // close the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Excluir este item da lista?");
                    builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the row's position at the moment of confirmation, then clears
                            // selectedPosition since later rows shift up.
                            videos.remove(getAdapterPosition());
                            selectedPosition = -1;
                            VideoAdapter.this.notifyDataSetChanged();
                            refresh();
                        }
                    });
                    builder.setNegativeButton("N\u00c3O", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    if (!activity.isFinishing()) {
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    // only one item is expanded at a time; clicking it again collapses it
                    if (selectedPosition != -1) {
                        // e.g. with row 2 expanded, clicking row 5 collapses 2 and expands 5;
                        // clicking row 5 again collapses it and sets selectedPosition to -1.
                        videos.get(selectedPosition).expanded = false;
                        if (selectedPosition == getAdapterPosition()) {
                            selectedPosition = -1;
                        } else {
                            selectedPosition = getAdapterPosition();
                            videos.get(getAdapterPosition()).expanded = true;
                        }
                    } else {
                        selectedPosition = getAdapterPosition();
                        videos.get(getAdapterPosition()).expanded = true;
                    }
                    // A full refresh is used because up to two rows change their expanded state.
                    VideoAdapter.this.notifyDataSetChanged();
                }
            }

            @Override
            public void onGlobalLayout() {
                 // Runs on every layout pass of the three watched views, but does nothing until
                 // all three have a nonzero width. After that it computes once, until a rename
                 // or a new binding clears widthAdjusted.
                 if (widthAdjusted || !(itemView.getWidth() != 0 && sizeText.getWidth() != 0 && checkBox.getWidth() != 0)) return;

                 // convert dp to px
                 int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
                 // name max width must not overflow itemView
                 int freeSpace = itemView.getMeasuredWidth() - sizeText.getMeasuredWidth() - checkBox.getMeasuredWidth() - px;
                 // Free space is the row width minus the size label, the checkbox and 12dp, e.g.
                 // 1080 - 200 - 96 - 36 (12dp at density 3) = 748 px for the name.
                 nameText.setMaxWidth(freeSpace);

                 // Set last so later layout passes return early until a bind or rename clears it.
                 widthAdjusted = true;
            }
        }

        /**
         * The row count is always the current size of the shared video list.
         */
        @Override
        public int getItemCount() {
            return videos.size();
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            // The holder reads the row at this position; no copy is taken, so later edits go
            // straight to the list.
            holder.bindVideo(videos.get(position));
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // The parent is passed only for layout parameters; RecyclerView attaches the row
            // itself, hence false.
            return new VideoViewHolder(inflater.inflate(R.layout.videos_found_item, parent, false));
        }
    }

    /**
     * One found video; link is the key addVideo uses to reject duplicates, selected follows the
     * checkbox, and expanded shows the row's action area.
     */
    class FoundVideo {
        String size;
        String type;
        String link;
        String page;
        String name;
        String website;
        boolean chunked = false;
        boolean selected = false;
        boolean expanded = false;
    }
}
