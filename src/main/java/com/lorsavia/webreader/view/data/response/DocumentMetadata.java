/*
 * Describes a document with bean properties that JSON mapping fills. Its URL is the key under
 * which LorsaviaApplication caches the document's loaded details. The short title goes into share
 * text such as "Have a look at Weekly", and the non-replica flag drives supportsNonReplica.
 */
package com.lorsavia.webreader.view.data.response;

/**
 * A document as the server lists it.
 */
public class DocumentMetadata
{
   private String url;

   private String shortTitle;

   private boolean nonReplica;

   /**
    * @return the URL the document's details are loaded from
    */
   public String getUrl()
   {
      // getDetails looks the cache up with exactly this value, so it must equal the URL the
      // details were loaded from.
      return url;
   }

   /**
    * @param url the URL the document's details are loaded from
    */
   public void setUrl(String url)
   {
      this.url = url;
   }

   /**
    * @return the title shown when the document is shared
    */
   public String getShortTitle()
   {
      return shortTitle;
   }

   /**
    * @param shortTitle the title shown when the document is shared
    */
   public void setShortTitle(String shortTitle)
   {
      this.shortTitle = shortTitle;
   }

   /**
    * @return true when the document has a non-replica edition
    */
   public boolean isNonReplica()
   {
      return nonReplica;
   }

   /**
    * @param nonReplica true when the document has a non-replica edition
    */
   public void setNonReplica(boolean nonReplica)
   {
      this.nonReplica = nonReplica;
   }
}
