/*
 * Holds a server message's text and its buttons as bean properties. LorsaviaApplication keeps at
 * most one such message pending, and setting it to null marks it as shown.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * A message from the server for the user, with the buttons that answer it.
 */
public class MessageData
{
   private String message;

   /**
    * Each entry supplies a label and an optional link; the list keeps the order given to
    * setButtons.
    */
   private List<MessageButtons> buttons;

   /**
    * @return the text of the message
    */
   public String getMessage()
   {
      return message;
   }

   /**
    * @param message the text of the message
    */
   public void setMessage(String message)
   {
      this.message = message;
   }

   /**
    * @return the buttons, or null for a single close button
    */
   public List<MessageButtons> getButtons()
   {
      return buttons;
   }

   /**
    * @param buttons the buttons, or null for a single close button
    */
   public void setButtons(List<MessageButtons> buttons)
   {
      this.buttons = buttons;
   }
}
