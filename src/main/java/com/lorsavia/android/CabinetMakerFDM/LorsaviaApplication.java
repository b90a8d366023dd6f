/*
 * Holds the process-wide state that every activity reads and writes through the Application
 * object: a pending message, the mode and searching flag for the tab activity, the open document,
 * the active pages, the browser URL and a cache of loaded document details. DocumentLoader fills
 * the cache through putDetails on the UI thread. Activities then read it back by exact URL with
 * getDetails, or by the tail of a URL with getPages. The cache methods and reset share the
 * object's monitor, so a lookup never sees the map half-cleared. Plain field accessors take no
 * lock.
 */
package com.lorsavia.android.CabinetMakerFDM;

import android.app.Application;

import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared by all activities of the app: the pending message, the open document and the details
 * of the documents loaded so far.
 */
public class LorsaviaApplication extends Application
{
   private MessageData messageData;

   private int mode;

   private DocumentMetadata document;

   private List<PageMetadata> actives;

   private String browserUrl;

   private boolean searching;

   /**
    * Keyed by the full URL the details were loaded from; the map is guarded by this object's
    * monitor, which is why every method touching it is synchronized.
    */
   private final Map<String, DocumentDetails> details = new HashMap<String, DocumentDetails>();

   /**
    * @return the message waiting to be shown, or null
    */
   public MessageData getMessageData()
   {
      return messageData;
   }

   /**
    * @param messageData the message to show, or null once it was shown
    */
   public void setMessageData(MessageData messageData)
   {
      this.messageData = messageData;
   }

   /**
    * @return the mode the tab activity opens in
    */
   public int getMode()
   {
      return mode;
   }

   /**
    * @param mode the mode the tab activity opens in
    */
   public void setMode(int mode)
   {
      this.mode = mode;
   }

   /**
    * @return the document being opened
    */
   public DocumentMetadata getDocument()
   {
      return document;
   }

   /**
    * @param document the document being opened
    */
   public void setDocument(DocumentMetadata document)
   {
      this.document = document;
   }

   /**
    * @return the pages shown by the actives activity
    */
   public List<PageMetadata> getActives()
   {
      return actives;
   }

   /**
    * @param actives the pages shown by the actives activity
    */
   public void setActives(List<PageMetadata> actives)
   {
      this.actives = actives;
   }

   /**
    * @return the URL the browser activity shows
    */
   public String getBrowserUrl()
   {
      return browserUrl;
   }

   /**
    * @param browserUrl the URL the browser activity shows
    */
   public void setBrowserUrl(String browserUrl)
   {
      this.browserUrl = browserUrl;
   }

   /**
    * @return true while a search is under way
    */
   public boolean isSearching()
   {
      return searching;
   }

   /**
    * @param searching true while a search is under way
    */
   public void setSearching(boolean searching)
   {
      this.searching = searching;
   }

   /**
    * @return the details loaded for the document's URL, or null when none were loaded
    */
   public synchronized DocumentDetails getDetails(DocumentMetadata doc)
   {
      // Exact-key lookup, so doc must not be null and its URL must match the one passed to
      // putDetails character for character.
      return details.get(doc.getUrl());
   }

   /**
    * Caches the details loaded from the given URL.
    */
   public synchronized void putDetails(String url, DocumentDetails documentDetails)
   {
      // A second load of the same URL replaces the earlier details rather than adding beside them.
      details.put(url, documentDetails);
   }

   /**
    * @param url the end of a loaded document's URL, such as "/a/b"
    * @return the pages of the loaded document whose URL ends with url, or null
    */
   public synchronized List<PageMetadata> getPages(String url)
   {
      for (Map.Entry<String, DocumentDetails> entry : details.entrySet())
      {
         // A null url matches nothing, so the method returns null instead of throwing from
         // endsWith.
         if (url != null && entry.getKey().endsWith(url))
         {
            return entry.getValue().getPages();
         }
      }
      return null;
   }

   /**
    * Clears all application state.
    */
   public synchronized void reset()
   {
      messageData = null;
      // Zero is also the value a fresh Application starts with, so after reset the mode reads as
      // if nothing had been set.
      mode = 0;
      document = null;
      actives = null;
      browserUrl = null;
      searching = false;
      // Clearing the cache means every later getDetails or getPages returns null until documents
      // are loaded again.
      details.clear();
   }
}
