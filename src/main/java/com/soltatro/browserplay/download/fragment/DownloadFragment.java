/*
 * Shows the download queue, the finished files and the failed items in three lists, and starts or
 * stops the download service. While the fragment is resumed, a main-thread Runnable rebuilds all
 * three lists once a second from DownloadBatch, DownloadRecord and DownloadStorage, and takes the
 * head row's text from DownloadController.getProgressText. Whether downloads are running is a
 * boolean in the "downloadInProgress" preferences: startDownloads sets it, stopDownloads clears
 * it, and the button reads it to choose its action and label.
 */
package com.soltatro.browserplay.download.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.NetCineApp;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.download.DownloadController;
import com.soltatro.browserplay.download.DownloadManager;
import com.soltatro.browserplay.download.queue.DownloadBatch;
import com.soltatro.browserplay.download.queue.DownloadItem;
import com.soltatro.browserplay.download.queue.DownloadRecord;
import com.soltatro.browserplay.download.queue.DownloadStorage;
import com.soltatro.browserplay.finder.GetLinkFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The Downloads screen: the queue with the running item's progress, a button that starts or
 * stops the downloads, the finished files and the failed items. Tapping a failed item refreshes
 * its link through GetLinkFragment and puts it back at the head of the queue.
 */
public class DownloadFragment extends BaseFragment implements HomeScreenActivity.BackPressListener {
    /**
     * Set in every onCreateView, so it points at the fragment that last built its view; the
     * annotation is there because a static field holds a Fragment and, through it, its views.
     */
    @SuppressLint("StaticFieldLeak") private static DownloadFragment instance;

    private Button          downloadButton;
    private RowAdapter      queueAdapter, finishedAdapter, failedAdapter;
    private final Handler   handler     =   new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run; only onPause removes it, so it runs once a second while the
     * fragment is resumed.
     */
    private final Runnable  refresher   =   new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    public static DownloadFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        instance = this;

        downloadButton = view.findViewById(R.id.downloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored flag, not the service itself, decides whether the button stops or
                // starts.
                if (isDownloading()) {
                    stopDownloads();
                } else if (DownloadBatch.getInstance(getHomeActivity()).getFirst() == null) {
                    if (!getHomeActivity().isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(getHomeActivity(), "Nenhum download na fila", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    startDownloads(getHomeActivity());
                }
                // Refreshes at once so the button text changes without waiting for the next tick.
                refresh();
            }
        });

        queueAdapter = new RowAdapter(false);
        finishedAdapter = new RowAdapter(false);
        failedAdapter = new RowAdapter(true);
        setupList(view.findViewById(R.id.downloadQueueList), queueAdapter);
        setupList(view.findViewById(R.id.downloadFinishedList), finishedAdapter);
        setupList(view.findViewById(R.id.downloadFailedList), failedAdapter);

        setHomeListener();
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted rather than called, so the first refresh runs after onResume returns and the
        // Runnable then repeats every second.
        handler.post(refresher);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    public void setHomeListener() {
        // Routes the activity's back press to onBackRequested, which asks before leaving.
        getHomeActivity().registerBackListener(this);
    }

    @Override
    public void onBackRequested() {
        askToLeave();
    }

    private void setupList(RecyclerView list, RowAdapter adapter) {
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
    }

    private boolean isDownloading() {
        SharedPreferences prefs = getHomeActivity().getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
        // A missing key counts as not downloading.
        return prefs.getBoolean(getString(R.string.emDownload), false);
    }

    /**
     * Marks downloads as pending and restarts the service, which takes the head of the queue.
     */
    private static void startDownloads(Context context) {
        // Static and given a context so the GetLinkFragment listener can call it with the
        // application context, even when this fragment is no longer shown.
        DownloadItem item = DownloadBatch.getInstance(context).getFirst();
        Intent intent = NetCineApp.getInstance().getDownloadIntent();

        // Stopping first makes the next start a fresh start of the service with the new extras,
        // even if it was working on another item.
        NetCineApp.getInstance().stopService(intent);
        DownloadManager.reset();
        // With an empty queue the service is still started, only without item extras.
        if (item != null) {
            intent.putExtra("link", item.link);
            intent.putExtra("name", item.name);
            intent.putExtra("type", item.type);
            intent.putExtra("size", item.size);
            intent.putExtra("page", item.page);
            intent.putExtra("chunked", item.chunked);
            intent.putExtra("website", item.website);
        }
        NetCineApp.getInstance().startService(intent);

        context.getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(context.getString(R.string.emDownload), true)
                .apply();
    }

    /**
     * Clears the pending flag first, so neither the retry alarm nor its receiver starts the
     * service again.
     */
    private void stopDownloads() {
        getHomeActivity().getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(getString(R.string.emDownload), false)
                .apply();
        NetCineApp.getInstance().stopService(NetCineApp.getInstance().getDownloadIntent());
        DownloadManager.reset();
    }

