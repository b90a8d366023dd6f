package com.lorsavia.cms.data;

/**
 * An article as the server lists it.
 */
public class ArticleData
{
   /**
    * Used both as the share subject and as the second line of the shared text.
    */
   private String title;

   /**
    * Put first in the shared text, before the title.
    */
   private String shareUrl;

   private String teaser;

   /**
    * @return the article's title
    */
   public String getTitle()
   {
      return title;
   }

   /**
    * @param title the article's title
    */
   public void setTitle(String title)
   {
      this.title = title;
   }

   /**
    * @return the link shared for the article
    */
   public String getShareUrl()
   {
      return shareUrl;
   }

   /**
    * @param shareUrl the link shared for the article
    */
   public void setShareUrl(String shareUrl)
   {
      this.shareUrl = shareUrl;
   }

   /**
    * @return the start of the article's text
    */
   public String getTeaser()
   {
      return teaser;
   }

   /**
    * @param teaser the start of the article's text
    */
   public void setTeaser(String teaser)
   {
      this.teaser = teaser;
   }
}
