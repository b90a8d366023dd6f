/*
 * Forwards log calls straight to android.util.Log at debug, info and error level, keeping the
 * caller's tag so log readers can filter by it.
 */
package com.lorsavia.android.CabinetMakerFDM.util;

import android.util.Log;

/**
 * Writes the app's log messages through android.util.Log.
 */
public final class Logger
{
   private Logger()
   {
   }

   /**
    * Logs a debug message.
    */
   public static void debug(String tag, String message)
   {
      Log.d(tag, message);
   }

   /**
    * Logs an info message.
    */
   public static void info(String tag, String message)
   {
      Log.i(tag, message);
   }

   /**
    * Logs an error message.
    */
   public static void error(String tag, String message)
   {
      Log.e(tag, message);
   }
}
