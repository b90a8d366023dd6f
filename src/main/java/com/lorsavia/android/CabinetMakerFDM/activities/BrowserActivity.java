/*
 * Shows a WebView whose URL comes from getUrl, which subclasses such as ModuleActivity can
 * override. The loading state is raised before the page is requested and onPageLoaded is called
 * when the WebView reports the page finished.
 */
package com.lorsavia.android.CabinetMakerFDM.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page, with the loading dialog up until the page has loaded.
 */
public class BrowserActivity extends LorsaviaActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      WebView webView = new WebView(this);
      // The client is installed before loadUrl so that the finish callback of this very load is
      // not missed.
      webView.setWebViewClient(new WebViewClient()
      {
         @Override
         public void onPageFinished(WebView view, String url)
         {
            onPageLoaded(view, url);
         }
      });
      setContentView(webView);
      setLoading(true);
      webView.loadUrl(getUrl());
   }

   /**
    * @return the URL to show: the application's browser URL
    */
   protected String getUrl()
   {
      // Read when onCreate runs, so the browser URL must be set on the application before the
      // activity starts.
      return getLorsaviaApplication().getBrowserUrl();
   }
}
