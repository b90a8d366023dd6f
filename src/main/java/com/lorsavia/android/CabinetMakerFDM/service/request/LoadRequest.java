/*
 * Gives every background load a one-way cancel flag that the service checks before running and the
 * request can check again before delivering.
 */
package com.lorsavia.android.CabinetMakerFDM.service.request;

/**
 * A load that the service runs on its background thread, and that can be cancelled.
 */
public abstract class LoadRequest implements Runnable
{
   /**
    * Volatile because cancel is usually called on the UI thread while the flag is read on the
    * service's worker thread.
    */
   private volatile boolean cancelled;

   /**
    * Cancels the request: it does not run, or does not deliver its result.
    */
   public void cancel()
   {
      cancelled = true;
   }

   /**
    * @return true once the request is cancelled
    */
   public boolean isCancelled()
   {
      return cancelled;
   }
}
