/*
 * Runs LoadRequests as a bound local service. Clients get the service object through LocalBinder
 * and hand requests to submit together with an owner. All requests go through one static
 * single-thread executor, so they run strictly in submission order, one after another, across
 * every instance of the service. The static PENDING map remembers each request's owner from
 * submission until it finishes. This lets unregister cancel one owner's work and cancelAll cancel
 * everything, including requests still waiting in the queue.
 */
package com.lorsavia.android.CabinetMakerFDM.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lorsavia.android.CabinetMakerFDM.service.request.LoadRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The bound service that runs load requests, one at a time, on a background thread.
 */
public class LorsaviaService extends Service
{
   /**
    * Static, so the worker thread and its queue outlive any single service instance.
    */
   private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

   /**
    * Requests not yet finished, each with its owner.
    */
   private static final Map<LoadRequest, Object> PENDING = Collections.synchronizedMap(new HashMap<LoadRequest, Object>());

   private final IBinder binder = new LocalBinder();

   /**
    * The binder handed to bound clients; it gives the service itself.
    */
   public class LocalBinder extends Binder
   {
      /**
       * @return the service
       */
      public LorsaviaService getService()
      {
         return LorsaviaService.this;
      }
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return binder;
   }

   /**
    * Runs the request on the background thread unless it is cancelled first.
    *
    * @param owner the object whose {@link #unregister(Object)} cancels the request
    */
   public void submit(final LoadRequest request, Object owner)
   {
      // Recorded before the task is queued so that an unregister arriving before the task starts
      // still finds and cancels it.
      PENDING.put(request, owner);
      EXECUTOR.execute(new Runnable()
      {
         public void run()
         {
            try
            {
               // A request cancelled while waiting is dropped here; one cancelled mid-run must
               // check isCancelled itself, as DocumentLoader does before delivering.
               if (!request.isCancelled())
               {
                  request.run();
               }
            }
            finally
            {
               // Removal sits in finally, so a request that throws or is skipped still leaves the
               // pending map.
               PENDING.remove(request);
            }
         }
      });
   }

   /**
    * Cancels the unfinished requests of the given owner.
    */
   public void unregister(Object owner)
   {
      // Iterating a synchronizedMap view needs the map's own lock held by the caller; without it a
      // concurrent submit or finish could break the iteration.
      synchronized (PENDING)
      {
         for (Map.Entry<LoadRequest, Object> entry : PENDING.entrySet())
         {
            // Owners are compared by identity, so only requests submitted with this exact object
            // are cancelled.
            if (entry.getValue() == owner)
            {
               entry.getKey().cancel();
            }
         }
      }
   }

   /**
    * Cancels every unfinished request.
    */
   public static void cancelAll()
   {
      synchronized (PENDING)
      {
         for (LoadRequest request : PENDING.keySet())
         {
            request.cancel();
         }
      }
   }
}
