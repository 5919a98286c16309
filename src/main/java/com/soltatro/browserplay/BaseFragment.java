/*
 * Base for fragments shown inside HomeScreenActivity. It casts the host activity and the
 * application to their concrete types, and offers a confirm dialog whose "Sim" button finishes the
 * host activity.
 */
package com.soltatro.browserplay;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {


   public  HomeScreenActivity getHomeActivity(){
       // Throws ClassCastException when attached to another activity, and returns null when
       // detached, in which case getApp fails.
       return (HomeScreenActivity) getActivity();
   }

   protected NetCineApp getApp(){
       return (NetCineApp) getHomeActivity().getApplication();
   }

   /**
    * The root screens' answer to back: asks whether to leave the app.
    */
   protected void askToLeave() {
       AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
       builder.setTitle("SAIR DO APP?");
       builder.setMessage("Você tem certeza que deseja sair do aplicativo?");
       builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               getHomeActivity().finish();
           }
       });
       // A null listener makes "Não" simply close the dialog.
       builder.setNegativeButton("Não", null);
       if (!getHomeActivity().isFinishing()) {
           builder.create().show();
       }
   }
}
