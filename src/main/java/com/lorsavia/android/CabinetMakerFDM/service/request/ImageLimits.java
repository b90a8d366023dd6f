package com.lorsavia.android.CabinetMakerFDM.service.request;

/**
 * The largest image size, in pixels, that requests ask for.
 */
public class ImageLimits
{
   /**
    * Largest width, or 0 while not computed.
    */
   public static int maxWidth;

   /**
    * Largest height, or 0 while not computed.
    */
   public static int maxHeight;
}
