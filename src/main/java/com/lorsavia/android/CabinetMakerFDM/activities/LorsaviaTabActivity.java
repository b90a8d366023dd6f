package com.lorsavia.android.CabinetMakerFDM.activities;

/**
 * The tabs of a document, of a search or of the app.
 */
public class LorsaviaTabActivity extends LorsaviaActivity
{
}
