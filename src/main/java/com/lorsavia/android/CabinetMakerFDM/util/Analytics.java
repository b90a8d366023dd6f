/*
 * Collects analytics records as text lines in a static queue and writes them to the log with tag
 * "Analytics" only on flush. Each record names the class involved, such as "session start Probe"
 * or "event Probe onPause". Every method is static synchronized on the class, so the queue is
 * shared by all callers and is never read and cleared while another record is added.
 */
package com.lorsavia.android.CabinetMakerFDM.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues the app's page, session and event records until {@link #flush()} writes them to the log.
 */
public final class Analytics
{
   private static final String TAG = "Analytics";

   /**
    * Unbounded, so records pile up until something calls flush or trackEvent with flushNow.
    */
   private static final List<String> QUEUE = new ArrayList<String>();

   private Analytics()
   {
   }

   /**
    * Records the start of a session in the given context.
    */
   public static synchronized void startSession(Context context)
   {
      QUEUE.add("session start " + context.getClass().getSimpleName());
   }

   /**
    * Records the end of a session in the given context.
    */
   public static synchronized void endSession(Context context)
   {
      QUEUE.add("session end " + context.getClass().getSimpleName());
   }

   /**
    * Records a view of the given page.
    */
   public static synchronized void startPage(Class<?> page)
   {
      QUEUE.add("page " + page.getSimpleName());
   }

   /**
    * Records an event on the given page, and flushes the queue when flushNow is true.
    */
   public static synchronized void trackEvent(Class<?> page, String event, boolean flushNow)
   {
      QUEUE.add("event " + page.getSimpleName() + " " + event);
      if (flushNow)
      {
         // flush is also synchronized on the class; the lock is re-entrant, so calling it here
         // does not block.
         flush();
      }
   }

   /**
    * Writes the queued records to the log and empties the queue.
    */
   public static synchronized void flush()
   {
      for (String record : QUEUE)
      {
         Logger.info(TAG, record);
      }
      // Emptied only after every record is logged, so a second flush with no new records logs
      // nothing.
      QUEUE.clear();
   }
}