    private void refresh() {
        // Runs from the repeating Runnable and from posted callbacks, which can come before
        // onCreateView has built the adapters or after the fragment has left its activity.
        if (getHomeActivity() == null || queueAdapter == null) {
            return;
        }
        Context context = getHomeActivity();
        // Copies are made because getAll returns the live lists held by the singletons.
        List<DownloadItem> queue = new ArrayList<>(DownloadBatch.getInstance(context).getAll());
        List<DownloadItem> failed = new ArrayList<>(DownloadStorage.getInstance(context).getAll());
        List<String> finished = new ArrayList<>(DownloadRecord.getInstance(context).getAll());
        String progress = DownloadController.getProgressText();

        queueAdapter.clear();
        for (int i = 0; i < queue.size(); i++) {
            DownloadItem item = queue.get(i);
            // Only row 0 can show live progress, since the service works on the head of the queue;
            // with no download running, progressText is null and the row reads "Na fila".
            queueAdapter.add(item.name + "." + item.type, i == 0 && progress != null ? progress : "Na fila");
        }
        finishedAdapter.clear();
        for (String file : finished) {
            finishedAdapter.add(file, "Concluído");
        }
        failedAdapter.clear();
        for (DownloadItem item : failed) {
            failedAdapter.add(item.name + "." + item.type, "Link expirado: toque para atualizar");
        }
        // Kept in step with the failed rows, so a tap at position i opens failed.get(i), and i is
        // also the index passed to DownloadStorage.remove.
        failedAdapter.failed = failed;

        queueAdapter.notifyDataSetChanged();
        finishedAdapter.notifyDataSetChanged();
        failedAdapter.notifyDataSetChanged();

        downloadButton.setText(isDownloading() ? "Parar downloads" : "Iniciar downloads");
    }

    /**
     * Opens the failed item's page in GetLinkFragment, which looks for a video of the same size.
     * The first link it finds replaces the old one, the item goes back to the head of the queue
     * and the downloads are restarted.
     */
    private void refreshLink(final int position, final DownloadItem item) {
        FragmentManager fm = getHomeActivity().getSupportFragmentManager();
        // Only one GetLinkFragment at a time; a tap while one is open does nothing.
        if (fm.findFragmentByTag("getlink") != null) {
            return;
        }
        GetLinkFragment getLinkFragment = new GetLinkFragment();
        Bundle args = new Bundle();
        args.putString("page", item.page);
        // item.size must be a decimal string here or parseLong throws.
        args.putLong("size", Long.parseLong(item.size));
        args.putString("open", "down");
        getLinkFragment.setArguments(args);
        getLinkFragment.setLinkListener(new GetLinkFragment.LinkListener() {
            private boolean found;

            @Override
            public void onLinkFound(String link) {
                // The flag, under the listener's own lock, keeps only the first link when
                // onLinkFound is called more than once.
                synchronized (this) {
                    if (found) {
                        return;
                    }
                    found = true;
                }
                // The application context keeps the steps below independent of whether this
                // fragment is still attached.
                Context context = NetCineApp.getInstance();
                item.link = link;
                DownloadBatch.getInstance(context).enqueueNext(context, item);
                DownloadStorage.getInstance(context).remove(context, position);
                startDownloads(context);
                // refresh touches views, so it is posted to the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        });

        FragmentTransaction ft = fm.beginTransaction();
        // Added on top of home_content without replacing this fragment; the "getlink" tag is what
        // the check above looks for.
        ft.add(R.id.home_content, getLinkFragment, "getlink");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    private class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowHolder> {
        private final boolean clickable;
        /**
         * Parallel lists: a row's name and info share an index, and clear and add always change
         * both.
         */
        private final List<String> names = new ArrayList<>();
        private final List<String> infos = new ArrayList<>();
        private List<DownloadItem> failed = new ArrayList<>();

        RowAdapter(boolean clickable) {
            this.clickable = clickable;
        }

        void clear() {
            names.clear();
            infos.clear();
        }

        void add(String name, String info) {
            names.add(name);
            infos.add(info);
        }

        @Override
        public int getItemCount() {
            return names.size();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            holder.nameText.setText(names.get(position));
            holder.infoText.setText(infos.get(position));
        }

        class RowHolder extends RecyclerView.ViewHolder {
            private final TextView nameText, infoText;

            RowHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.downloadItemName);
                infoText = itemView.findViewById(R.id.downloadItemInfo);
                if (clickable) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = getAdapterPosition();
                            // The size check keeps the index within failed; NO_POSITION comes
                            // while the row has no adapter position.
                            if (position != RecyclerView.NO_POSITION && position < failed.size()) {
                                refreshLink(position, failed.get(position));
                            }
                        }
                    });
                }
            }
        }
    }
}
