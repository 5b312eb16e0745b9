/*
 * Holds the translated texts for the admin home page links and the process template and project
 * area entries. Loading the class fills the public static fields from the message bundle, and
 * callers then read them as plain strings.
 */
package com.ibm.relm.rootservices.internal.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Translatable texts of the admin home page links.
 */
public class Messages extends NLS {
  /**
   * Base name of the properties bundle; NLS picks the file for the current locale from it.
   */
  private static final String BUNDLE_NAME = "com.ibm.relm.rootservices.internal.l10n.messages"; //$NON-NLS-1$

  /**
   * Renaming a field requires renaming its key in the bundle, or the field gets no text from it.
   */
  public static String AdminHomeFrontService_AdministerLqe;
  public static String AdminHomeFrontService_AdministerLqeDescription;
  public static String AdminHomeFrontService_AllProjects;
  public static String AdminHomeFrontService_AllProjectsDescription;
  public static String AdminHomeFrontService_ApplicationLink;
  public static String AdminHomeFrontService_ApplicationLinkDescription;
  public static String AdminHomeFrontService_ContentsLink;
  public static String AdminHomeFrontService_ContentsLinkDescription;
  public static String AdminHomeFrontService_ManageAllProjects;
  public static String AdminHomeFrontService_ManageAllProjectsDescription;
  public static String AdminHomeFrontService_UsersLink;
  public static String AdminHomeFrontService_UsersLinkDescription;
  public static String PROCESS_TEMPLATES_DESCRIPTION;
  public static String PROCESS_TEMPLATES_TITLE;
  public static String PROJECT_AREA_DESCRIPTION;
  public static String PROJECT_AREA_TITLE;

  static {
    // Fills each public static String field from the bundle key of the same name.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Only the static fields are used, so no instance is ever needed.
   */
  private Messages() {
  }
}
