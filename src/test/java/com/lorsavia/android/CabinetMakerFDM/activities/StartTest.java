/*
 * Holds the launch helpers the other activity tests share, plus two tests of start and teardown.
 * launch connects the activity's bindService to the binder of a LorsaviaService that Robolectric
 * creates, then runs the activity through setup. block and idle make requests that hold the
 * service thread and fill its queue, so a test can check which queued requests get cancelled. A
 * test that calls block must count the latch down afterwards, or the service thread stays held.
 */
package com.lorsavia.android.CabinetMakerFDM.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.DisplayMetrics;

import com.lorsavia.android.CabinetMakerFDM.service.LorsaviaService;
import com.lorsavia.android.CabinetMakerFDM.service.request.ImageLimits;
import com.lorsavia.android.CabinetMakerFDM.service.request.LoadRequest;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, as the README's start command runs it: the launcher activity from the manifest,
 * created, started and resumed with the real service bound.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
   /**
    * A FeedsActivity that counts completed loads and may allow back on the loading dialog.
    */
   public static class Probe extends FeedsActivity
   {
      /**
       * Counts onLoadComplete calls; ServiceTest reads it to tell a fresh load from a cached one.
       */
      int loads;

      /**
       * What isBackAllowed returns; false unless a test sets it.
       */
      boolean backAllowed;

      @Override
      public void onLoadComplete()
      {
         loads++;
      }

      @Override
      public boolean isBackAllowed()
      {
         return backAllowed;
      }
   }

   /**
    * Does Android's part of the bind, handing over the real service's binder, then creates, starts and
    * resumes the activity.
    */
   static <T extends Activity> ActivityController<T> launch(Class<T> activityClass)
   {
      Application app = RuntimeEnvironment.getApplication();
      Intent intent = new Intent(app, LorsaviaService.class);
      // Registers the real service's onBind binder for the service's component, so the activity's
      // bindService call is answered with it.
      shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
            Robolectric.setupService(LorsaviaService.class).onBind(intent));
      return Robolectric.buildActivity(activityClass).setup();
   }

   /**
    * A request that holds the service's thread until the returned latch is counted down.
    */
   static CountDownLatch block(LorsaviaService service)
   {
      final CountDownLatch gate = new CountDownLatch(1);
      // The latch itself is the owner, which no activity holds, so destroying an activity never
      // cancels this request.
      service.submit(new LoadRequest()
      {
         public void run()
         {
            try
            {
               gate.await();
            }
            catch (InterruptedException e)
            {
               // Restores the interrupt flag, so the service thread still sees the interrupt after
               // the request returns.
               Thread.currentThread().interrupt();
            }
         }
      }, gate);
      return gate;
   }

   /**
    * A request that does nothing.
    */
   static LoadRequest idle()
   {
      return new LoadRequest()
      {
         public void run()
         {
         }
      };
   }

   @Test
   public void launcherComesUpWithTheServiceBound() throws Exception
   {
      Application app = RuntimeEnvironment.getApplication();
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
      // Resolves the launcher activity from the manifest rather than naming it, so the test
      // follows whatever the manifest declares.
      ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
      LorsaviaActivity activity =
            (LorsaviaActivity)launch(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).get();

      System.out.println("Started " + activity.getClass().getName() + ": service bound " + activity.isServiceBound()
            + ", connected " + (activity.getService() != null) + ", image limits " + ImageLimits.maxWidth + "x"
            + ImageLimits.maxHeight + ", requested orientation " + activity.getRequestedOrientation());
      assertTrue(activity instanceof FeedsActivity);
      assertTrue(activity.isServiceBound());
      assertNotNull(activity.getService());
      DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
      // Image limits are twice the display size, so a 480 by 800 display allows images up to 960
      // by 1600.
      assertEquals(2 * metrics.widthPixels, ImageLimits.maxWidth);
      assertEquals(2 * metrics.heightPixels, ImageLimits.maxHeight);
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
   }

   @Test
   public void destroyUnbindsAndCancelsOnlyTheActivitysRequests()
   {
      ActivityController<FeedsActivity> controller = launch(FeedsActivity.class);
      FeedsActivity activity = controller.get();
      LorsaviaService service = activity.getService();
      // Holding the service thread keeps own and other queued, so destroy can still reach them.
      CountDownLatch gate = block(service);
      LoadRequest own = idle();
      LoadRequest other = idle();
      service.submit(own, activity);
      service.submit(other, this);

      controller.pause().stop().destroy();
      // Released only after destroy, so both requests were still queued when the activity went
      // away.
      gate.countDown();

      assertTrue(own.isCancelled());
      assertFalse(other.isCancelled());
      assertFalse(activity.isServiceBound());
      // Exactly one connection, the activity's, is recorded as unbound.
      assertEquals(1, shadowOf((Application)RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
   }
}
