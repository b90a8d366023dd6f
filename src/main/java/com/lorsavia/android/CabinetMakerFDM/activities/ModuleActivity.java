/*
 * Reuses BrowserActivity's web view and loading flow, swapping the application's browser URL for
 * the intent's "URL" extra and titling the screen from "MODULE_TITLE".
 */
package com.lorsavia.android.CabinetMakerFDM.activities;

import android.os.Bundle;

/**
 * Shows the web page of a module, titled with the module's title.
 */
public class ModuleActivity extends BrowserActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setTitle(getIntent().getStringExtra("MODULE_TITLE"));
   }

   /**
    * @return the URL to show: the "URL" extra
    */
   @Override
   protected String getUrl()
   {
      // Called from BrowserActivity.onCreate through overriding, so the intent extra, not the
      // application field, decides what loads.
      return getIntent().getStringExtra("URL");
   }
}
