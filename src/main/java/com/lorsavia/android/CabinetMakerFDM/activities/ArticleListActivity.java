package com.lorsavia.android.CabinetMakerFDM.activities;

/**
 * The articles of a document.
 */
public class ArticleListActivity extends LorsaviaActivity
{
}
