package com.lorsavia.android.CabinetMakerFDM.activities;

/**
 * The launcher activity: the feeds page.
 */
public class FeedsActivity extends LorsaviaActivity
{
}
