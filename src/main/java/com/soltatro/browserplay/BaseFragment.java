package com.soltatro.browserplay;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {


   public  HomeScreenActivity getHomeActivity(){
       return (HomeScreenActivity) getActivity();
   }

   protected NetCineApp getApp(){
       return (NetCineApp) getHomeActivity().getApplication();
   }
}
