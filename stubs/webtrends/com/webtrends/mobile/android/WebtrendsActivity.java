package com.webtrends.mobile.android;

import android.app.Activity;

/**
 * Stand-in for the base activity of the Webtrends analytics SDK, which cannot be had here: a plain
 * Activity. The app's own util.Analytics keeps the records.
 */
public class WebtrendsActivity extends Activity
{
}
