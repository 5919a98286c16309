/*
 * Offers the actions for one resolved video link: play it in NetCinePlayer, hand it to another
 * video app, send it to an external cast app, start a download now, queue it, or copy it. The
 * name, link, page, type, size and open mode arrive as arguments. The check box state is kept in
 * the "primeiro_aviso" preferences under "check". Every action ends in dismissPlayers except the
 * cast path when the cast app is missing. dismissPlayers saves the check box, removes the fragment
 * tagged "players" and reports the check box state to GetLinkFragment or EpisodeFragment,
 * depending on the open mode.
 */
package com.soltatro.browserplay.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.NetCineApp;
import com.soltatro.browserplay.NetCinePlayer;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.download.DownloadManager;
import com.soltatro.browserplay.download.queue.DownloadBatch;
import com.soltatro.browserplay.download.queue.DownloadItem;
import com.soltatro.browserplay.finder.EpisodeFragment;
import com.soltatro.browserplay.finder.GetLinkFragment;

public class PlayerOptionsFragment extends BaseFragment implements HomeScreenActivity.BackPressListener {

    /**
     * openMode is null when the "open" argument is absent, which selects GetLinkFragment over
     * EpisodeFragment. size must be a decimal byte count because onCreateView parses it.
     */
    private String name, link, page, type, size, openMode;
    private CheckBox checkBox;
    /**
     * This is package-private and set in onCreateView; the download handler declares its own local
     * prefs that shadows it.
     */
    SharedPreferences prefs;

    private void copyToClipboard(Context context, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is only metadata for the clip; the text argument is the value that gets
        // copied.
        android.content.ClipData clip = android.content.ClipData.newPlainText( "Link copiado!",text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Playback needs the cast app; without it, a dialog points to the app's store page and this
     * fragment stays open.
     */
    private void playOrInstall(String url, String title) {
        PackageManager packageManager = getHomeActivity().getPackageManager();
        if(isLocalCastInstalled(packageManager))
            openInLocalCast(url, title);
        else
            showLocalCastDialog();
    }

    private boolean isLocalCastInstalled(PackageManager packageManager) {
        boolean installed;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that is the only way this returns false.
            packageManager.getPackageInfo("de.stefanpledl.localcast", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void openInLocalCast(String url, String title) {
        Intent localCast = new Intent(Intent.ACTION_VIEW);
        // The MIME type is always video/mp4, whatever the type argument says.
        localCast.setDataAndType(Uri.parse(url), "video/mp4");
        localCast.setPackage("de.stefanpledl.localcast");
        localCast.putExtra("title", title);
        getHomeActivity().startActivity(localCast);
        // The fragment is dismissed right after the start call, without waiting on the other app.
        dismissPlayers();
    }

    private void dismissPlayers() {
        saveCheckState();
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // When no fragment carries the "players" tag, removal is skipped, but the listener update
        // and the commit still happen.
        PlayerOptionsFragment playerFragment =
                (PlayerOptionsFragment) fragmentManager.findFragmentByTag("players");
        if (playerFragment != null) {
            transaction.remove(playerFragment);
        }
        // Both branches pass the check box state; for example, with the box unchecked and an
        // "open" argument present, EpisodeFragment receives false. The chosen getInstance must
        // return non-null, or the call throws NullPointerException.
        if (openMode == null) {
            if (checkBox.isChecked()) {
                GetLinkFragment.getInstance().registerBackPressListener(true);
            } else {
                GetLinkFragment.getInstance().registerBackPressListener(false);
            }
        } else {
            if (checkBox.isChecked()) {
                EpisodeFragment.getInstance().registerBackPressListener(true);
            } else {
                EpisodeFragment.getInstance().registerBackPressListener(false);
            }
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.commit();
    }

    private void showLocalCastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
        builder.setTitle("Chromecast?");
        builder.setMessage("Para usar Chromecast você precisar baixar o app \"LocalCast\"!");
        builder.setPositiveButton("Baixar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The market scheme opens the store app; when nothing handles that scheme, the
                    // web page in the catch block is opened instead.
                    getHomeActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=de.stefanpledl.localcast")));
                } catch (ActivityNotFoundException ex) {
                    getHomeActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=de.stefanpledl.localcast")));
                }
            }
        });
        // On a finishing activity no dialog appears, so the tap has no visible result.
        if (!getHomeActivity().isFinishing()) {
            builder.create().show();
        }
    }

    // The item for this link; it is never chunked and has no website
    private DownloadItem newDownloadItem() {
        DownloadItem item = new DownloadItem();
        item.size = size;
        item.type = type;
        item.link = link;
        item.name = name;
        item.page = page;
        return item;
    }

    private void saveCheckState() {
        // This stores the plain checked state, which the next onCreateView restores.
        if (checkBox.isChecked()) {
            prefs.edit().putBoolean("check", true).apply();
        } else
            prefs.edit().putBoolean("check", false).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.opcao_players, container, false);

        // The same file and "check" key are written by saveCheckState.
        prefs = getHomeActivity().getSharedPreferences("primeiro_aviso", Context.MODE_PRIVATE);

        // Without arguments every field stays null, and the size parse below throws
        // NumberFormatException.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            link = getArguments().getString("link");
            page = getArguments().getString("page");
            type = getArguments().getString("type");
            openMode = getArguments().getString("open");
            size = getArguments().getString("size");
        }

