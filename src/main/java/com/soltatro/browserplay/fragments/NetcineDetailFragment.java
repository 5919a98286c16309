/*
 * Detail screen for one title. onCreateView reads a relative link and an open mode from the
 * arguments, registers itself as the activity's back listener and starts a VideoLinksTask for the
 * page built from that link. showDetails fills the title, the poster and one or two buttons. Each
 * button strips its link to digits and passes that id to openPlayer, which adds a GetLinkFragment
 * tagged "getlink" and then closes this screen through goBack. goBack removes the fragment tagged
 * "detalhe" and hands back-press handling to the screen chosen by openMode.
 */
package com.soltatro.browserplay.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity.BackPressListener;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.fetch.VideoLinksTask;
import com.soltatro.browserplay.finder.GetLinkFragment;
import com.soltatro.browserplay.servidores.FavoritosFragment;
import com.soltatro.browserplay.servidores.NetcineHomeFragment;

public class NetcineDetailFragment extends BaseFragment implements BackPressListener {

    /**
     * openMode comes from the "open" argument; it picks which screen takes back the back listener
     * in goBack and is also forwarded to GetLinkFragment.
     */
    private String link, openMode;
    private TextView titleView;
    private Button playButton, secondButton;
    private ImageView posterImage;
    private ProgressBar progressBar;

    private void openPlayer(String linkId, String names) {
        FragmentManager m = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction ft = m.beginTransaction();
        // Only one player fragment at a time: if a fragment tagged "getlink" already exists, the
        // tap does nothing, and this screen is not closed either.
        GetLinkFragment getlink = (GetLinkFragment) m.findFragmentByTag("getlink");
        if (getlink == null) {
            Fragment frag = new GetLinkFragment();
            Bundle args = new Bundle();
            // The digits-only id is appended to a fixed embed address, and the title and open mode
            // travel along as arguments.
            args.putString("key_link", "https://vizer.tv/embed/getEmbed.php?type=movies_player&id=" + linkId);
            args.putString("key_name", names);
            args.putString("open", openMode);
            frag.setArguments(args);
            // The player is added on top of home_content, not swapped in. This transaction is
            // committed first, and goBack then commits a separate one that removes this screen.
            ft.add(R.id.home_content, frag, "getlink");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
            goBack();
        }
    }

    private void goBack() {
        FragmentManager m = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction ft = m.beginTransaction();
        // This screen removes itself by tag, so it must have been added with the tag "detalhe". If
        // no such fragment is found, the back listener is still handed on.
        NetcineDetailFragment det = (NetcineDetailFragment) m.findFragmentByTag("detalhe");
        if (det != null) {
            ft.remove(det);
        }
        // "1" and "favorites" each pick their own screen; any other value falls to the last
        // branch.
        if (openMode.equals("1")) {
            NetcineHomeFragment.getInstance().setHomeListener();
        } else if (openMode.equals("favorites")) {
            FavoritosFragment.getInstance().setHomeListener();
        } else {
            NetCineHomeFragment.getInstance().setHomeListener();
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.commit();
    }

    private void loadDetails() {
        // link is a path relative to the site root, so it is appended directly after the fixed
        // base address.
        String url = "https://vizer.tv/" + link;
        new VideoLinksTask(this).execute(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netcine_play_detalhe, container, false);
        if (getArguments() != null) {
            link = getArguments().getString("key_link");
            openMode = getArguments().getString("open");
        }
        progressBar = view.findViewById(R.id.netcineDetalheProgressBar);
        titleView = view.findViewById(R.id.net_det_name);
        playButton = view.findViewById(R.id.net_det_button1);
        secondButton = view.findViewById(R.id.net_det_button2);
        posterImage = view.findViewById(R.id.net_det_image);
        // Once registered, back presses go to onBackRequested while this screen is shown; goBack
        // passes that role back to another screen.
        getHomeActivity().registerBackListener(this);
        loadDetails();
        return view;
    }

    public void showDetails(String titleText, String imageLink, String playLabel, final String secondLabel, final String playLink, final String secondaryLink) {
        titleView.setText(titleText);
        playButton.setText(playLabel);
        // A null secondLabel means there is only one option, so the second button is hidden and
        // never gets a click handler.
        if (secondLabel != null) {
            secondButton.setText(secondLabel);
            secondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every non-digit character is stripped to leave the numeric id; for example
                    // "watch/4521-name" gives "4521". The title is passed on as key_name.
                    openPlayer(secondaryLink.replaceAll("[^0-9]", ""), titleText);
                }
            });
        } else {
            secondButton.setVisibility(View.GONE);
        }
        // Glide loads the poster asynchronously into posterImage and shows the progress_animation
        // drawable until it arrives.
        Glide.with(getHomeActivity()).load(imageLink).placeholder(R.drawable.progress_animation).into(posterImage);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayer(playLink.replaceAll("[^0-9]", ""), titleText);
            }
        });
    }

    @Override
    public void onBackRequested() {
        goBack();
    }

    public void hideProgress() {progressBar.setVisibility(View.GONE);}

    public void showProgress() {progressBar.setVisibility(View.VISIBLE);}
}
