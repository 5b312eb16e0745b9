package com.ibm.relm.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple message keyword replacer.
 *
 * Examples of keywords used in SDM messages:
 *   {0123,keyword,id}
 *   {0123,keyword,label}
 *   {0123,keyword,title}
 *   {0123,keyword,tooltip}
 */
public final class MessageKeywordReplacer
{
   /**
    * Matches "{digits,keyword,name}" and captures the name, which runs up to the first '}'.
    */
   private static final Pattern KEYWORD_PATTERN =
      Pattern.compile(Pattern.quote("{") + "[01223456789]+,keyword,([^}]+)" + Pattern.quote("}"));

   /**
    * Non instantiable
    */
   private MessageKeywordReplacer()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Replaces keywords in the given messages with the values in the given map.
    *
    * @param message the SDM message to replace keywords in
    * @param keywordValues Map used for replacement
    * @return the message with the keywords filled in
    */
   public static String replaceKeywords(String message, Map<String, String> keywordValues)
   {
      // A value may itself contain keywords, so passes repeat. With id -> "{7,keyword,label}" and
      // label -> "Save", "{1,keyword,id}" becomes "{7,keyword,label}", then "Save", and then
      // stops. The cap ends values that keep producing new keywords.
      String updatedMessage = replaceKeywordsSinglePass(message, keywordValues);

      // Repeat until nothing changes, at most 100 more passes
      for (int count = 0; count < 100; count++) {
         String newMessage = replaceKeywordsSinglePass(updatedMessage, keywordValues);

         if (newMessage.equals(updatedMessage)) {
            return updatedMessage;
         }

         updatedMessage = newMessage;
      }

      return updatedMessage;
   }

   private static String replaceKeywordsSinglePass(String message, Map<String, String> keywordValues)
   {
      StringBuilder builder = new StringBuilder();
      Matcher matcher = KEYWORD_PATTERN.matcher(message);
      int startIndex = 0;

      while (matcher.find()) {
         if (matcher.start() > startIndex) {
            builder.append(message.substring(startIndex, matcher.start()));
         }

         String keywordName = matcher.group(1);

         // Keywords with no entry in the map are left in the text unchanged.
         if (keywordValues.containsKey(keywordName)) {
            builder.append(keywordValues.get(keywordName));
         }
         else {
            builder.append(matcher.group(0));
         }

         startIndex = matcher.end();
      }

      // Text after the last keyword, or the whole message when nothing matches, is copied as is.
      if (startIndex < message.length()) {
         builder.append(message.substring(startIndex));
      }

      return builder.toString();
   }
}
