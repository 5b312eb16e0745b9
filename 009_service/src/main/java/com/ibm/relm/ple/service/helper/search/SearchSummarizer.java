package com.ibm.relm.ple.service.helper.search;

import com.ibm.relm.ple.service.helper.PropertyHelper;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * This utility class reviews a properties list and describes why that item
 * matched the inputted search string.
 */
public class SearchSummarizer {

    /**
     * Matches strings outside of double quotes (that is, "bb" in
     * <code>"a" bb "c"</code>), and matches anything in between double quotes
     * (That is, "c" in <code>"a" bb "c"</code> ).
     * <p>
     * Group 1 matches all text outside of quotation marks. Group 2 matches text
     * inside quotation marks.
     */
    private static final Pattern QUOTED_PHRASES_RE = Pattern.compile("( [^\"]+ )  |  ( \"[^\"]*\" )",
            Pattern.COMMENTS);
    /**
     * Matches whitespace or "OR" when surrounded by whitespace.
     */
    private static final Pattern WHITESPACE_AND_OR_RE = Pattern.compile("\\s+OR\\s+|\\s+");

    /**
     * Return a tokenized list of text to match.
     */
    static List<String> splitLuceneSearchString(String searchString, Locale locale) {
        List<String> parts = New.arrayList();
        // For example, lamp OR "red led" becomes ["lamp", "red led"]. Only uppercase OR is treated
        // as a separator, because lowercasing happens after the split.
        Matcher m = QUOTED_PHRASES_RE.matcher(searchString.trim());
        while (m.find()) {
            String unquoted = m.group(1);
            if (unquoted != null) {
                for (String part : WHITESPACE_AND_OR_RE.split(unquoted)) {
                    // Text after a quoted phrase starts with whitespace, which splits off an
                    // empty part; an empty keyword would match every property.
                    if (!part.isEmpty())
                        parts.add(part.toLowerCase(locale));
                }
            }
            else {
                // the match included quotation marks, e.g. "but just me"
                String quoted = m.group(2);
                // trim quotation marks and the new whitespace between them
                String quotedPhrase = quoted.substring(1, quoted.length() - 1).trim();
                // A quoted phrase stays one token, so it matches only where it appears whole in a
                // name or value.
                if (!quotedPhrase.isEmpty())
                    parts.add(quotedPhrase.toLowerCase(locale));
            }
        }
        return parts;
    }

    /**
     * Examine the specified {@code resourceVersion} for text containing a
     * substring from {@code searchString}.
     * 
     * @throws ProductDefinitionException If an error occurs retrieving property
     *         list on the specified {@code resourceVersion}
     */
    public static String summarize(String searchString, AbstractVersionedResource resourceVersion, Locale locale)
            throws ProductDefinitionException {

        List<String> searchParts = splitLuceneSearchString(searchString, locale);

        // The first property and token that match decide the summary, so property iteration order
        // picks which match is reported.
        for (Map.Entry<Uri, Object> entry : resourceVersion.getUserProperties().entrySet()) {
            Uri propertyName = entry.getKey();
            Object propertyValue = entry.getValue();
            for (String keyword : searchParts) {
                keyword = keyword.toLowerCase();
                String displayName = PropertyHelper.getPropertyDisplayName(propertyName.asUriString());
                String stringValue = propertyValue.toString();

                // given information about the searched keyword/user value,
                // create a helpful highlighted summary
                if (displayName.toLowerCase(locale).contains(keyword)) {
                    return Messages.getClientString("SearchSummarizer.MatchedPropertyNameXValueX", displayName,
                            truncateValue(keyword, stringValue));
                }
                if (stringValue.toLowerCase().contains(keyword)) {
                    return truncateValue(keyword, stringValue);
                }
            }
        }

        // An empty string means no user property matched any token.
        return "";
    }

    /**
     * Number of characters to display before and after the matched part.
     */
    private static final int BEFORE_AFTER_LENGTH = 40;

    /**
     * Truncates the front and/or back of a property value if necessary, and
     * return a format indicating wherein the text in {@code matchedPart}
     * resides within {@code fullValue}.
     * 
     * @param matchedPart The part of {@code fullValue} to retain.
     * @param fullValue The user property value to truncate in front or back
     *        so that the key portion of the text is easier to see.
     */
    private static String truncateValue(String matchedPart, String fullValue) {
        // Matching is case-insensitive. The result is -1 when only the property name matched.
        int index = fullValue.toLowerCase().indexOf(matchedPart.toLowerCase());
        if (index == -1) {
            // the matched part is not in the value (e.g. only the property
            // name matched); just show the start of the value
            int maxLength = 80;
            // When the match is not in the value, at most the first 80 characters are shown.
            if (fullValue.length() <= maxLength) {
                // no need to truncate
                return fullValue;
            }
            String truncatedValue = fullValue.substring(0, maxLength);
            return MessageFormat.format(
                    Messages.getClientString("SearchSummarizer.TruncateBack"), truncatedValue);
        }
        int start = index - BEFORE_AFTER_LENGTH;
        int end = index + matchedPart.length() + BEFORE_AFTER_LENGTH;

        String pattern;
        // If the 40-character window fits inside the value on both sides, both ends are marked as
        // cut. For example, a match at index 10 gives start -30, so only the back is marked.
        if (start >= 0 && end <= fullValue.length()) {
            pattern = Messages.getClientString("SearchSummarizer.TruncateFrontAndBack");
        }
        else if (start >= 0) {
            pattern = Messages.getClientString("SearchSummarizer.TruncateFront");
        }
        else if (end <= fullValue.length()) {
            pattern = Messages.getClientString("SearchSummarizer.TruncateBack");
        }
        else {
            // no need to truncate
            return fullValue;
        }
        String truncatedValue = fullValue.substring(Math.max(0, start), Math.min(fullValue
                .length(), end));
        // The value is passed as a MessageFormat argument, so braces or quotes in it are not
        // parsed as pattern syntax.
        return MessageFormat.format(pattern, truncatedValue);
    }

}
