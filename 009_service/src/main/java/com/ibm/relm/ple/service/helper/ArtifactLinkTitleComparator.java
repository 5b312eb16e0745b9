package com.ibm.relm.ple.service.helper;

import com.ibm.icu.text.Collator;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.util.LocaleContext;

import java.util.Comparator;
import java.util.Locale;

public class ArtifactLinkTitleComparator implements Comparator<ArtifactLink> {

  private final Collator collator;

  public ArtifactLinkTitleComparator(Locale locale) {
    collator = Collator.getInstance(locale);
  }
  
  /**
   * The locale is read from the current thread once, at construction.
   */
  public ArtifactLinkTitleComparator() {
    this(LocaleContext.getFromThreadLocal());
  }
  
  /**
   * Titles are compared with the locale's collation. Links without a title sort after links with
   * one; two links without titles are compared by artifact URI string instead.
   */
  @Override
  public int compare(ArtifactLink link1, ArtifactLink link2) {
    String title1 = link1.getTitleString();
    String title2 = link2.getTitleString();
    if (title1 != null && title2 != null)
      return collator.compare(title1, title2);
    else if (title1 != null)
      return -1;
    else if (title2 != null)
      return 1;
    else
      return collator.compare(link1.getArtifactUri().asUriString(), link2.getArtifactUri().asUriString());
  }
}
