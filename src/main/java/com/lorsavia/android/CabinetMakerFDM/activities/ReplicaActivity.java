package com.lorsavia.android.CabinetMakerFDM.activities;

/**
 * The replica pages of a document.
 */
public class ReplicaActivity extends LorsaviaActivity
{
}
