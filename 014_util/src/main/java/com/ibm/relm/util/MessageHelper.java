package com.ibm.relm.util;

import com.ibm.relm.util.nls.Messages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Helper functions for formatting and displaying messages to the user.
 */
public class MessageHelper
{
   private static final String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$

   /**
    * Formats the given message and details for the log.
    *
    * @param summary A high level message
    * @param explanation An in-depth explanation of the summary
    * @param userAction How the user can resolve the issue
    *
    * @return The message and details formatted in a nice manner. Note that details may be null.
    */
   public static String formatForLog(String summary, String explanation, String userAction)
   {
      return formatForLog(summary, explanation, userAction, null);
   }

   /**
    * Formats the given message and details for the log. Useful for logging stack traces.
    *
    * @param summary A high level message
    * @param explanation An in-depth explanation of the summary
    * @param userAction How the user can resolve the issue
    * @param stackTrace The results of getStackTraceAsString(). May be null.
    *
    * @return The message and details formatted in a nice manner. Note that details may be null.
    */
   public static String formatForLog(String summary, String explanation, String userAction, String stackTrace)
   {
      // A null summary is appended as the text "null"; it is never skipped.
      StringBuilder sb = new StringBuilder();
      sb.append(summary);

      // Parts that are null or empty are left out entirely, with no separator line.
      if ((explanation != null) && (explanation.length() > 0)) {
         // Server strings use the server's default locale, so log text does not depend on the
         // request's locale.
         sb.append(LINE_SEPARATOR).append(Messages.getServerString("MessageHelper.ExplanationX", explanation)); //$NON-NLS-1$
      }

      if ((userAction != null) && (userAction.length() > 0)) {
         sb.append(LINE_SEPARATOR).append(Messages.getServerString("MessageHelper.UserActionX", userAction)); //$NON-NLS-1$
      }

      if ((stackTrace != null) && (stackTrace.length() > 0)) {
         sb.append(LINE_SEPARATOR).append(Messages.getServerString("MessageHelper.StackTraceX", stackTrace)); //$NON-NLS-1$
      }

      return sb.toString();
   }

   /**
    * Returns a string representation of the given stack trace.
    *
    * @param t The throwable whose stack trace we are interested in.
    * @return A non-null string representation.
    */
   public static String getStackTraceAsString(Throwable t)
   {
      Writer sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      // A null throwable throws NullPointerException here.
      t.printStackTrace(pw);
      // Closing flushes the PrintWriter, so the whole trace is in the StringWriter before it is
      // read.
      pw.close();
      return sw.toString();
   }
}
