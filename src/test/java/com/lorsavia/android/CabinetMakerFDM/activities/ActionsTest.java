/*
 * Drives a launched Probe activity under Robolectric and checks the results of LorsaviaActivity's
 * actions. It covers the intents it starts, the dialogs and toasts it shows, the application state
 * it changes and the log lines it writes. Shadows stand in for the activity manager, network
 * state, package manager and log, so each test inspects them directly after calling the action.
 * JUnit builds a new instance per test method, so each test starts with its own activity,
 * application and controller.
 */
package com.lorsavia.android.CabinetMakerFDM.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.CabinetMakerFDM.LorsaviaApplication;
import com.lorsavia.android.CabinetMakerFDM.R;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.android.CabinetMakerFDM.util.Analytics;
import com.sun.net.httpserver.HttpServer;

import bitly.BitlyStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user actions and dialogs that LorsaviaActivity offers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest
{
   /**
    * Built in a field initializer so the activity is launched before any test method runs.
    */
   private final ActivityController<StartTest.Probe> controller = StartTest.launch(StartTest.Probe.class);

   private final StartTest.Probe activity = controller.get();

   private final LorsaviaApplication app = activity.getLorsaviaApplication();

   private Intent shared()
   {
      // Share actions start a chooser wrapping the real send intent; this asserts the wrapper and
      // returns the inner intent.
      Intent chooser = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
   }

   private String latestMessage()
   {
      return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
   }

   private void clickOk()
   {
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Idling the main looper runs handlers the click posted, such as a finish, before the test
      // checks their effects.
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void lifecycleRecordsReachTheLogWhenFlushed()
   {
      controller.pause().stop();
      // Collects the log after launching the article list, which is expected to have flushed the
      // queued lifecycle records to the log.
      activity.launchArticleList(new DocumentMetadata());
      List<String> records = new ArrayList<String>();
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
      {
         records.add(item.msg);
      }
      assertTrue(records.contains("page Probe"));
      assertTrue(records.contains("session start Probe"));
      assertTrue(records.contains("event Probe onPause"));
      assertTrue(records.contains("event Probe onStop"));
      assertTrue(records.contains("session end Probe"));

      ShadowLog.clear();
      // An empty log after this flush proves the earlier flush also emptied the queue.
      Analytics.flush();
      assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());
   }

   @Test
   public void searchOpensTheTabsOnlineAndTheDialogOffline()
   {
      assertTrue(activity.onSearchRequested());
      assertEquals(LorsaviaTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
      assertTrue(app.isSearching());
      assertEquals(3, app.getMode());

      // Reset clears searching and the mode, so the offline assertions below cannot pass on the
      // online call's leftovers.
      app.reset();
      // A null active network is how the shadow reports the device as offline.
      shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      assertTrue(activity.onSearchRequested());
      assertNull(shadowOf(app).getNextStartedActivity());
      assertFalse(app.isSearching());
      assertEquals(activity.getString(R.string.search_offline_dialog_text), latestMessage());
   }

   @Test
   public void dialogsTellTheResultAndOnlyTheOfflineOneFinishes()
   {
      activity.showSaveResult(-1);
      assertEquals(activity.getString(R.string.already_saved_dialog_text), latestMessage());
      // Any result other than -1, here 42, gives the plain saved text.
      activity.showSaveResult(42);
      assertEquals(activity.getString(R.string.save_dialog_text), latestMessage());

      activity.showOfflineDismissDialog();
      // Confirming this dialog leaves the activity running, while the offline dialog below
      // finishes it.
      clickOk();
      assertFalse(activity.isFinishing());
      activity.showOfflineDialog();
      assertEquals(activity.getString(R.string.offline_dialog_text), latestMessage());
      clickOk();
      assertTrue(activity.isFinishing());
   }

   @Test
   public void loadingDialogShowsItsTextOnceAndBackDismissesItOnlyWhenAllowed()
   {
      activity.loadingMessageId = R.string.close;
      activity.setLoading(true);
      // The second call must not stack another dialog; exactly one is shown.
      activity.setLoading(true);
      assertEquals(1, ShadowDialog.getShownDialogs().size());
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertEquals("Close", shadowOf((ProgressDialog)dialog).getMessage().toString());
      // With backAllowed still false, back is swallowed and the dialog stays up until
      // setLoading(false).
      dialog.onBackPressed();
      assertTrue(dialog.isShowing());
      activity.setLoading(false);
      assertFalse(dialog.isShowing());
      assertFalse(activity.isLoading());

      activity.backAllowed = true;
      activity.setLoading(true);
      ShadowDialog.getLatestDialog().onBackPressed();
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
   }

   @Test
   public void sharingBuildsSubjectAndText()
   {
      DocumentMetadata document = new DocumentMetadata();
      document.setShortTitle("Weekly");
      // Replica and article shares differ only in the second line of the text, as the two
      // assertions below show.
      activity.shareDocument("http://s/1", document, LorsaviaActivity.REPLICA_TYPE);
      Intent replica = shared();
      assertEquals("Have a look at Weekly", replica.getStringExtra(Intent.EXTRA_SUBJECT));
      assertEquals("http://s/1\nA page from the digital edition of Weekly", replica.getStringExtra(Intent.EXTRA_TEXT));
      activity.shareDocument("http://s/1", document, LorsaviaActivity.ARTICLE_TYPE);
      assertEquals("http://s/1\nAn article from Weekly", shared().getStringExtra(Intent.EXTRA_TEXT));

      ArticleData article = new ArticleData();
      article.setTitle("New cabinets");
      article.setShareUrl("http://s/2");
      article.setTeaser("Joinery for small rooms, with drawers that close softly and shelves that hold heavy books.");
      // The teaser is cut short and ends in "..." rather than being copied whole.
      activity.shareArticle(article);
      Intent sent = shared();
      assertEquals("New cabinets", sent.getStringExtra(Intent.EXTRA_SUBJECT));
      assertEquals("http://s/2\nNew cabinets\nJoinery for small rooms, with drawers that close softly and shelves that hold...",
            sent.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void shortenUrlAsksTheStandIn() throws Exception
   {
      // Port 0 lets the system pick a free port, read back from getAddress for the proxy setting.
      HttpServer server = BitlyStandIn.start(0);
      // Java's HTTP client honours http.proxyHost and http.proxyPort, so shortenUrl's requests
      // reach the local server instead of the network.
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
      try
      {
         String first = activity.shortenUrl("http://example.com/one");
         assertNotNull(first);
         assertNotEquals(first, activity.shortenUrl("http://example.com/two"));
         // The same long URL must give the same short one, and a change only in a query value must
         // give a different one.
         assertEquals(first, activity.shortenUrl("http://example.com/one"));
         assertNotEquals(activity.shortenUrl("http://example.com/a?x=1&y=2"),
               activity.shortenUrl("http://example.com/a?x=1&y=3"));
         assertNull(activity.shortenUrl(""));
      }
      finally
      {
         // The proxy properties are cleared in finally because they are JVM-wide and would reroute
         // other tests' HTTP traffic.
         System.clearProperty("http.proxyHost");
         System.clearProperty("http.proxyPort");
         server.stop(0);
      }
   }

   @Test
   public void documentLinksGiveFolioAndPageOnlyForLoadedDocuments()
   {
      DocumentDetails details = new DocumentDetails();
      details.setPages(new ArrayList<PageMetadata>());
      // The cached key ends in "/docs/weekly", so URLs under that path count as loaded while
      // "/docs/monthly" does not.
      app.putDetails("http://example.com/docs/weekly", details);
      // Expected results: the number after "#pg" or the last path segment gives the page, a folio
      // parameter gives both folio and page, and a bare document URL gives page -1.
      String[][] links = {
            {"http://example.com/docs/weekly/page/5#pg12", "{page=12, url=/docs/weekly}"},
            {"http://example.com/docs/weekly?folio=B3", "{folio=B3, page=B3, url=/docs/weekly}"},
            {"http://example.com/docs/weekly/x/7", "{page=7, url=/docs/weekly}"},
            {"http://example.com/docs/weekly", "{page=-1, url=/docs/weekly}"} };
      for (String[] link : links)
      {
         // Copying into a TreeMap sorts the keys, giving a stable string to compare whatever map
         // type the parser returns.
         assertEquals(link[1], new TreeMap<String, String>(activity.parseDocumentUrl(link[0])).toString());
      }
      assertNull(activity.parseDocumentUrl("http://example.com/docs/monthly/x/7"));
   }

   @Test
   public void parseParametersKeepsRepeatedNamesInOrder() throws Exception
   {
      // Repeated names collect their values in order, "+" decodes to a space, and a name with no
      // "=" maps to an empty list.
      assertEquals("{x=[1, 2 3], y=[]}", new TreeMap<String, List<String>>(activity.parseParameters("a?x=1&x=2+3&y")).toString());
      assertTrue(activity.parseParameters("a").isEmpty());
   }

   @Test
   public void emailNeedsAMailApp()
   {
      Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@example.com"));
      assertFalse(LorsaviaActivity.canHandleIntent(activity, Intent.ACTION_SENDTO));
      // With activity checking on, starting an intent that nothing resolves fails, which drives
      // sendEmail into its error toast.
      shadowOf(app).checkActivities(true);
      activity.sendEmail("mailto:a@example.com");
      assertEquals("Error launching email client.  Make sure email is set up on this device.", ShadowToast.getTextOfLatestToast());

      ResolveInfo mailApp = new ResolveInfo();
      mailApp.activityInfo = new ActivityInfo();
      mailApp.activityInfo.packageName = "mail";
      mailApp.activityInfo.name = "mail.Compose";
      // The resolve info is registered for both the mailto intent and a bare ACTION_SENDTO intent,
      // so both the intent sendEmail starts and the canHandleIntent check asserted below resolve.
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO), mailApp);
      assertTrue(LorsaviaActivity.canHandleIntent(activity, Intent.ACTION_SENDTO));
      activity.sendEmail("mailto:a@example.com");
      assertTrue(mail.filterEquals(shadowOf(app).getNextStartedActivity()));
   }

   @Test
   public void smallHelpers()
   {
      DocumentMetadata document = new DocumentMetadata();
      assertFalse(activity.supportsNonReplica(null));
      assertFalse(activity.supportsNonReplica(document));
      document.setNonReplica(true);
      assertTrue(activity.supportsNonReplica(document));

      LinearLayout parent = new LinearLayout(activity);
      View old = new View(activity);
      parent.addView(new View(activity));
      parent.addView(old);
      parent.addView(new View(activity));
      // The inflated view must take the old view's index 1 among three siblings, leaving the count
      // at 3 and the old view detached.
      View replaced = activity.replaceView(old, android.R.layout.simple_list_item_1);
      assertSame(replaced, parent.getChildAt(1));
      assertEquals(3, parent.getChildCount());
      assertNull(old.getParent());
      assertTrue(replaced instanceof TextView);

      // The first line of /proc/meminfo on Linux begins with "MemTotal:", so this checks that the
      // file was read from its start.
      assertTrue(LorsaviaActivity.readMemInfo().startsWith("MemTotal:"));
   }
}
