/*
 * Shows a list of episodes scraped from HTML passed in the fragment arguments, loads a chosen
 * episode page in an embedded WebView, and watches the resources that page loads for a large video
 * file. Episode rows are parsed with Jsoup into PlayerOption objects that fill the adapter's list
 * in place. When loadVideo opens a page, the WebView client probes each candidate resource on a
 * background thread. A probe that finds a big enough video stores its link, size and type, then
 * shows a floating button on the main thread. A tap opens the player options screen and a long
 * press opens the player activity; closing goes through showSection, which removes this fragment
 * and hands control back to the section named in the "open" argument.
 */
package com.soltatro.browserplay.finder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.NetCinePlayer;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.adapter.EpisodeAdapter;
import com.soltatro.browserplay.download.fragment.DownloadFragment;
import com.soltatro.browserplay.fragments.NetCineHomeFragment;
import com.soltatro.browserplay.fragments.NetCineSeriesFragment;
import com.soltatro.browserplay.fragments.NetcineSeriesFragment;
import com.soltatro.browserplay.fragments.PlayerOptionsFragment;
import com.soltatro.browserplay.model.PlayerOption;
import com.soltatro.browserplay.play.VideoChromeClient;
import com.soltatro.browserplay.play.VideoEnabledWebView;
import com.soltatro.browserplay.servidores.FavoritosFragment;
import com.soltatro.browserplay.servidores.NetcineHomeFragment;
import com.soltatro.browserplay.utils.AppUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class EpisodeFragment extends BaseFragment implements HomeScreenActivity.BackPressListener {

    /**
     * Set in onCreateView, so getInstance returns the fragment whose view was created last, or
     * null before any view exists.
     */
    @SuppressLint("StaticFieldLeak")
    private static EpisodeFragment sInstance;
    private VideoEnabledWebView webView;
    private String currentUrl;
    private FloatingActionButton fab;
    private TextView selectEpisodeText;
    private ProgressBar progressBar;
    private EpisodeAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The same list object is handed to the adapter, so it must be refilled in place rather than
     * replaced.
     */
    private ArrayList<PlayerOption> episodes;
    private String episodeName;
    private String keyLink;
    private String pageLink;
    private String videoType;
    private String dub;
    private String openSection;
    private String videoLink;
    /**
     * Stays null until a probe accepts a video; the fullscreen listener uses a non-null value to
     * decide whether the button may reappear.
     */
    private String videoSize;
    private TextView emptyView;
    private VideoChromeClient chromeClient;
    private String seriesTitle = "Erro no nome";
    /**
     * True for two seconds after a first back press; a second press in that window closes the
     * fragment.
     */
    private boolean backPressed;
    /**
     * The default HTTPS socket factory captured in onCreate, put back as the default after every
     * resource probe.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * Written on the main thread by the fullscreen listener and read by probe threads, so no
     * button is offered while the video is full screen.
     */
    private boolean fullscreen = false;
    private TextView seriesNameText;

    /**
     * Treats the given string as HTML and selects the elements matching the selector held in dub.
     * Inside each element the n-th episode heading is paired by position with the n-th mobile row,
     * whose onclick attribute becomes the option's URL.
     */
    private void parseEpisodes(String source) {
        List<PlayerOption> options = new ArrayList<>();
        for (Element element : Jsoup.parse(source).select(dub)) {
            Elements names = element.select("h3.title-episode-name");
            Elements links = element.select("div.mobile-episode-row");

            for (int index = 0; index < names.size(); index++) {
                PlayerOption option = new PlayerOption();
                option.setName(names.get(index).text());
                option.setUrl(links.get(index).attr("onclick"));
                options.add(option);
            }
        }
        // Runs even when nothing matched, so an empty result still reaches updateEpisodes and
        // shows the empty view.
        updateEpisodes(options);
    }

    /**
     * Closes this screen: removes the fragment tagged "EP" and calls setHomeListener on the
     * fragment for the section named by openSection. A value matching no case still removes the
     * fragment and calls no listener.
     */
    private void showSection() {
        FragmentManager manager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        //Remove o fragmento de episódios
        EpisodeFragment episodeFragment = (EpisodeFragment) manager.findFragmentByTag("EP");
        if (episodeFragment != null) {
            transaction.remove(episodeFragment);
        }
        switch (openSection) {
            case "1":
                NetcineHomeFragment.getInstance().setHomeListener();
                break;
            case "2":
                NetCineHomeFragment.getInstance().setHomeListener();
                break;
            case "series":
                NetCineSeriesFragment.getInstance().setHomeListener();
                break;
            case "filmes":
                NetcineSeriesFragment.getInstance().setHomeListener();
                break;
            case "favorites":
                FavoritosFragment.getInstance().setHomeListener();
                break;
            case "down":
                DownloadFragment.getInstance().setHomeListener();
                break;
        }
        // The transition is set after the remove so the close animation applies to this
        // transaction.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.commit();
    }

    public static EpisodeFragment getInstance() {
        return sInstance;
    }

    /**
     * Builds the adapter over the shared episodes list and seriesTitle, so seriesTitle must
     * already be read from the arguments.
     */
    private void setupAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new EpisodeAdapter(getHomeActivity(), episodes, seriesTitle);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Registers for back presses before anything else, so a back press is routed to
        // onBackRequested as soon as the view exists.
        View view = inflater.inflate(R.layout.getlinkep_fragment, viewGroup, false);
        registerBackPressListener(false);
        sInstance = this;
        webView = (VideoEnabledWebView) view.findViewById(R.id.webViewEp);
        selectEpisodeText = (TextView) view.findViewById(R.id.selectEp);
        progressBar = (ProgressBar) view.findViewById(R.id.browserProgressBarEp);
        if (getArguments() != null) {
            keyLink = getArguments().getString("key_link");
            openSection = getArguments().getString("open");
            dub = getArguments().getString("dub");
            // Can overwrite the default title with null when the "Tem" key is absent.
            seriesTitle = getArguments().getString("Tem");
        }
        emptyView = (TextView) view.findViewById(R.id.ndNetSeries);
        seriesNameText = (TextView) view.findViewById(R.id.nameSerie);
        seriesNameText.setText(seriesTitle);
        // A saved state means the list was stored by onSaveInstanceState under "episodio_key", so
        // it is restored without parsing again; otherwise an empty list is bound first and then
        // filled by parsing keyLink.
        if (bundle != null) {
            episodes = bundle.getParcelableArrayList("episodio_key");
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_netcine_series);
            setupAdapter();
        } else {
            episodes = new ArrayList<>();
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_netcine_series);
            setupAdapter();
            parseEpisodes(keyLink);
        }
        fab = (FloatingActionButton) view.findViewById(R.id.fabBrowserEp);
        // Hidden until a probe finds a large enough video.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager manager = getHomeActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                PlayerOptionsFragment optionsFragment = (PlayerOptionsFragment) manager.findFragmentByTag("players");
                // Adds the options screen only if one tagged "players" is not already showing, so
                // repeated taps never stack copies.
                if (optionsFragment == null) {
                    optionsFragment = new PlayerOptionsFragment();
                    // Passes the values captured by the last accepted probe together with the
                    // episode name and open section; fields no probe has set yet are passed as
                    // null.
                    Bundle bundle = new Bundle();
                    bundle.putString("link", videoLink);
                    bundle.putString("name", episodeName);
                    bundle.putString("type", videoType);
                    bundle.putString("open", openSection);
                    bundle.putString("size", videoSize);
                    bundle.putString("page", pageLink);
                    optionsFragment.setArguments(bundle);
                    transaction.add(R.id.home_content, optionsFragment, "players");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                }
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press skips the options screen, starts the player activity directly with
                // the video link and episode name, then closes this fragment.
                Intent intent = new Intent(getHomeActivity(), NetCinePlayer.class);
                intent.putExtra("keyplay", videoLink);
                intent.putExtra("name_link", episodeName);
                getHomeActivity().startActivity(intent);
                showSection();
                return true;
            }
        });
        View nonVideoLayout = view.findViewById(R.id.nonVideoLayoutEp);
        ViewGroup videoLayout = (ViewGroup) view.findViewById(R.id.videoLayoutEp);
        // The progress callback is overridden with an empty body, so the chrome client reports no
        // page progress to this screen.
        chromeClient = new VideoChromeClient(nonVideoLayout, videoLayout, webView) {
            @Override
            public void onProgressChanged(WebView view, int i) {
            }
        };
        chromeClient.setFullscreenListener(new VideoChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean fullScreen) {
                WindowManager.LayoutParams attributes;
                // Entering full screen hides the button and action bar, sets the window full
                // screen and keeps the screen on. Leaving clears both flags and restores the
                // action bar.
                if (fullScreen) {
                    fab.hide();
                    fullscreen = true;
                    if (getHomeActivity().getSupportActionBar() != null) {
                        getHomeActivity().getSupportActionBar().hide();
                    }
                    attributes = getHomeActivity().getWindow().getAttributes();
                    attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getHomeActivity().getWindow().setAttributes(attributes);
                    getHomeActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    // The button comes back only if a video was already accepted, which a non-null
                    // videoSize marks.
                    if (videoSize != null) {
                        fab.show();
                    }
                    fullscreen = false;
                    if (getHomeActivity().getSupportActionBar() != null) {
                        getHomeActivity().getSupportActionBar().show();
                    }
                    attributes = getHomeActivity().getWindow().getAttributes();
                    attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attributes.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getHomeActivity().getWindow().setAttributes(attributes);
                    getHomeActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        return view;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View view, Bundle bundle) {
        // Storage, caching and JavaScript are enabled so the episode pages can run their players,
        // while every form of file access stays off.
        this.webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getHomeActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath(getHomeActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");
        webView.getSettings().setJavaScriptEnabled(true);
        // Multiple windows and automatic window opening from scripts are allowed; handling of new
        // windows belongs to the chrome client.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new EpisodeWebViewClient());
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Drives the loading indicator and runs the video detection that fills videoLink, videoSize,
     * videoType and pageLink.
     */
    private class EpisodeWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, final String url) {
            new Thread() {
                @Override
                public void run() {
                    final String urlLowercase = url.toLowerCase();
                    // Only URLs containing "mp4" or "video", in any letter case, are probed; all
                    // others are ignored without a connection.
                    if (urlLowercase.contains("mp4") || urlLowercase.contains("video")) {
                        Log.i("netcineTest", "retreiving headers from " + url);
                        URLConnection connection = null;
                        try {
                            connection = new URL(url).openConnection();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (connection != null) {
                            // Reading a header makes the connection send the request and wait for
                            // the response, which is the slow step this thread exists for.
                            String contentType = connection.getHeaderField("content-type");
                            if (contentType != null) {
                                contentType = contentType.toLowerCase();
                                // Uses a Location header if one is returned, otherwise the URL the
                                // connection ended on.
                                String location = connection.getHeaderField("Location");
                                if (location == null)
                                    location = connection.getURL().toString();
                                try {
                                    if (contentType.contains("video")) {
                                        // For pages on youtube.com or streams on googlevideo.com
                                        // the URL is cut at its last "&range" parameter and
                                        // fetched again, so content-length describes the whole
                                        // file rather than one chunk; for example
                                        // "...&itag=22&range=0-1000" becomes "...&itag=22". A null
                                        // currentUrl makes new URL throw MalformedURLException, an
                                        // IOException, which the catch below logs.
                                        if (new URL(currentUrl).getHost().contains("youtube.com") || new URL(location).getHost().contains("googlevideo.com")) {
                                            final int rangeIndex = location.lastIndexOf("&range");
                                            if (rangeIndex > 0)
                                                location = location.substring(0, rangeIndex);
                                            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
                                            connection = (new URL(location)).openConnection();
                                            connection.connect();
                                        }
                                        String length = connection.getHeaderField("content-length");
                                        if (length != null) {
                                            // Example: a content-length of 60000000 is above the
                                            // limit and gets offered, while 10485760 is not.
                                            long size = Long.parseLong(length);
                                            // Only offer the player for videos larger than about 50 MB
                                            if (size > 52428000) {
                                                // Results from the main page are skipped while full
                                                // screen and before loadVideo has set currentUrl;
                                                // when several resources pass, the last probe to
                                                // finish wins.
                                                if (!fullscreen && currentUrl != null) {
                                                    videoLink = location;
                                                    videoSize = length;
                                                    videoType = "mp4";
                                                    pageLink = currentUrl;
                                                    // The fields are written on this worker thread, but
                                                    // the button may only be touched on the main thread,
                                                    // so showing it is posted to the main looper.
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            fab.show();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    } else {
                                        Log.i("netcineTest", "not a video");
                                    }
                                } catch (IOException e) {
                                    //timeout or connection error
                                    e.printStackTrace();
                                }
                                //no content-type
                            } else
                                Log.i("netcineTest", "no content type");
                        } else
                            Log.i("netcineTest", "no connection");
                        // Runs on every path that opened a connection, including the failing ones,
                        // so no probe leaves its connection open.
                        if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
                        // Restore the socket factory saved when the fragment was created
                        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                    }
                }
            }.start();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The page stays hidden behind the progress bar from onPageStarted until it finishes
            // loading.
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webView.setVisibility(View.GONE);
            if (progressBar.getVisibility() == View.GONE)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                Toast.makeText(getHomeActivity(), "Ocorreu um erro!!!", Toast.LENGTH_SHORT).show();
            }
            showSection();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * Entry point for opening an episode page: stores the URL for the probes' host check and the
     * name for the player screens, hides the prompt and series title, shows progress and hides the
     * button left from any earlier page before loading.
     */
    public void loadVideo(String url, String name) {
        currentUrl = url;
        episodeName = name;
        if (selectEpisodeText.getVisibility() == View.VISIBLE) {
            selectEpisodeText.setVisibility(View.GONE);
        }
        if (seriesNameText.getVisibility() == View.VISIBLE) {
            seriesNameText.setVisibility(View.GONE);
        }
        if (progressBar.getVisibility() == View.GONE)
            progressBar.setVisibility(View.VISIBLE);
        if (fab.isShown())
            fab.hide();
        webView.loadUrl(url);
    }

    /**
     * Refills the list the adapter already holds, so the adapter sees the new rows after
     * notifyDataSetChanged without being rebuilt. An empty result makes the empty view visible.
     */
    public void updateEpisodes(List<PlayerOption> playerOptions) {
        episodes.clear();
        episodes.addAll(playerOptions);
        adapter.notifyDataSetChanged();
        if (playerOptions.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Lets the activity rotate freely with the sensor while this fragment is in use.
        getHomeActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        // Saved before any probe thread runs, so each probe can put back this default.
        sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Keeps the fragment instance, with its fields and detected video, across configuration
        // changes.
        setRetainInstance(true);
    }

    /**
     * Needs two presses within 2000 ms to close: the first sets backPressed, shows a toast on
     * every API level except 25, and posts a reset. For example, presses at 0 s and 1.5 s close
     * the screen, but a second press at 2.5 s only shows the toast again.
     */
    @Override
    public void onBackRequested() {
        if (backPressed) {
            showSection();
        } else {
            backPressed = true;
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                Toast.makeText(getContext(), "Por favor, clique em \"Voltar\" novamente para sair!", Toast.LENGTH_SHORT).show();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key onCreateView reads, so a recreated view restores the episode
        // list instead of parsing again.
        outState.putParcelableArrayList("episodio_key", episodes);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Stops any load before destroying, and the WebView must not be used after this.
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Both branches register this fragment for back presses; passing true also closes the screen
     * at once through showSection.
     */
    public void registerBackPressListener(boolean leave) {
        if (leave) {
            getHomeActivity().registerBackListener(this);
            showSection();
        } else
            getHomeActivity().registerBackListener(this);
    }
}
