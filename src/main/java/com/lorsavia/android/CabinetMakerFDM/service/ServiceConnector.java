/*
 * Connects one activity to LorsaviaService. It binds in the constructor, and when Android delivers
 * the binder it gives the service to the activity through setService and then calls the activity's
 * onServiceConnected. On disconnect it clears the service and calls onServiceDisconnected. The
 * bound flag records whether bindService succeeded, so unbind is a no-op when nothing was bound or
 * it was already called.
 */
package com.lorsavia.android.CabinetMakerFDM.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsavia.android.CabinetMakerFDM.activities.LorsaviaActivity;

/**
 * Binds an activity to the {@link LorsaviaService} and hands the service to it.
 */
public class ServiceConnector implements ServiceConnection
{
   private final LorsaviaActivity activity;

   private boolean bound;

   /**
    * Binds the activity to the service.
    */
   public ServiceConnector(LorsaviaActivity activity)
   {
      this.activity = activity;
      // Binding starts at construction, so the activity must be able to receive setService and
      // onServiceConnected from then on.
      bind();
   }

   /**
    * Asks Android to bind the service.
    */
   public void bind()
   {
      // bindService returns false when the service cannot be bound; bound stays false and a later
      // unbind does nothing.
      bound = activity.bindService(new Intent(activity, LorsaviaService.class), this, Context.BIND_AUTO_CREATE);
   }

   /**
    * Unbinds the service, if bound.
    */
   public void unbind()
   {
      if (bound)
      {
         // Cleared before unbindService so that a repeated unbind call cannot unbind twice.
         bound = false;
         activity.unbindService(this);
      }
   }

   /**
    * @return true while the service is bound
    */
   public boolean isBound()
   {
      return bound;
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder binder)
   {
      // Only the local binder carries the service object; any other binder leaves the activity
      // without a service and without a callback.
      if (binder instanceof LorsaviaService.LocalBinder)
      {
         activity.setService(((LorsaviaService.LocalBinder)binder).getService());
         activity.onServiceConnected();
      }
   }

   @Override
   public void onServiceDisconnected(ComponentName name)
   {
      activity.setService(null);
      activity.onServiceDisconnected();
   }
}
