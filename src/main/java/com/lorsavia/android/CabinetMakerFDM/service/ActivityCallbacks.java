package com.lorsavia.android.CabinetMakerFDM.service;

/**
 * What the service layer reports back to an activity.
 */
public interface ActivityCallbacks
{
   /**
    * Called once the activity holds the bound service.
    */
   void onServiceConnected();

   /**
    * Called once the service connection is lost.
    */
   void onServiceDisconnected();

   /**
    * Called on the UI thread when a requested load has finished.
    */
   void onLoadComplete();
}
