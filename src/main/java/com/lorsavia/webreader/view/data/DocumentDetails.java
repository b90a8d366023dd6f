/*
 * Adds the page list to a document's metadata, so one JSON object fills both the inherited fields
 * and pages. LorsaviaApplication caches these objects by URL and returns their pages from
 * getPages.
 */
package com.lorsavia.webreader.view.data;

import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.List;

/**
 * A document together with its pages, as loaded from its URL.
 */
public class DocumentDetails extends DocumentMetadata
{
   private List<PageMetadata> pages;

   /**
    * @return the document's pages
    */
   public List<PageMetadata> getPages()
   {
      return pages;
   }

   /**
    * @param pages the document's pages
    */
   public void setPages(List<PageMetadata> pages)
   {
      this.pages = pages;
   }
}
