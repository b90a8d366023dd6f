/*
 * Base class for the app's screens. On create it sizes the shared image limits once and keeps
 * small and normal screens in portrait; on start and stop it reports analytics; on pause and
 * destroy it removes the connectivity receiver, the loading dialog, the service binding and the
 * tab adapter. Most screen launches hand their data to the LorsaviaApplication object (document,
 * actives, browser URL, mode), while the article, media and module screens receive intent extras
 * instead. Dialogs are shown through showDialog and built in onCreateDialog by integer id,
 * including a pending message held on the application until one of its buttons clears it. It also
 * shares content through the system chooser, shortens links through a web API and parses document
 * and query URLs into maps.
 */
package com.lorsavia.android.CabinetMakerFDM.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorsavia.android.CabinetMakerFDM.R;
import com.lorsavia.android.CabinetMakerFDM.LorsaviaApplication;
import com.lorsavia.android.CabinetMakerFDM.util.Analytics;
import com.lorsavia.android.CabinetMakerFDM.util.Logger;
import com.lorsavia.android.CabinetMakerFDM.util.StringUtils;
import com.lorsavia.android.CabinetMakerFDM.adapters.TabAdapter;
import com.lorsavia.android.CabinetMakerFDM.service.ActivityCallbacks;
import com.lorsavia.android.CabinetMakerFDM.service.ServiceConnector;
import com.lorsavia.android.CabinetMakerFDM.service.LorsaviaService;
import com.lorsavia.android.CabinetMakerFDM.service.request.ImageLimits;
import com.lorsavia.android.CabinetMakerFDM.service.request.document.DocumentLoader;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageButtons;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.webtrends.mobile.android.WebtrendsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Shared methods and constants for all activities of the app.
 * <p>
 * Provides constants for all activity types, as well as several methods for setup as well as user actions.
 */
public abstract class LorsaviaActivity extends WebtrendsActivity implements ActivityCallbacks
{
   private static final String TAG = "LorsaviaActivity";

   /**
    * Kept private and numbered after the public ids 1 to 5 so onCreateDialog can tell the offline
    * dialog that only dismisses from the one that finishes the activity.
    */
   private static final int DIALOG_OFFLINE_DISMISS = 6;

   /**
    * Sent as a query parameter in the shortening request that shortenUrl builds.
    */
   private static final String BITLY_API_KEY = "YOUR_BITLY_API_KEY";

   private static final String BITLY_LOGIN = "YOUR_BITLY_LOGIN";

   /**
    * Extra to use when launching an activity.  When used in the {@link Intent} object, provides the document
    * for which the action should relate.
    */
   static final String DOCUMENT_PREFIX = "com.lorsavia.document";

   /**
    * Constant used to identify the search dialog in {@link #onCreateDialog(int)}
    */
   public static final int DIALOG_SEARCH_OFFLINE = 1;

   /**
    * Constant used to identify the when the app has gone offline and the user needs to be notified in
    * {@link #onCreateDialog(int)}
    */
   public static final int DIALOG_OFFLINE = 2;

   /**
    * Constant used to identify the save dialog in {@link #onCreateDialog(int)}
    */
   public static final int DIALOG_SAVE = 3;

   /**
    * Constant used to identify the Already Saved Dialog in {@link #onCreateDialog(int)}
    */
   public static final int DIALOG_ALREADY_SAVED = 4;

   /**
    * Constant used to identify the special messaging Dialog in {@link #onCreateDialog(int)}.
    */
   public static final int DIALOG_MESSAGE = 5;

   /**
    * Share type for replica documents.
    */
   static final String REPLICA_TYPE = "replica";

   /**
    * Share type for articles.
    */
   static final String ARTICLE_TYPE = "article";

   /**
    * Up to 90 characters from the start of the text, line breaks included, ending on a word boundary.
    */
   private static final Pattern TEASER_PATTERN = Pattern.compile("^.{0,90}\\b", Pattern.DOTALL);

   /**
    * Service connection helper
    */
   ServiceConnector serviceConnector;

   /**
    * Server service providing as the main interface to back-end services
    */
   protected LorsaviaService service;

   /**
    * Receiver for notifying when connectivity has changed
    */
   protected BroadcastReceiver connectivityReceiver;

   /**
    * Holds the one loading dialog on screen, or null. updateLoadingDialog creates it when loading
    * starts and dismisses and clears it when loading ends.
    */
   private ProgressDialog loadingDialog;

