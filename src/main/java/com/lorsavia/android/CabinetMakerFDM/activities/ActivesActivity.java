package com.lorsavia.android.CabinetMakerFDM.activities;

/**
 * A list of pages.
 */
public class ActivesActivity extends LorsaviaActivity
{
}
