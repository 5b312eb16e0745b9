package com.ibm.relm.util;

/**
 * Argument checks that fail fast.
 */
public final class Check
{
   private Check()
   {
      // Do not instantiate
   }

   /**
    * @param value the value to check
    * @return the value itself, so that the check can be used inside an expression
    * @throws NullPointerException if the value is null
    */
   public static <T> T notNull(T value)
   {
      if (value == null) {
         throw new NullPointerException();
      }
      return value;
   }
}