        getHomeActivity().registerBackListener(this);

        TextView title = view.findViewById(R.id.textvvvv);

        Button playInterno = view.findViewById(R.id.playInterno);
        Button playExterno = view.findViewById(R.id.playExterno);
        Button chromeCast = view.findViewById(R.id.chromeCast);
        Button download = view.findViewById(R.id.download);
        Button copiar = view.findViewById(R.id.copiarLink);
        Button addFila = view.findViewById(R.id.addFila);

        checkBox = view.findViewById(R.id.checkBoxIsExid);

        // The box starts unchecked only when "check" was stored as false; a missing key leaves it
        // checked.
        if (prefs != null && !prefs.getBoolean("check", true)) {
            checkBox.setChecked(false);
        } else {
            checkBox.setChecked(true);
        }

        // A null or non-numeric size makes parseLong throw NumberFormatException. The short format
        // turns the byte count into a rounded size with a unit for the title.
        String formattedSize = Formatter.formatShortFileSize(getHomeActivity(), Long.parseLong(size));

        title.setText(String.format("%s - %s", name, formattedSize));

        playInterno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getHomeActivity(), NetCinePlayer.class);
                i.putExtra("keyplay", link);
                i.putExtra("name_link", name);
                getHomeActivity().startActivity(i);
                dismissPlayers();
            }
        });

        playExterno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setDataAndType on the next line replaces the data given here. No package is set,
                // so the system picks any app that handles the video type.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                intent.setDataAndType(Uri.parse(link), "video/mp4");
                getHomeActivity().startActivity(intent);
                dismissPlayers();
            }
        });

        chromeCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrInstall(link, name);
            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // enqueueNext and save persist the batch before the service is restarted.
                DownloadBatch batch = DownloadBatch.getInstance(getHomeActivity());
                batch.enqueueNext(getHomeActivity(), newDownloadItem());
                batch.save(getHomeActivity());
                // The service is started with whatever getFirst returns from the saved batch, not
                // directly with the item built above.
                DownloadItem downloadItem = batch.getFirst();
                Intent serviceIntent = NetCineApp.getInstance().getDownloadIntent();
                // Any running download service is stopped and DownloadManager is reset before the
                // same intent is started again with new extras.
                NetCineApp.getInstance().stopService(serviceIntent);
                DownloadManager.reset();
                serviceIntent.putExtra("link", downloadItem.link);
                serviceIntent.putExtra("name", downloadItem.name);
                serviceIntent.putExtra("type", downloadItem.type);
                serviceIntent.putExtra("size", downloadItem.size);
                serviceIntent.putExtra("page", downloadItem.page);
                // These two values come from the item getFirst returned, which may not be the one
                // just enqueued.
                serviceIntent.putExtra("chunked", downloadItem.chunked);
                serviceIntent.putExtra("website", downloadItem.website);
                NetCineApp.getInstance().startService(serviceIntent);
                // This is a different preferences file from the prefs field, and the flag's key
                // comes from a string resource.
                SharedPreferences prefs = getHomeActivity().getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
                prefs.edit().putBoolean(getHomeActivity().getString(R.string.emDownload), true).apply();
                // The toast is skipped on API 25 and while the activity is finishing; the toasts
                // below follow the same rule.
                if (!getHomeActivity().isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                    Toast.makeText(getHomeActivity(), "Download em segundo plano. Verifique o menu de downloads para ver o progresso", Toast.LENGTH_LONG).show();
                }
                dismissPlayers();
            }
        });
        copiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(getHomeActivity(), link);
                if (!getHomeActivity().isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                    Toast.makeText(getHomeActivity(), "Link copiado", Toast.LENGTH_LONG).show();
                }
                dismissPlayers();
            }
        });

        addFila.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadBatch batch = DownloadBatch.getInstance(getHomeActivity());
                // This only queues and saves the item; unlike the download button, it starts no
                // service.
                batch.enqueue(getHomeActivity(), newDownloadItem());
                batch.save(getHomeActivity());
                if (!getHomeActivity().isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                    Toast.makeText(getHomeActivity(), "Download adicionado a fila!", Toast.LENGTH_LONG).show();
                }
                dismissPlayers();
            }
        });

        return view;
    }

    @Override
    public void onBackRequested() {
        // This mirrors dismissPlayers, except that the check box is neither saved nor read and the
        // listener always receives false.
        FragmentManager fragmentManager = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        PlayerOptionsFragment playerFragment =
                (PlayerOptionsFragment) fragmentManager.findFragmentByTag("players");
        if (playerFragment != null) {
            transaction.remove(playerFragment);
        }
        if (openMode == null) {
            GetLinkFragment.getInstance().registerBackPressListener(false);
        } else {
            EpisodeFragment.getInstance().registerBackPressListener(false);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.commit();
    }
}
