package com.ibm.relm.ple.service.search;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.relm.ple.service.ArtifactType;
import com.ibm.relm.ple.service.nls.Messages;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns one query solution into HitProperties. It returns null when the row gives no usable
 * display title.
 */
class PrettyTitleHitFormatter {
  /**
   * Group 1 is the trailing run of digits after the last whitespace, e.g. "Task 12" gives "12". A
   * short title of digits only does not match, because at least one character and a space must
   * come first.
   */
  private static final Pattern WORK_ITEM_SHORT_TITLE_RE = Pattern.compile("^.+\\s(\\d+)$");

  public HitProperties formatHit(String graph, String subject, ArtifactType artifactType, boolean isItemVersion,
      boolean isConfigVersion, boolean isBaselined, QuerySolution solution) {
    // getInt and getFloat throw NullPointerException when depth or score is unbound. They run
    // before the Person check, so user rows must bind them too.
    Object identifier = RdfUtil.getValue(solution.get("identifier"));
    Object shortId = RdfUtil.getValue(solution.get("shortId"));
    String shortTitle = RdfUtil.getString(solution.get("shortTitle"));
    String title = RdfUtil.getString(solution.get("title"));
    int depth = RdfUtil.getInt(solution.get("depth"));
    float score = RdfUtil.getFloat(solution.get("score"));

    if (artifactType.getRdfType().equals("http://xmlns.com/foaf/0.1/Person")) {
      // is a user hit, formatted differently...
      return formatUserHit(graph, subject, artifactType, depth, score, solution);
    }

    Number numericId = bestNumericId(identifier, shortId);
    String label = RdfUtil.getString(solution.get("label"));
    // A bound "label" is used as the title as is, without the number prefix from
    // formatResultLabel.
    String prettyTitle = (label != null) ? label : formatResultLabel(numericId, shortTitle, title);
    if (!validString(prettyTitle)) {
      return null; // resource doesn't have short title or title info
    }

    HitProperties.Builder builder = new HitProperties.Builder();

    // contributor
    String contributorName = RdfUtil.getString(solution.get("contributorName"));
    if (contributorName != null) {
      builder.contributorName(contributorName);
    }

    // contributor uri
    RDFNode contributor = solution.get("contributor");
    if (contributor != null) {
      // A literal contributor is taken as its text and a blank node is ignored. For a named
      // resource, getUri throws BadResourceUriException if the URI does not parse.
      if (contributor.isLiteral()) {
        builder.contributorUri(RdfUtil.getString(contributor));
      } else if (!contributor.isAnon() && contributor.isResource()) {
        builder.contributorUri(RdfUtil.getUri(contributor));
      }
    }

    String isPartOf = RdfUtil.getOptionalUri(solution.get("isPartOf"));

    // description
    String description = RdfUtil.getString(solution.get("description"));
    if (description == null) {
      description = RdfUtil.getString(solution.get("umlLongname"));
    }

    // The description is cut to 300 characters. The truncation marker can make the stored text
    // longer than 300.
    return builder.graph(graph).subject(subject).shortTitle(shortTitle).artifactType(artifactType)
        .isConfigVersion(isConfigVersion).isItemVersion(isItemVersion).isBaselined(isBaselined).numericId(numericId)
        .title(title).numericId(numericId).prettyTitle(prettyTitle)
        .createdTime(RdfUtil.getDateTime(solution.get("created")))
        .modifiedTime(RdfUtil.getDateTime(solution.get("modified")))
        .cmStatus(RdfUtil.getString(solution.get("cmStatus"))).description(truncate(description, 300)).depth(depth)
        .score(score).isPartOf(isPartOf).build();
  }

  private HitProperties formatUserHit(String graph, String subject, ArtifactType artifactType, int depth, float score,
      QuerySolution solution) {
    String foafName = RdfUtil.getString(solution.get("foafName"));
    String foafNick = RdfUtil.getString(solution.get("foafNick"));
    String foafMbox = RdfUtil.getOptionalUri(solution.get("foafMbox"));
    // The name is preferred for the title. When a name exists, the description is the nick, or
    // else the mailbox. Without a name, the nick is the title and the mailbox the description.
    String prettyTitle = null;
    String description = null;
    if (foafName != null) {
      prettyTitle = foafName;
      description = foafNick;
      if (description == null) {
        description = foafMbox;
      }
    } else {
      prettyTitle = foafNick;
      description = foafMbox;
    }
    if (prettyTitle == null) {
      return null; // user resource doesn't have name or nick info
    }

    HitProperties.Builder builder = new HitProperties.Builder().graph(graph).subject(subject)
        .artifactType(artifactType).prettyTitle(prettyTitle).description(description).depth(depth).mbox(foafMbox)
        .score(score);

    return builder.build();
  }

