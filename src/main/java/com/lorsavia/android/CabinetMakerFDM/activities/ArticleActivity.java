package com.lorsavia.android.CabinetMakerFDM.activities;

/**
 * A single article.
 */
public class ArticleActivity extends LorsaviaActivity
{
}
