/*
 * Loads one document's details on the service thread and delivers them on the UI thread. run
 * parses the JSON at the URL into DocumentDetails with Jackson. It then posts a task to the
 * activity that stores the result with LorsaviaApplication.putDetails and calls onLoadComplete,
 * both skipped if the request was cancelled meanwhile. A failed read only logs an error, so
 * callbacks hear nothing in that case.
 */
package com.lorsavia.android.CabinetMakerFDM.service.request.document;

import android.content.Context;

import com.lorsavia.android.CabinetMakerFDM.LorsaviaApplication;
import com.lorsavia.android.CabinetMakerFDM.activities.LorsaviaActivity;
import com.lorsavia.android.CabinetMakerFDM.service.ActivityCallbacks;
import com.lorsavia.android.CabinetMakerFDM.service.LorsaviaService;
import com.lorsavia.android.CabinetMakerFDM.service.request.LoadRequest;
import com.lorsavia.android.CabinetMakerFDM.util.Logger;
import com.lorsavia.webreader.view.data.DocumentDetails;

import java.io.IOException;
import java.net.URL;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Loads a document's details from its URL and caches them in the application.
 */
public class DocumentLoader extends LoadRequest
{
   private static final String TAG = "DocumentLoader";

   private final LorsaviaApplication application;

   private final LorsaviaActivity activity;

   private final String url;

   private final ActivityCallbacks callbacks;

   private DocumentLoader(LorsaviaApplication application, LorsaviaActivity activity, String url,
         ActivityCallbacks callbacks)
   {
      this.application = application;
      this.activity = activity;
      this.url = url;
      this.callbacks = callbacks;
   }

   /**
    * Makes the request that loads the document at url; callbacks hears when it is loaded.
    */
   public static DocumentLoader create(Context context, LorsaviaService service, LorsaviaActivity activity,
         String url, ActivityCallbacks callbacks)
   {
      // The application is taken from the context so the cache lives in the process-wide object
      // rather than in the activity.
      return new DocumentLoader((LorsaviaApplication)context.getApplicationContext(), activity, url, callbacks);
   }

   /**
    * Reads the document's JSON, then, on the UI thread and unless cancelled, caches the details and
    * reports the load complete.
    */
   public void run()
   {
      try
      {
         // This blocking network read and parse run on the service's worker thread; in Jackson 1
         // parse and mapping failures are IOExceptions, so they land in the catch below too.
         final DocumentDetails details = new ObjectMapper().readValue(new URL(url), DocumentDetails.class);
         // The result is posted rather than applied here because callbacks expect the UI thread
         // and the cache is read from activities.
         activity.runOnUiThread(new Runnable()
         {
            public void run()
            {
               // Checked again on the UI thread because the owner may have been unregistered after
               // the download finished but before this task ran.
               if (!isCancelled())
               {
                  application.putDetails(url, details);
                  callbacks.onLoadComplete();
               }
            }
         });
      }
      catch (IOException e)
      {
         // Nothing is cached and onLoadComplete is not called, so the caller sees no completion
         // for this URL.
         Logger.error(TAG, "Could not load " + url + ": " + e);
      }
   }
}
