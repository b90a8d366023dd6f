/*
 * Keeps the activity whose tabs it builds until release clears the reference.
 */
package com.lorsavia.android.CabinetMakerFDM.adapters;

import com.lorsavia.android.CabinetMakerFDM.activities.LorsaviaActivity;

/**
 * The tabs of an activity.
 */
public class TabAdapter
{
   private LorsaviaActivity activity;

   /**
    * Makes the tabs of the given activity.
    */
   public TabAdapter(LorsaviaActivity activity)
   {
      this.activity = activity;
   }

   /**
    * Drops the activity, which is being destroyed.
    */
   public void release()
   {
      // After release the adapter no longer keeps the activity reachable, so a destroyed activity
      // can be collected even while something still holds the adapter.
      activity = null;
   }
}
