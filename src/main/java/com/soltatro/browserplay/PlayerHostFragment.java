/*
 * Base fragment that returns its host cast to PlayerActivity, throwing ClassCastException under
 * any other activity.
 */
package com.soltatro.browserplay;

import androidx.fragment.app.Fragment;

public class PlayerHostFragment extends Fragment {

    public PlayerActivity getPlayerActivity(){
        return (PlayerActivity) getActivity();
    }
}
