/*
 * Rewrites URLs with an ordered list of regex rules, each holding a MessageFormat template;
 * loadDefault reads the rules from a JSON resource next to the class. rewrite returns the output
 * of the first rule that both matches and formats, and otherwise returns the URL unchanged.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.util.Escape;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.AllArgsConstructor;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class LinkRewriter {
  private static final Logger log = Logger.getLogger(LinkRewriter.class);
  
  private final List<Rule> rules;

  @AllArgsConstructor
  static class Rule {
    private final Pattern pattern;
    private final String replace;
    private boolean unescapeGroups;
  }
  
  LinkRewriter(List<Rule> rules) {
    this.rules = New.arrayList(rules);
  }
  
  /**
   * A rule applies only when its pattern matches the whole URL, because matches() is used; if
   * formatting throws, the failure is logged at debug level and the next rule is tried.
   */
  public String rewrite(String url) {
    for (Rule rule : rules) {
      Matcher m = rule.pattern.matcher(url);
      if (m.matches()) {
        try {
          // Fill array for MessageFormat
          String[] groups = new String[m.groupCount() + 1];
          // Index 0 is the whole match, so {0} in the template is the full URL and {1} the first
          // capture group; a pattern with two groups fills three slots.
          for (int i = 0; i < m.groupCount() + 1; i++) {
            String group = m.group(i);
            if (rule.unescapeGroups) {
              group = Escape.unescapeUrl(group);
            }
            groups[i] = group;
          }
          return MessageFormat.format(rule.replace, (Object[]) groups);
        }
        catch (RuntimeException e) {
          log.debug("Failed to rewrite URL based on rule " + rule.pattern + ": " + url, e);
          // Fall-through to try other rules.
        }
      }
    }
    return url;
  }

  public static LinkRewriter loadDefault() {
    // Boolean.getBoolean is true only when the system property holds the text true, ignoring case.
    if (Boolean.getBoolean("com.ibm.relm.ple.disableLinkRewriting")) {
      log.debug("Link rewriting is DISABLED.");
      return new LinkRewriter(Collections.<Rule> emptyList());
    }
    
    InputStream input = null;
    try {
      input = LinkRewriter.class.getResourceAsStream("link_rewrite_rules.json");
      JSONArray jsonArray = JSONArray.parse(new InputStreamReader(input, "UTF-8"));
      List<Rule> rules = New.arrayList();
      // Each entry needs string match and replace keys and may have a boolean unescapeGroups; an
      // entry with wrong types or an invalid regex is logged and skipped, and the other entries
      // still load.
      for (Object object : jsonArray) {
        try {
          JSONObject rule = (JSONObject) object;
          String match = (String) rule.get("match");
          String replace = (String) rule.get("replace");
          Boolean unescapeGroupsBool = (Boolean) rule.get("unescapeGroups");
          boolean unescapeGroups = unescapeGroupsBool == null ? false : unescapeGroupsBool;
          rules.add(new Rule(Pattern.compile(match), replace, unescapeGroups));
        }
        catch (ClassCastException e) {
          log.debug("Malformed link rewrite rule. Ignoring: " + object, e);
        }
        catch (PatternSyntaxException e) {
          log.debug("Malformed link rewrite rule. Ignoring: " + object, e);
        }
      }
      return new LinkRewriter(rules);
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      return new LinkRewriter(Collections.<Rule> emptyList());
    }
    finally {
      IOUtils.closeQuietly(input);
    }
  }
}
