/*
 * Names the elements and attributes of the Jazz process 0.6 XML namespace that the jfsclient code
 * uses for project areas, members, roles and role assignments. The plain strings are local or
 * prefixed names. The QName constants pair the same namespace URI with one local part each.
 */
package com.ibm.relm.frontservice.jfsclient;

import javax.xml.namespace.QName;

public class JfsConstants
{
    /**
     * Bare local name, which QN_JP_PROJECT_AREA reuses so the two cannot drift apart.
     */
    public static final String JP_PROJECT_AREA             = "project-area";   //$NON-NLS-1$

    /**
     * Unlike JP_PROJECT_AREA, these strings embed the jp06 prefix in the name itself.
     */
    public static final String JP06_PROJECT_AREA_NAME      = "jp06:name";      //$NON-NLS-1$
    public static final String JP06_PROJECT_AREA_TEMPLATE_ID = "jp06:templateId";//$NON-NLS-1$

    /**
     * QName.equals compares only the namespace URI and local part, so the jp06 prefix given here
     * and on QN_PROCESS_MEMBERS does not change equality with the unprefixed QNames.
     */
    public static final QName  QN_JP_PROJECT_AREA            = new QName( "http://jazz.net/xmlns/prod/jazz/process/0.6/", JP_PROJECT_AREA, "jp06" ); //$NON-NLS-1$ //$NON-NLS-2$
    
    public static final QName  QN_PROCESS_ROLE_ASSIGNMENTS_URL = new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "role-assignments-url"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     *  Qname for assignments
     */
  public static final QName  QN_PROCESS_ROLE_ASSIGNMENTS = new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "role-assignments"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     *  Qname for assignment
     */
  public static final QName  QN_PROCESS_ROLE_ASSIGNMENT = new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/","role-assignment");
    
  public static final QName  QN_PROCESS_ROLE_ASSIGNMENTS_EDITOR_URL = new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "role-assignments-editor-url"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     *  Qname for role URL
     */
  public static final QName  QN_PROCESS_ROLE_URL = new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "role-url");
    /**
     *  Qname for role
     */
  public static final QName  QN_PROCESS_ROLE = new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "role");
    /**
     *  Qname for role ID
     */
  public static final QName  QN_PROCESS_ID = new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "id");
    /**
     *  Qname for the label
     */
  public static final QName  QN_PROCESS_LABEL = new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "label");
    /**
     * Qname for the members entry
     */
  public static final QName  QN_PROCESS_MEMBERS = new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "members", "jp06");

       
    
}