   /**
    * Created in onCreate and released in onDestroy, so it exists for the whole life of the
    * activity.
    */
   private TabAdapter tabAdapter;

   /**
    * Mirrors the last value passed to setLoading. Both onPause and onDestroy set it to false.
    */
   boolean loading = false;

   /**
    * Read only when the loading dialog is created. A subclass must change it before
    * setLoading(true) for the new text to show.
    */
   protected int loadingMessageId = R.string.loading_message;

   /**
    * Sets up the service connector, the image size limits and the tab adapter.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      serviceConnector = new ServiceConnector(this);

      // ImageLimits is static, so the limits are computed by the first activity created and then
      // kept for the whole process. A zero in either value means they have not been set yet.
      if (ImageLimits.maxHeight == 0 || ImageLimits.maxWidth == 0)
      {
         DisplayMetrics metrics = getResources().getDisplayMetrics();
         if (isPortrait())
         {
            // The limits are twice the screen size, measured in portrait terms. For example, a
            // 480x800 screen gives 960x1600 in portrait, and the same numbers in landscape because
            // width and height are swapped there.
            ImageLimits.maxWidth = metrics.widthPixels * 2;
            ImageLimits.maxHeight = metrics.heightPixels * 2;
         }
         else
         {
            ImageLimits.maxWidth = metrics.heightPixels * 2;
            ImageLimits.maxHeight = metrics.widthPixels * 2;
         }
         // On API 10 and below each side is capped at 1536, so the 960x1600 example becomes
         // 960x1536.
         if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
         {
            ImageLimits.maxWidth = Math.min(ImageLimits.maxWidth, 1536);
            ImageLimits.maxHeight = Math.min(ImageLimits.maxHeight, 1536);
         }
         Logger.debug(TAG, "IMAGE LIMIT: " + ImageLimits.maxWidth + "," + ImageLimits.maxHeight);
      }

      tabAdapter = new TabAdapter(this);

      // small and normal screens are kept in portrait
      int screenSize = (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
      // The masked value is small (1), normal (2), large, xlarge or undefined (0); undefined also
      // passes the check and is locked to portrait.
      if (screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
      {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }

   }

   /**
    * Returns the first line of /proc/meminfo, or null if the file cannot be opened or read.
    */
   public static String readMemInfo()
   {
      String line = null;
      try
      {
         RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
         line = reader.readLine();
         reader.close();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      return line;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      // A message is left on the application until one of the dialog's buttons clears it, so it
      // shows again on each resume until the user answers it.
      LorsaviaApplication application = getLorsaviaApplication();

      // if the application holds a pending message, show the message dialog
      if ((application != null) && (application.getMessageData() != null))
      {
         showDialog(DIALOG_MESSAGE);
      }
   }

   /**
    * Empty hooks for the service callbacks, so subclasses override only the ones they need.
    */
   @Override
   public void onServiceConnected()
   {
   }

   @Override
   public void onServiceDisconnected()
   {
   }

   /**
    * Helper method to notify the {@link ServiceConnector} to unbind.
    */
   protected void unbindService()
   {
      // Only unbinds. Unlike disconnect, it does not unregister this activity from the service.
      if (serviceConnector != null)
      {
         serviceConnector.unbind();
      }
   }

   /**
    * Unregisters this activity's callbacks from the service before unbinding the connector. Any
    * exception is printed and swallowed, so teardown in onDestroy goes on past it.
    */
   void disconnect()
   {
      try
      {
         if (service != null)
         {
            service.unregister(this);
         }
         if (serviceConnector != null)
         {
            serviceConnector.unbind();
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Helper method used to determine if the {@link ServiceConnector} is bound to the service
    *
    * @return true if bound, false otherwise
    */
   public boolean isServiceBound()
   {
      return (serviceConnector != null) && serviceConnector.isBound();
   }

   /**
    * Helper method to determine if the orientation is portrait.
    *
    * @return true in portrait orientation
    */
   public boolean isPortrait()
   {
      return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // The order matters: disconnect needs service and serviceConnector, so both are nulled only
      // after it runs.
      disconnect();
      setLoading(false);
      service = null;

      if (connectivityReceiver != null)
      {
         // Needed here as well as in onPause in case the activity is destroyed while the receiver
         // is still registered.
         unregisterReceiver(connectivityReceiver);
         connectivityReceiver = null;
      }

      serviceConnector = null;
      // tabAdapter is set in onCreate and never nulled, so this call relies on onCreate having
      // run.
      tabAdapter.release();
   }

   /**
    * Launches the Feeds page by instantiating an intent for FeedsActivity
    */
   public void startFeedsActivity()
   {
      Intent intent = new Intent(this, FeedsActivity.class);
      startActivity(intent);
      Logger.info(TAG, "launched feeds activity ");
   }

   /**
    * Called to initiate opening a document.
    *
    * @param doc The document to open
    */
   public void openDocument(DocumentDetails doc)
   {
      ((LorsaviaApplication)getApplication()).setMode(2);

      // The intent carries no extras. The mode 2 and the document are held on the application
      // object instead.
      Intent intent = new Intent(this, LorsaviaTabActivity.class);
      ((LorsaviaApplication)getApplication()).setDocument(doc);

      startActivity(intent);
      Logger.info(TAG, "launched tab activity ");
   }

   public void onLoadComplete()
   {
   }

   /**
    * Any exception from starting the tab activity is printed and ignored.
    */
   public void launchTabs()
   {
      try
      {
         Intent intent = new Intent(this, LorsaviaTabActivity.class);
         startActivity(intent);
         Logger.info(TAG, "launched tabs ");

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public void launchReplica(DocumentMetadata doc)
   {
      Intent intent = new Intent(this, ReplicaActivity.class);
      LorsaviaApplication application = (LorsaviaApplication)getApplication();
      // Prefers the full details the application already holds for this metadata, and falls back
      // to the bare metadata so that a document is always set.
      DocumentDetails details = application.getDetails(doc);
      if (details != null)
      {
         application.setDocument(details);
      }
      else
      {
         application.setDocument(doc);
      }
      startActivity(intent);
      Logger.info(TAG, "launched replica activity " + doc.getUrl());
   }

   public void launchArticleList(DocumentMetadata doc)
   {
      // Sends pending analytics before leaving for the article list.
      Analytics.flush();
      Intent intent = new Intent(this, ArticleListActivity.class);
      ((LorsaviaApplication)getApplication()).setDocument(doc);

      startActivity(intent);
      Logger.info(TAG, "launched article list activity ");
   }

   public void launchActives(List<PageMetadata> actives)
   {
      Intent intent = new Intent(this, ActivesActivity.class);

      ((LorsaviaApplication)getApplication()).setActives(actives);

      startActivity(intent);
      Logger.info(TAG, "launched actives activity ");
   }

   protected void onReady()
   {
   }

   public void launchArticles(String articleId, boolean isFeed, String articleRefList[], int documentIdList[])
   {
         // Unlike most launchers here, this passes its data as intent extras. articleIdList
         // carries articleRefList and documentIdList carries documentIdList, and the current id
         // picks the article.
         Intent intent = new Intent(this, ArticleActivity.class);

         intent.putExtra("currentArticleId", articleId);
         intent.putExtra("isFeed", isFeed);
         intent.putExtra("documentIdList", documentIdList);
         intent.putExtra("articleIdList", articleRefList);

         startActivity(intent);
         Logger.info(TAG, "launched articles activity ");
   }

   public void openUrl(String url)
   {
      Intent intent = null;
      if(url.startsWith("market://"))
      {
         intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
         Logger.info(TAG, "launching market activity");
      }
      // if we didn't change the intent, change to the BrowserActivity
      if(intent == null)
      {
         intent = new Intent(this, BrowserActivity.class);
         ((LorsaviaApplication)getApplication()).setBrowserUrl(url);
         Logger.info(TAG, "launching browser activity ");
      }
      startActivity(intent);
   }

   public void launchMediaPlayer(String url, String title, String page)
   {
      // The URL, title and page are passed as the extras URL, TITLE and PAGE.
      Intent intent = new Intent(this, MediaPlayerActivity.class);
      intent.putExtra("URL", url);
      intent.putExtra("TITLE", title);
      intent.putExtra("PAGE", page);

      startActivity(intent);
      Logger.info(TAG, "launched mediaplayer activity ");
   }
   
   public void launchModule(String url, String moduleType, String doc, String page, String title)
   {
      // Module details go as the extras URL, DOCUMENT, PAGE, MODULE_TYPE and MODULE_TITLE.
      Intent intent = new Intent(this, ModuleActivity.class);
      intent.putExtra("URL", url);
      intent.putExtra("DOCUMENT", doc);
      intent.putExtra("PAGE", page);
      intent.putExtra("MODULE_TYPE", moduleType);
      intent.putExtra("MODULE_TITLE", title);
      startActivity(intent);
      Logger.info(TAG, "launched Module activity ");
   }

   public void sendEmail(String url)
   {
      try
      {
         // url is parsed as-is, such as a mailto: link. If no app can take ACTION_SENDTO,
         // startActivity throws and the catch shows a short toast instead.
         Intent intent = new Intent(
                  android.content.Intent.ACTION_SENDTO, Uri.parse(url));
         startActivity(intent);
         Logger.info(TAG, "launched emailclient");
      }
      catch (Exception e)
      {
         e.printStackTrace();
         Logger.error(TAG, "Error launching email client.");
         Toast.makeText(LorsaviaActivity.this,
                  "Error launching email client.  Make sure email is set up on this device.",
                  Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Helper routine that determines if it is safe to invoke the given action
    */
   public static boolean canHandleIntent(Context context, String intentAction)
   {
      // Only activities that accept the default category are counted. The result is true when at
      // least one matches the bare action with no data.
      PackageManager packageManager = context.getPackageManager();
      Intent testIntent = new Intent(intentAction);
      List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
      return list.size() > 0;
   }

   public boolean isLoading()
   {
      return loading;
   }

   /**
    * Each call shows or hides the single dialog to match the flag, and repeated calls with the
    * same value change nothing.
    */
   public void setLoading(boolean loading)
   {
      this.loading = loading;

      if (loading)
      {
         showLoading();
      }
      else
      {
         hideLoading();
      }
   }

   private void showLoading()
   {
      updateLoadingDialog(true);
   }

   private void hideLoading()
   {
      updateLoadingDialog(false);
   }

   /**
    * Synchronized so that one caller's check of loadingDialog and its create or dismiss finish
    * before another caller's begin. Showing while a dialog exists does nothing, and hiding when
    * none exists does nothing.
    */
   private synchronized void updateLoadingDialog(boolean show)
   {
      if (show)
      {
         if (loadingDialog == null)
         {
            final LorsaviaActivity activity = this;
            loadingDialog = new ProgressDialog(this)
            {
               @Override
               public void onBackPressed()
               {
                  // Back dismisses the loading dialog only while isBackAllowed() returns true.
                  // With the default of false the dialog stays up on back.
                  if (activity.isBackAllowed())
                  {
                     super.onBackPressed();
                  }
               }
            };
            loadingDialog.setTitle("");
            // The message is read from loadingMessageId once, when the dialog is created. An open
            // dialog keeps its text.
            loadingDialog.setMessage(getString(loadingMessageId));
            loadingDialog.setIndeterminate(true);
            loadingDialog.show();
         }
      }
      else if (loadingDialog != null)
      {
         loadingDialog.dismiss();
         loadingDialog = null;
      }
   }

   public LorsaviaService getService()
   {
      return service;
   }

   /**
    * The service reference is set from outside through this setter. loadDocument submits nothing
    * while it is null.
    */
   public void setService(LorsaviaService service)
   {
      this.service = service;
   }

   @Override
   protected void onPause()
   {
      // Logged before super.onPause so the event is recorded while the activity is still in its
      // resumed state.
      Analytics.trackEvent(this.getClass(), "onPause", false);
      super.onPause();
      if (connectivityReceiver != null)
      {
         Logger.debug(TAG, "Unregister connectivity receiver");
         // The field is nulled, so registerConnectivityListener must be called again after resume
         // to keep receiving network changes.
         unregisterReceiver(connectivityReceiver);
         connectivityReceiver = null;
      }

      // Dismisses any loading dialog so it does not stay attached to a paused window.
      setLoading(false);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      Logger.debug(TAG, "onSaveInstanceState: " + outState.keySet().toString());
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      LorsaviaApplication application = (LorsaviaApplication)getApplication();
      // Application-wide state is cleared before the framework restores this activity's saved view
      // state.
      application.reset();

      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      Logger.debug(TAG, "onStart " + this);
      // Page and session tracking start here and end in onStop, so each visible period is one
      // session.
      Analytics.startPage(this.getClass());
      Analytics.startSession(this);
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      Logger.debug(TAG, "onStop " + this);
      Analytics.trackEvent(this.getClass(), "onStop", false);
      Analytics.endSession(this);
   }

   public boolean isOffline()
   {
      ConnectivityManager connManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
      // Offline means there is no active network, or it is neither connected nor connecting. A
      // network that is still connecting counts as online.
      return activeNetwork == null || !activeNetwork.isConnectedOrConnecting();
   }

   public void registerConnectivityListener(final ConnectivityListener listener)
   {
      // Runs on the UI thread so the check of connectivityReceiver and its assignment happen on
      // one thread.
      runOnUiThread(new Runnable()
      {

         public void run()
         {
            // If a receiver already exists it is reused, so only the listener passed when it was
            // created gets notified.
            if (connectivityReceiver == null)
            {
               connectivityReceiver = new BroadcastReceiver()
               {
                  @Override
                  public void onReceive(Context context, Intent intent)
                  {
                     if (isOffline())
                     {
                        // Going offline cancels all service requests before the listener hears of
                        // it.
                        LorsaviaService.cancelAll();
                        listener.onOffline();
                     }
                     else
                     {
                        listener.onOnline();
                     }
                  }
               };
            }

            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
         }

      });
   }

   public TabAdapter getTabAdapter()
   {
      return tabAdapter;
   }

   public void showSearchOfflineDialog()
   {
      showDialog(DIALOG_SEARCH_OFFLINE);
   }

   public void showOfflineDialog()
   {
      showDialog(DIALOG_OFFLINE);
   }

   public void showOfflineDismissDialog()
   {
      showDialog(DIALOG_OFFLINE_DISMISS);
   }

   /**
    * Show a dialog depending on whether the item being saved was already saved (value = -1) or the save was successful
    *
    * @param value value returned by the save operation
    */
   public void showSaveResult(long value)
   {
      // The save operation returns -1 for an item already saved. Any other value, including 0,
      // counts as a fresh save.
      if (value != -1)
      {
         showDialog(DIALOG_SAVE);
      }
      else
      {
         showDialog(DIALOG_ALREADY_SAVED);
      }
   }

   /**
    * Loads the dialog for the given ID.  Unknown IDs are passed to the superclass.
    *
    * @param dialogId the dialog to load
    * @return the dialog
    */
   @Override
   public Dialog onCreateDialog(int dialogId)
   {
      // Activity calls this the first time each id is shown and reuses the dialog it returns for
      // later showDialog calls with that id.
      Dialog dialog;
      switch (dialogId)
      {
         case DIALOG_OFFLINE:
            // DIALOG_OFFLINE finishes the activity when closed, while the private
            // DIALOG_OFFLINE_DISMISS only dismisses itself.
            dialog = createOfflineFinishDialog();
            break;
         case DIALOG_OFFLINE_DISMISS:
            dialog = createOfflineDialog(false);
            break;
         case DIALOG_SEARCH_OFFLINE:
            dialog = createSearchOfflineDialog();
            break;
         case DIALOG_SAVE:
            dialog = createSaveDialog();
            break;
         case DIALOG_ALREADY_SAVED:
            dialog = createAlreadySavedDialog();
            break;
         case DIALOG_MESSAGE:
            // Reads the pending message from the application. onResume shows this id only when
            // that message is not null.
            dialog = createMessageDialog(getLorsaviaApplication().getMessageData());
            break;
         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }

      return dialog;
   }

   /**
    * Creates a dialog to inform the user they are trying to perform a search while offline.
    *
    * @return the newly created dialog
    */
   protected Dialog createSearchOfflineDialog()
   {
      return new AlertDialog.Builder(this)
            .setTitle(R.string.search_offline_dialog_title)
            .setMessage(R.string.search_offline_dialog_text)
            .setPositiveButton(R.string.alert_dialog_ok, null)
            .create();
   }

   /**
    * Creates a dialog to inform the user the application has gone offline, and that it will finish when tapped.
    *
    * @return the newly created dialog
    */
   protected Dialog createOfflineFinishDialog()
   {
      return createOfflineDialog(true);
   }

   /**
    * Creates a dialog to inform the user the application has gone offline.
    *
    * @param finishOnDismiss true if the activity should finish when tapped, false otherwise
    * @return the newly created dialog
    */
   protected Dialog createOfflineDialog(boolean finishOnDismiss)
   {
      final LorsaviaActivity activity = this;
      // Back (cancel) and the OK button follow the same rule: finish the activity when
      // finishOnDismiss is true, otherwise just dismiss the dialog.
      return new AlertDialog.Builder(this)
            .setTitle(R.string.offline_dialog_title)
            .setMessage(R.string.offline_dialog_text)
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  if (finishOnDismiss)
                  {
                     activity.finish();
                  }
                  else
                  {
                     dialog.dismiss();
                  }
               }
            })
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  if (finishOnDismiss)
                  {
                     activity.finish();
                  }
                  else
                  {
                     dialog.dismiss();
                  }
               }
            })
            .create();
   }

   /**
    * Shown by showSaveResult after a successful save.
    */
   protected Dialog createSaveDialog()
   {
      return new AlertDialog.Builder(this)
            .setTitle(R.string.save_dialog_title)
            .setMessage(R.string.save_dialog_text)
            .setPositiveButton(R.string.alert_dialog_ok, null)
            .create();
   }

   /**
    * Shares the save title but uses the already-saved text, for the -1 result.
    */
   protected Dialog createAlreadySavedDialog()
   {
      return new AlertDialog.Builder(this)
            .setTitle(R.string.save_dialog_title)
            .setMessage(R.string.already_saved_dialog_text)
            .setPositiveButton(R.string.alert_dialog_ok, null)
            .create();
   }

   private Dialog createMessageDialog(MessageData messageData)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(messageData.getMessage());
      // Not cancelable, so back does not close it and the user must press a button. A non-null but
      // empty button list therefore adds no buttons at all.
      builder.setCancelable(false);

      List<MessageButtons> buttons = messageData.getButtons();
      if (buttons != null)
      {
         for (int i = 0; i < buttons.size(); i++)
         {
            final MessageButtons button = buttons.get(i);
            String buttonText = button.getText();
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // Opens the button's link through openUrl when it is not empty. In either case
                  // it clears the pending message so onResume stops showing it.
                  String url = button.getLink();
                  if (!StringUtils.isEmpty(url))
                  {
                     openUrl(url);
                  }

                  LorsaviaApplication application = getLorsaviaApplication();
                  if (application != null)
                  {
                     application.setMessageData(null);
                  }
               }
            };

            // Buttons are placed by their position in the list. One button is positive; two are
            // positive and negative; three are positive, neutral and negative. A fourth or later
            // button is only logged and never added.
            switch (i)
            {
               case 0:
                  builder.setPositiveButton(buttonText, clickListener);
                  break;
               case 1:
                  if (buttons.size() > 2)
                  {
                     builder.setNeutralButton(buttonText, clickListener);
                  }
                  else
                  {
                     builder.setNegativeButton(buttonText, clickListener);
                  }
                  break;
               case 2:
                  builder.setNegativeButton(buttonText, clickListener);
                  break;
               default:
                  Logger.debug(TAG, "ERROR: Android only handles having 3 buttons");
            }
         }
      }
      else
      {
         // With no button list the dialog gets a single Close button, which only clears the
         // pending message.
         builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               Logger.debug(TAG, "got click");
               LorsaviaApplication application = getLorsaviaApplication();
               if (application != null)
               {
                  application.setMessageData(null);
               }
            }
         });
      }

      return builder.create();
   }

   /**
    * Gets the application for this activity
    *
    * @return the application
    */
   public LorsaviaApplication getLorsaviaApplication()
   {
      return (LorsaviaApplication)getApplication();
   }

   /**
    * currentView must have a ViewGroup parent. The new layout is inflated against that parent
    * without attaching it, then inserted at the old view's index, so it takes the same place among
    * its siblings.
    */
   public View replaceView(View currentView, int newViewId)
   {
      // Get the parent of the view to be replaced
      ViewGroup parent = (ViewGroup)currentView.getParent();

      // get the index of the view to be replaced
      int index = parent.indexOfChild(currentView);

      // Remove the view to be replaced
      parent.removeView(currentView);

      // Inflate the new view
      View newView =
            getLayoutInflater().inflate(newViewId, parent, false);
      parent.addView(newView, index);

      return newView;
   }

   /**
    * Opens a chooser to share the article's link, title and teaser, with the title in the subject line
    */
   public void shareArticle(ArticleData article)
   {
      // The subject is the title alone, while the text body starts with the share URL.
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
      String shareURL = article.getShareUrl();
      StringBuilder articleStr = new StringBuilder();
      articleStr.append(article.getTitle());
      articleStr.append("\n");
      articleStr.append(article.getTeaser());

      // '.' matches line breaks too, so the shared text is the first 90 characters of the title and
      // teaser together, cut back to a word boundary, with "..." always appended.
      Matcher matcher = TEASER_PATTERN.matcher(articleStr.toString());
      matcher.find();
      // For example, title "Hello" and teaser "World again" give "Hello\nWorld again". That is
      // under 90 characters and ends on a word, so all of it is kept and the text becomes the URL,
      // a line break, that string and "...".
      sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL + "\n"
            + matcher.group(0) + "...");

      Intent shareIntent =
            Intent.createChooser(sendIntent, this.getResources()
                  .getString(R.string.send_article_to));
      // Single-top keeps the chooser from being stacked on top of itself when it is already at the
      // top.
      shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(shareIntent);

   }

   /**
    * Opens a chooser to share a link to the document, with the document title in the subject line
    */
   public void shareDocument(String shareURL, DocumentMetadata document, String intentType)
   {
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      // The subject is the share title message, a space, then the document's short title.
      final String subjectMsg =
            this.getResources().getString(R.string.share_title_msg) + " "
                  + document.getShortTitle();
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectMsg);
      // Only "replica" picks the replica body text. Any other type uses the article text. The body
      // is the URL directly followed by that message, a space and the short title. intentType must
      // not be null.
      if (intentType.equals(REPLICA_TYPE))
      {
         sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL +
               this.getResources().getString(R.string.share_replica_body_msg)
               + " " + document.getShortTitle());
      }
      else
      {
         sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL +
               this.getResources().getString(R.string.share_article_body_msg)
               + " " + document.getShortTitle());
      }

      Intent shareIntent =
            Intent.createChooser(sendIntent, this.getResources()
                  .getString(R.string.send_article_to));
      shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(shareIntent);
   }

   /**
    * Makes a blocking HTTP request on the calling thread, with the long URL encoded as UTF-8 and
    * JSON output requested.
    */
   public String shortenUrl(String longUrl)
   {
      String result = null;
      try
      {
         String request = "http://api.bit.ly/v3/shorten?login=" +
               BITLY_LOGIN + "&apiKey=" +
               BITLY_API_KEY + "&longUrl=" + URLEncoder.encode(longUrl, "UTF-8") + "&format=json";
         URL url = new URL(request);

         InputStream is = url.openConnection().getInputStream();

         ObjectMapper mapper = new ObjectMapper();
         JsonNode root = mapper.readValue(is, JsonNode.class);
         int statusCode = root.get("status_code").getIntValue();
         // Only status_code 200 yields a result, read from data.url. Any other status, any network
         // or parse failure, or a missing field (which ends in the catch) returns null.
         if (statusCode == 200)
         {
            JsonNode data = root.get("data");
            JsonNode newUrlObj = data.path("url");
            result = newUrlObj.getTextValue();
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * The loading dialog's back handler checks this. Returning true lets back dismiss the dialog.
    */
   public boolean isBackAllowed()
   {
      return false;
   }

   /**
    * Swallows and logs the exception thrown for a receiver that is not registered, so callers need
    * not track whether registration happened.
    */
   @Override
   public void unregisterReceiver(BroadcastReceiver receiver)
   {
      try
      {
         super.unregisterReceiver(receiver);
      }
      catch (Exception e)
      {
         Logger.debug(TAG, "Failed at unregistering broadcast receiver  " + e.toString());
      }
   }

   public boolean supportsNonReplica(DocumentMetadata document)
   {
      // Needs a non-null document flagged as non-replica and API 11 or higher (above
      // GINGERBREAD_MR1).
      return (document != null && document.isNonReplica() && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1);
   }

   public void loadDocument(DocumentMetadata document)
   {
      if (document != null)
      {
         boolean needToLoad = true;
         // No request is made when the document already carries its details or the application
         // holds cached details for it. Only bare metadata triggers a load.
         if (document instanceof DocumentDetails)
         {
            // if it is a DocumentDetails object, then it's already got the details
            needToLoad = false;
         }
         else
         {
            LorsaviaApplication application = getLorsaviaApplication();
            DocumentDetails documentDetails = application.getDetails(document);
            if (documentDetails != null)
            {
               needToLoad = false;
            }
         }

         if (needToLoad)
         {
            // The loader is given this activity as both its context-holder and callback. It is
            // only submitted when the service is set, so with no service nothing loads.
            DocumentLoader request =
                  DocumentLoader.create(getBaseContext(), service, this, document.getUrl(), this);
            if (service != null)
            {
               service.submit(request, LorsaviaActivity.this);
            }
         }
      }
   }

   /**
    * Returns null for a null url or when the application knows no pages for the derived document
    * path. Otherwise the map holds url, page and sometimes folio.
    */
   public Map<String, String> parseDocumentUrl(String url)
   {
      String page = null;
      Map<String, String> result = null;
      Map<String, String> map = new HashMap<String, String>();
      if (url != null)
      {
         Pattern pagePattern = Pattern.compile("#pg\\d+");
         Matcher matcher = pagePattern.matcher(url);
         // If several "#pg<digits>" markers appear, the last one wins.
         while (matcher.find())
         {
            page = matcher.group();
         }
         String[] segments = url.split("[/,?,=,&]+");
         map.put("url", segments.length > 3 ? ("/" + segments[2] + "/" + segments[3]) : null);

         if (getLorsaviaApplication().getPages(map.get("url")) != null)
         {
            try
            {
               // Without a page marker, folio is the segment after the first one equal to "folio"
               // in any case. If there is none, or it is last, the index runs past the end and the
               // catch leaves folio out.
               if (page == null && url.contains("folio"))
               {
                  int i = 0;
                  for (String s : segments)
                  {
                     if (!s.equalsIgnoreCase("folio"))
                     {
                        ++i;
                     }
                     else
                     {
                        break;
                     }
                  }
                  map.put("folio", segments[i + 1]);
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
            if (page != null)
            {
               // substring(3) drops "#pg", so "#pg12" stores page "12".
               map.put("page", page.substring(3));
            }
            else
            {
               // Otherwise the sixth segment is the page, "7" in the example above, and "-1"
               // stands for no page when there are six or fewer segments.
               if (segments.length > 5 && segments[5] != null)
               {
                  map.put("page", segments[5]);
               }
               else
               {
                  map.put("page", "-1");
               }
            }
            Logger.debug(TAG, map.toString());
            result = map;
         }
      }
      return result;
   }

   /**
    * Called when the search button is hit in order to determine if a search has begun.
    *
    * @return if the search has begun
    */
   @Override
   public boolean onSearchRequested()
   {
      boolean retval = true;

      Logger.debug(TAG, "onSearchRequested");
      // Offline only shows the search-offline dialog. Online, it marks the application as
      // searching, sets mode 3 and opens the tab activity. true is returned in both cases.
      if (isOffline())
      {
         showSearchOfflineDialog();
      }
      else
      {
         LorsaviaApplication application =
               (LorsaviaApplication)getApplicationContext();
         if (application != null)
         {
            application.setSearching(true);
         }
         ((LorsaviaApplication) getApplication()).setMode(3);

         Intent intent = new Intent(this, LorsaviaTabActivity.class);
         startActivity(intent);
      }

      return retval;
   }

   public Map<String, List<String>> parseParameters(String url)
         throws UnsupportedEncodingException
   {
      // Same as the two-argument form with fullParse false.
      return parseParameters(url, false);
   }

   /**
    * Parse Parameters
    */
   public Map<String, List<String>> parseParameters(String url, boolean fullParse)
         throws UnsupportedEncodingException
   {
      Map<String, List<String>> map = new HashMap<String, List<String>>();

      String urlParts[] = url.split("\\?");
      // Load parameters into a Map
      if (urlParts.length > 1)
      {
         // Only the text between the first and second '?' is read. Each name=value pair is
         // URL-decoded as UTF-8.
         String[] params = urlParts[1].split("&");
         for (String param : params)
         {
            String[] p = param.split("=");
            String name = URLDecoder.decode(p[0], "UTF-8");

            // A parameter with no '=' gets an empty value. Repeated names collect their values in
            // order, so "x?a=1&a=2&b" gives {a=[1, 2], b=[""]}.
            String value = (p.length > 1) ? URLDecoder.decode(p[1], "UTF-8") : "";

            List<String> values = map.get(name);
            if (values == null)
            {
               values = new ArrayList<String>();
               map.put(name, values);
            }
            values.add(value);
         }
      }

      return map;
   }

   public void onPageLoaded(WebView view, String url)
   {
      // A finished WebView page ends the loading state and dismisses the dialog.
      setLoading(false);
   }

   /**
    * Callbacks from the receiver in registerConnectivityListener, which checks isOffline on each
    * connectivity broadcast. onOffline is called only after all service requests are cancelled.
    */
   interface ConnectivityListener
   {

      void onOnline();

      void onOffline();
   }
}
