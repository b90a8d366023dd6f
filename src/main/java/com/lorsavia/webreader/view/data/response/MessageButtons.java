/*
 * Holds a message button's label and optional link as plain bean properties filled from server
 * data.
 */
package com.lorsavia.webreader.view.data.response;

/**
 * A button of a {@link MessageData} message.
 */
public class MessageButtons
{
   private String text;

   private String link;

   /**
    * @return the button's label
    */
   public String getText()
   {
      return text;
   }

   /**
    * @param text the button's label
    */
   public void setText(String text)
   {
      this.text = text;
   }

   /**
    * @return the URL the button opens, or null
    */
   public String getLink()
   {
      return link;
   }

   /**
    * @param link the URL the button opens, or null
    */
   public void setLink(String link)
   {
      this.link = link;
   }
}
