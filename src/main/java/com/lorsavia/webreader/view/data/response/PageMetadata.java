package com.lorsavia.webreader.view.data.response;

/**
 * One page of a document.
 */
public class PageMetadata
{
}
