/*
 * Checks LorsaviaActivity's navigation under Robolectric. Each test calls a launch or open method
 * on a FeedsActivity brought up by StartTest.launch, then checks two things: the Intent read back
 * from the application's shadow, and the state left on the shared LorsaviaApplication. Robolectric
 * queues started activities and started pops them one at a time, so every launch needs its own
 * started call in the same order, or later checks read the wrong Intent. Screens that must really
 * render are built from the captured Intent through content.
 */
package com.lorsavia.android.CabinetMakerFDM.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import com.lorsavia.android.CabinetMakerFDM.LorsaviaApplication;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageButtons;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pending message, and the activities that LorsaviaActivity starts with their extras and state.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
   /**
    * JUnit makes a new instance for each test method, so every test starts from its own freshly
    * launched FeedsActivity with the service bound.
    */
   private final LorsaviaActivity activity = StartTest.launch(FeedsActivity.class).get();

   private final LorsaviaApplication app = activity.getLorsaviaApplication();

   /**
    * Pops the next recorded start and fails unless it targets activityClass. With nothing left to
    * pop, Robolectric gives null, so a launch that never happened fails at getComponent.
    */
   private Intent started(Class<?> activityClass)
   {
      Intent intent = shadowOf(app).getNextStartedActivity();
      assertEquals(activityClass.getName(), intent.getComponent().getClassName());
      return intent;
   }

   @Test
   public void pendingMessageMapsItsButtonsAndAnyButtonClearsIt()
   {
      // Row n holds the labels expected for n buttons, in the order of which (positive, neutral,
      // negative), with "" for a hidden slot. No buttons gives a lone Close, two put b1 on
      // negative, and three fill every slot.
      String[][] expected = { {"Close", "", ""}, {"b0", "", ""}, {"b0", "", "b1"}, {"b0", "b1", "b2"} };
      int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
      for (int count = 0; count < expected.length; count++)
      {
         MessageData message = new MessageData();
         message.setMessage("news");
         List<MessageButtons> buttons = new ArrayList<MessageButtons>();
         for (int i = 0; i < count; i++)
         {
            MessageButtons button = new MessageButtons();
            button.setText("b" + i);
            button.setLink("http://example.com/" + i);
            buttons.add(button);
         }
         message.setButtons(count == 0 ? null : buttons);
         app.setMessageData(message);
         // A fresh launch picks up the pending message; the field's activity was launched before
         // the message was set.
         StartTest.launch(FeedsActivity.class);

         AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
         String[] shown = new String[3];
         for (int i = 0; i < 3; i++)
         {
            Button button = dialog.getButton(which[i]);
            // Unused slots still exist but are not visible, so visibility, not null, decides when
            // a slot counts as empty.
            shown[i] = button.getVisibility() == View.VISIBLE ? button.getText().toString() : "";
         }
         assertArrayEquals(expected[count], shown);
         // With two buttons b1 sits on the negative slot, so that click also checks that its link,
         // example.com/1, is followed. The other rows click positive and only check that the
         // message is cleared.
         dialog.getButton(count == 2 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
         // Dialog button listeners run from a message posted to the main looper, so the looper is
         // idled before the checks.
         shadowOf(Looper.getMainLooper()).idle();
         assertNull(app.getMessageData());
         if (count == 2)
         {
            assertEquals("http://example.com/1", app.getBrowserUrl());
            started(BrowserActivity.class);
         }
      }
   }

   @Test
   public void documentLaunchesSetTheApplicationState() throws Exception
   {
      DocumentMetadata bare = new DocumentMetadata();
      bare.setUrl("http://example.com/docs/weekly");
      DocumentDetails details = new DocumentDetails();
      List<PageMetadata> pages = Collections.singletonList(new PageMetadata());

      activity.openDocument(details);
      started(LorsaviaTabActivity.class);
      assertEquals(2, app.getMode());
      assertSame(details, app.getDocument());

      // With no details cached for its URL, launchReplica stores the bare metadata. After
      // putDetails under that URL, the same call stores the cached details instead.
      activity.launchReplica(bare);
      started(ReplicaActivity.class);
      assertSame(bare, app.getDocument());
      app.putDetails(bare.getUrl(), details);
      activity.launchReplica(bare);
      started(ReplicaActivity.class);
      assertSame(details, app.getDocument());

      // The details for this URL are still cached here, yet the article list keeps the bare
      // metadata, unlike launchReplica.
      activity.launchArticleList(bare);
      started(ArticleListActivity.class);
      assertSame(bare, app.getDocument());

      activity.launchActives(pages);
      started(ActivesActivity.class);
      assertSame(pages, app.getActives());

      // Restoring a new FeedsActivity from an empty Bundle is expected to wipe the document and
      // the details cache and to set the mode back to 0.
      Bundle saved = new Bundle();
      Robolectric.buildActivity(FeedsActivity.class).create().start().restoreInstanceState(saved);
      assertNull(app.getDocument());
      assertNull(app.getDetails(bare));
      assertEquals(0, app.getMode());
   }

   @Test
   public void launchesCarryTheirExtras()
   {
      activity.startFeedsActivity();
      started(FeedsActivity.class);
      activity.launchTabs();
      started(LorsaviaTabActivity.class);

      activity.launchArticles("a2", true, new String[] {"a1", "a2"}, new int[] {7, 8});
      Intent articles = started(ArticleActivity.class);
      assertEquals("a2", articles.getStringExtra("currentArticleId"));
      assertTrue(articles.getBooleanExtra("isFeed", false));
      assertArrayEquals(new String[] {"a1", "a2"}, articles.getStringArrayExtra("articleIdList"));
      assertArrayEquals(new int[] {7, 8}, articles.getIntArrayExtra("documentIdList"));

   }

   /**
    * Builds and resumes activityClass from a captured Intent, so it reads the extras the launch
    * put there. Returns the root view the activity set as its content, which is the first child of
    * android.R.id.content.
    */
   private View content(Class<? extends LorsaviaActivity> activityClass, Intent intent)
   {
      LorsaviaActivity screen = Robolectric.buildActivity(activityClass, intent).setup().get();
      return ((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0);
   }

   @Test
   public void urlsOpenInTheirScreens()
   {
      // A market: URL does not go to BrowserActivity but is started as ACTION_VIEW with the URL as
      // data. It is therefore popped straight from the shadow rather than through started, which
      // checks a component class.
      activity.openUrl("market://details?id=x");
      Intent market = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, market.getAction());
      assertEquals(Uri.parse("market://details?id=x"), market.getData());

      activity.openUrl("http://example.com/page");
      WebView page = (WebView)content(BrowserActivity.class, started(BrowserActivity.class));
      assertEquals("http://example.com/page", shadowOf(page).getLastLoadedUrl());
      LorsaviaActivity browser = (LorsaviaActivity)page.getContext();
      assertTrue(browser.isLoading());
      // Calls the WebViewClient the activity installed, as the WebView would once the page is
      // done. This is expected to clear the loading flag and hide the dialog shown while loading.
      shadowOf(page).getWebViewClient().onPageFinished(page, "http://example.com/page");
      assertFalse(browser.isLoading());
      assertFalse(ShadowDialog.getLatestDialog().isShowing());

      activity.launchModule("http://example.com/module", "poll", "doc", "3", "Poll");
      WebView module = (WebView)content(ModuleActivity.class, started(ModuleActivity.class));
      assertEquals("http://example.com/module", shadowOf(module).getLastLoadedUrl());
      assertEquals("Poll", ((LorsaviaActivity)module.getContext()).getTitle().toString());

      activity.launchMediaPlayer("http://example.com/clip.mp4", "Clip", "4");
      VideoView video = (VideoView)content(MediaPlayerActivity.class, started(MediaPlayerActivity.class));
      assertEquals("http://example.com/clip.mp4", shadowOf(video).getVideoURIString());
      assertTrue(video.isPlaying());
      assertEquals("Clip", ((LorsaviaActivity)video.getContext()).getTitle().toString());
   }
}