  /**
   * @return The first of the two values that is an integer or long, else the first that parses as a long. If
   *         neither qualifies, then return null.
   */
  private Number bestNumericId(Object identifier, Object shortId) {
    if ((identifier instanceof Integer) || (identifier instanceof Long)) {
      return (Number) identifier;
    }
    if ((shortId instanceof Integer) || (shortId instanceof Long)) {
      return (Number) shortId;
    }
    if (identifier instanceof String) {
      try {
        return Long.parseLong((String) identifier);
      } catch (NumberFormatException e) {
        /* ignore gracefully */
      }
    }
    if (shortId instanceof String) {
      try {
        return Long.parseLong((String) shortId);
      } catch (NumberFormatException e) {
        /* ignore gracefully */
      }
    }
    return null;
  }


  /**
   * Truncate the specified string to at most maxChars. If truncation occurs, the shortened string is formatted with
   * a truncation marker, so the returned string may be more than maxChars.
   */
  public static String truncate(final String string, final int maxChars) {
    if (string == null) {
      return null;
    }

    if (string.length() <= maxChars) {
      return string;
    }

    final String shortString = string.substring(0, maxChars);
    final String pattern = Messages.getClientString("SearchSummarizer.TruncateBack");

    return MessageFormat.format(pattern, shortString);
  }

  /**
   * @return True if the two strings share their first characters (up to 10, ignoring a trailing "..." on the short
   *         title), i.e. they are essentially equivalent.
   */
  static boolean commonPrefix(String shortTitle, String title) {
    if (shortTitle.endsWith("...")) {
      shortTitle = shortTitle.substring(0, shortTitle.length() - 3);
    }

    final int maxToCheck = Math.min(Math.min(10, shortTitle.length()), title.length());

    for (int i = 0; i < maxToCheck; i++) {
      if (shortTitle.charAt(i) != title.charAt(i)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Create a "pretty label" for a search result from the short title and different title metadata. This code ensures
   * that the displayed label incorporates any known search result number.
   *
   * @return The search result label. Will be null if no usable titles could be found.
   */
  private static String formatResultLabel(Number identifier, String shortTitle, String title) {
    final boolean validTitle = validString(title);
    final boolean usableShortTitle = validString(shortTitle) && validTitle && !shortTitle.equals(title) &&
        !commonPrefix(shortTitle, title); // strings are not good enough to uniquely identify item

    String number = null;
    if (validTitle && (identifier != null || usableShortTitle)) {
      if (identifier != null) {
        number = identifier.toString();
      } else {
        // No identifier, so derive the number from the short title.
        number = shortTitle;

        Matcher m = WORK_ITEM_SHORT_TITLE_RE.matcher(shortTitle);
        if (m.matches()) {
          // A short title of "Activity 033" should be displayed simply as "033".
          number = m.group(1);
        }
      }

      // No prefix is added when the number already leads the title, which avoids showing it twice.
      if (!titleIncludesNumber(title, number)) {
        return Messages.getClientString("LqeFullTextSearchService.ShortTitleXTitleX", number, title);
      }
    }

    if (validTitle) {
      return title;
    }
    if (validString(shortTitle)) {
      return shortTitle;
    }
    // This is the last resort: the bare identifier, or null when nothing usable exists.
    return (identifier == null) ? null : identifier.toString();
  }

  /**
   * @return True if the title starts with the specified number. Verify this by in essence calling String#startsWith,
   *         but skip over any leading chars (up to a certain max), stopping at the first colon.
   */
  static boolean titleIncludesNumber(String title, String number) {
    final int maxCharsToCheck = Math.min(20, title.length());
    for (int i = 0; i < maxCharsToCheck; i++) {
      if (title.charAt(i) == ':') {
        return false;
      }
      if (title.substring(i).startsWith(number)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Null, empty and whitespace-only strings count as invalid.
   */
  private static boolean validString(String s) {
    if (s == null || s.trim().isEmpty()) {
      return false;
    }
    return true;
  }
}
