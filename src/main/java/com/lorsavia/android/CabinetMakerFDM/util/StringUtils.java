/*
 * Holds static string checks that treat null and "" alike.
 */
package com.lorsavia.android.CabinetMakerFDM.util;

/**
 * String helpers.
 */
public final class StringUtils
{
   private StringUtils()
   {
   }

   /**
    * @return true for null or an empty string
    */
   public static boolean isEmpty(String s)
   {
      return s == null || s.length() == 0;
   }
}
