/*
 * Lets the user pick one of up to four player links for a title, grouped under two audio labels.
 * onCreateView registers this screen as the back listener, turns the "key_link" argument into an
 * absolute address on a fixed site and starts a BoxLinksTask with this fragment. showPlayers then
 * reveals only the buttons whose data arrived. Each button normalises its link and calls
 * openPlayer, which adds a single GetLinkFragment tagged "getlink" and closes this screen through
 * goBack. In goBack, openMode decides which screen takes back the back listener.
 */
package com.soltatro.browserplay.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity.BackPressListener;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.fetch.BoxLinksTask;
import com.soltatro.browserplay.finder.GetLinkFragment;
import com.soltatro.browserplay.servidores.FavoritosFragment;

public class PlayerSelectFragment extends BaseFragment implements BackPressListener {

    private Button player1Button, player2Button, player3Button, player4Button;
    private TextView audioText1, audioText2;
    /**
     * openMode comes from the "open" argument; it is forwarded to GetLinkFragment and selects the
     * back-listener target in goBack. name labels the screen and is passed on as key_name.
     */
    private String link, name, openMode;
    private ProgressBar progressBar;

    private void openPlayer(String linkS) {
        FragmentManager m = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction ft = m.beginTransaction();
        GetLinkFragment getlink = (GetLinkFragment) m.findFragmentByTag("getlink");
        // If a fragment tagged "getlink" already exists, the tap does nothing at all, so only one
        // player is opened at a time.
        if (getlink == null) {
            Fragment frag = new GetLinkFragment();
            Bundle args = new Bundle();
            args.putString("key_link", linkS);
            args.putString("key_name", name);
            args.putString("open", openMode);
            frag.setArguments(args);
            ft.add(R.id.home_content, frag, "getlink");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
            // The player is committed first, and goBack then commits a second transaction that
            // removes this screen.
            goBack();
        }
    }

    private void goBack() {
        FragmentManager m = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction ft = m.beginTransaction();
        // This screen removes itself by the tag "playerFilme", so it must have been added with
        // that tag.
        PlayerSelectFragment fil = (PlayerSelectFragment) m.findFragmentByTag("playerFilme");
        if (fil != null) {
            ft.remove(fil);
        }
        // Each known mode hands the back listener to a different screen through its static
        // getInstance; any unlisted value falls to default.
        switch (openMode) {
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
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_audio_filme, container, false);
        // While this screen is shown, back presses go to onBackRequested, which closes it through
        // goBack.
        getHomeActivity().registerBackListener(this);
        if (getArguments() != null) {
            link = getArguments().getString("key_link");
            // Relative links get the fixed site prefix, while a link that already holds the full
            // address is kept; for example "/filme/x" becomes the prefix followed by "/filme/x". A
            // null link skips this step.
            if (link != null && !link.contains("https://mfilmeshd.com")) {
                link = "https://mfilmeshd.com" + getArguments().getString("key_link");
            }
            openMode = getArguments().getString("open");
            name = getArguments().getString("key_name");
        }
        player1Button = view.findViewById(R.id.player1);
        player2Button = view.findViewById(R.id.player2);
        player3Button = view.findViewById(R.id.player3);
        player4Button = view.findViewById(R.id.player4);
        progressBar = view.findViewById(R.id.progressFilmeSelect);
        audioText1 = view.findViewById(R.id.idiomaAudio);
        audioText2 = view.findViewById(R.id.idiomaAudio2);
        TextView filmeName = view.findViewById(R.id.filmeName);
        filmeName.setText(name);
        // The task gets this fragment and the absolute link; showPlayers and the progress toggles
        // are public, so results can be delivered to them.
        new BoxLinksTask(this).execute(link);
        return view;
    }

    public void showPlayers(String audio1, String p1Name, String p2Name, final String p1Link, final String p2Link, String audio2,
                            String p3Name, String p4Name, final String p3Link, final String p4Link) {
        // audio1 gates the first group: its label and player 1 appear only when it is non-null,
        // while player 2 depends on p2Name alone. The second group follows the same rule with
        // audio2 and p4Name.
        if (audio1 != null) {
            audioText1.setText(audio1);
            audioText1.setVisibility(View.VISIBLE);
            player1Button.setText(p1Name);
            player1Button.setVisibility(View.VISIBLE);
            player1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (p1Link != null && !p1Link.contains("http")) {
                        openPlayer("https:" + p1Link);
                    } else {
                        openPlayer(p1Link);
                    }
                }
            });
        }
        if (p2Name != null) {
            player2Button.setText(p2Name);
            player2Button.setVisibility(View.VISIBLE);
            player2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (p2Link != null && !p2Link.contains("http")) {
                        openPlayer("https:" + p2Link);
                    } else {
                        openPlayer(p2Link);
                    }
                }
            });
        }
        if (audio2 != null) {
            audioText2.setText(audio2);
            audioText2.setVisibility(View.VISIBLE);
            player3Button.setText(p3Name);
            player3Button.setVisibility(View.VISIBLE);
            player3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same normalisation as the first two buttons, applied to the second audio
                    // group.
                    if (p3Link != null && !p3Link.contains("http")) {
                        openPlayer("https:" + p3Link);
                    } else {
                        openPlayer(p3Link);
                    }
                }
            });
        }
        if (p4Name != null) {
            player4Button.setText(p4Name);
            player4Button.setVisibility(View.VISIBLE);
            player4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (p4Link != null && !p4Link.contains("http")) {
                        openPlayer("https:" + p4Link);
                    } else {
                        openPlayer(p4Link);
                    }
                }
            });
        }
    }

    @Override
    public void onBackRequested() {
        goBack();
    }

    public void hideProgress() {progressBar.setVisibility(View.GONE);}

    public void showProgress() {progressBar.setVisibility(View.VISIBLE);}
}
