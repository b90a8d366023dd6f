/*
 * Runs document loads and connectivity changes through a Probe activity whose LorsaviaService is
 * really bound, so loads happen on the service's own thread and their results come back through
 * the main looper. drain is the point of synchronisation: after it, everything submitted earlier
 * has run and its UI work is done. The connectivity test holds the service thread with
 * StartTest.block, so a queued request is still waiting when the network drops.
 */
package com.lorsavia.android.CabinetMakerFDM.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorsavia.android.CabinetMakerFDM.LorsaviaApplication;
import com.lorsavia.android.CabinetMakerFDM.service.LorsaviaService;
import com.lorsavia.android.CabinetMakerFDM.service.request.LoadRequest;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Document loading through the bound service, and the connectivity listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
   /**
    * The controller is kept so the last test can pause the activity.
    */
   private final ActivityController<StartTest.Probe> controller = StartTest.launch(StartTest.Probe.class);

   private final StartTest.Probe activity = controller.get();

   private final LorsaviaApplication app = activity.getLorsaviaApplication();

   /**
    * Waits until the service has run what was submitted before, then runs the UI thread's queue.
    */
   private void drain(LorsaviaService service) throws InterruptedException
   {
      final CountDownLatch done = new CountDownLatch(1);
      // Owned by the test rather than the activity, so cancelling the activity's requests never
      // drops this barrier.
      service.submit(new LoadRequest()
      {
         public void run()
         {
            done.countDown();
         }
      }, this);
      // A bounded wait, so a stuck service thread fails the test instead of hanging it.
      assertTrue(done.await(10, TimeUnit.SECONDS));
      shadowOf(Looper.getMainLooper()).idle();
   }

   private DocumentMetadata document(String url)
   {
      DocumentMetadata document = new DocumentMetadata();
      document.setUrl(url);
      return document;
   }

   @Test
   public void loadDocumentCachesTheDetailsOnce() throws Exception
   {
      DocumentMetadata document = document(getClass().getResource("/document.json").toString());

      // The second call finds the details cached, so onLoadComplete runs only once and loads stays
      // at 1.
      activity.loadDocument(document);
      drain(activity.getService());
      activity.loadDocument(document);
      drain(activity.getService());

      assertEquals(2, app.getDetails(document).getPages().size());
      assertEquals("Weekly", app.getDetails(document).getShortTitle());
      assertEquals(1, activity.loads);
   }

   @Test
   public void unreadableDocumentOrNoServiceLoadsNothing() throws Exception
   {
      // Kept so drain can still reach the service after setService(null) below.
      LorsaviaService service = activity.getService();
      DocumentMetadata missing = document("file:/nonexistent/document.json");
      activity.loadDocument(missing);
      drain(service);
      assertNull(app.getDetails(missing));

      DocumentMetadata readable = document(getClass().getResource("/document.json").toString());
      // With no service set, loadDocument is expected to load nothing, even for a readable
      // document.
      activity.setService(null);
      activity.loadDocument(readable);
      drain(service);
      assertNull(app.getDetails(readable));
      assertEquals(0, activity.loads);
   }

   @Test
   public void connectivityListenerHearsEachChangeUntilPaused()
   {
      final int[] calls = new int[2];
      activity.registerConnectivityListener(new LorsaviaActivity.ConnectivityListener()
      {
         public void onOnline()
         {
            calls[0]++;
         }

         public void onOffline()
         {
            calls[1]++;
         }
      });
      ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
      // The action string of ConnectivityManager.CONNECTIVITY_ACTION, which the activity's
      // receiver hears only until it is paused.
      Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
      // The held service thread keeps pending queued, so the test can see going offline cancel it.
      CountDownLatch gate = StartTest.block(activity.getService());
      LoadRequest pending = StartTest.idle();
      activity.getService().submit(pending, this);
      // Saved before it is cleared, so the second step can restore it.
      NetworkInfo online = connectivity.getActiveNetworkInfo();

      // A null active network is what the activity treats as offline.
      shadowOf(connectivity).setActiveNetworkInfo(null);
      app.sendBroadcast(change);
      shadowOf(Looper.getMainLooper()).idle();
      gate.countDown();
      assertTrue(activity.isOffline());
      assertTrue(pending.isCancelled());
      assertEquals(0, calls[0]);
      assertEquals(1, calls[1]);

      shadowOf(connectivity).setActiveNetworkInfo(online);
      app.sendBroadcast(change);
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(activity.isOffline());
      assertEquals(1, calls[0]);

      // After pause the receiver no longer fires, so both counts stay as they were.
      controller.pause();
      app.sendBroadcast(change);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, calls[0]);
      assertEquals(1, calls[1]);
   }
}
