/*
 * Answers a GET with an RDF/XML document listing the administration links for the home page. doGet
 * calls buildRDF. buildRDF creates a DOM rooted at rdf:RDF and asks getAdminDescriptors for an
 * ordered list of AdminUIDescriptor entries, whose URLs are built from the configured front-side
 * URL. createAdminEntry turns each descriptor into a jfs:entry element, and entries flagged as
 * action links also get usage, icon and promoted elements. Any failure along the way leaves doGet
 * as an RmpsRuntimeException.
 */
package com.ibm.relm.rootservices.internal.discovery;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.rootservices.internal.l10n.Messages;
import com.ibm.team.jfs.app.RestService;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.XmlUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This service returns the RDF suitable to fill the admin links on the homepage
 *
 */
@SuppressWarnings("restriction")
public class AdminHomeFrontService extends RestService {

  /**
   * Prefix and namespace for the usage, icon and promoted elements that only action entries
   * receive.
   */
  private final static String JAZZ_NET_UI_PREFIX = "ju"; //$NON-NLS-1$
  private final static String JAZZ_NET_UI_NAMESPACE = "http://jazz.net/ns/ui#"; //$NON-NLS-1$
  /**
   * Local names placed after the jfs: prefix for the container element, each entry and each
   * entry's link.
   */
  private final static String ADMIN_HOME_ENTRIES = "AdminHomeEntries"; //$NON-NLS-1$
  private final static String ENTRY = "entry"; //$NON-NLS-1$
  private final static String HREF = "href"; //$NON-NLS-1$

  /**
   * Appended to the front-side URL plus a slash, and a page id is then concatenated onto it: a
   * front-side URL F gives F/admin#action=jazz.viewPage&id= followed by the page id.
   */
  private final static String ADMIN_VIEW_PAGE = "admin#action=jazz.viewPage&id="; //$NON-NLS-1$
  private final static String PROJECT_AREA_PAGE = "com.ibm.team.process.ProjectAreaManagement"; //$NON-NLS-1$
  private final static String PROCESS_TEMPLATES_PAGE = "com.ibm.team.process.ProcessTemplateManagement"; //$NON-NLS-1$

  /**
   * Builds the entries in display order. The first two, and the LQE one when it can be built, are
   * ACTION links with icons; all later ones use the three-argument constructor and so are ADMIN
   * links without icons.
   */
  private List<AdminUIDescriptor> getAdminDescriptors(HttpRequest httpRequest,
      HttpResponse httpResponse) {
    List<AdminUIDescriptor> adminDescriptors = new ArrayList<AdminUIDescriptor>();
    // Read on every call, so the links always reflect the current configured front-side URL.
    String frontsideUrl = RELMConfig.getInstance().getRelmFrontSideUrl();
    final String adminViewPageUrl = new StringBuilder(String.valueOf(frontsideUrl)).append("/").append( //$NON-NLS-1$
        ADMIN_VIEW_PAGE).toString();

    adminDescriptors.add(new AdminUIDescriptor(
        Messages.AdminHomeFrontService_ManageAllProjects,
        Messages.AdminHomeFrontService_ManageAllProjectsDescription,
        adminViewPageUrl + PROJECT_AREA_PAGE,
        AdminUIDescriptor.LinkType.ACTION,
        frontsideUrl + "/web/com.ibm.relm.common.web/icons/manageAllProjects.gif")); //$NON-NLS-1$

    // Points into the /web UI rather than /admin, so it is built from frontsideUrl directly
    // instead of from adminViewPageUrl.
    adminDescriptors.add(new AdminUIDescriptor(
        Messages.AdminHomeFrontService_AllProjects,
        Messages.AdminHomeFrontService_AllProjectsDescription,
        frontsideUrl + "/web#action=jazz.viewPage&id=com.ibm.team.process.projectAreaList", //$NON-NLS-1$
        AdminUIDescriptor.LinkType.ACTION,
        frontsideUrl
            + "/web/com.ibm.relm.common.web/icons/allProjectsDashboard.gif")); //$NON-NLS-1$

    try {
      // The LQE home URL is the SPARQL endpoint with "/sparql" removed; replace removes every
      // occurrence, not only a trailing one. Any exception here, including a null endpoint value,
      // drops only this entry, and the remaining entries are still added.
      LqeSparqlService.LqeEndpoints lqeEndpoints = LqeSparqlService.getLqeEndpoints();
      String lqeHome = lqeEndpoints.sparql.replace("/sparql", ""); //$NON-NLS-1$ //$NON-NLS-2$
      adminDescriptors
          .add(new AdminUIDescriptor(
              Messages.AdminHomeFrontService_AdministerLqe,
              Messages.AdminHomeFrontService_AdministerLqeDescription,
              lqeHome, AdminUIDescriptor.LinkType.ACTION, frontsideUrl
                  + "/web/com.ibm.relm.common.web/icons/lqe.png")); //$NON-NLS-1$
    } catch (Exception e) {
      // The administer lqe link is left out if the LQE endpoints
      // are not available.
    }

    // From here on every entry uses the three-argument constructor, so createAdminEntry writes
    // only href, title and description for them.
    adminDescriptors.add(new AdminUIDescriptor(
        Messages.AdminHomeFrontService_ApplicationLink,
        Messages.AdminHomeFrontService_ApplicationLinkDescription,
        adminViewPageUrl + "com.ibm.team.repository.server")); //$NON-NLS-1$

    adminDescriptors.add(new AdminUIDescriptor(
        Messages.AdminHomeFrontService_UsersLink,
        Messages.AdminHomeFrontService_UsersLinkDescription, frontsideUrl
            + "/admin#action=com.ibm.team.repository.manageUsers")); //$NON-NLS-1$

    adminDescriptors.add(new AdminUIDescriptor(
        Messages.PROJECT_AREA_TITLE, Messages.PROJECT_AREA_DESCRIPTION,
        adminViewPageUrl + "com.ibm.team.process.ProjectAreaManagement"));
    
    adminDescriptors.add(new AdminUIDescriptor(
        Messages.AdminHomeFrontService_ContentsLink,
        Messages.AdminHomeFrontService_ContentsLinkDescription,
        adminViewPageUrl + "com.ibm.relm.configure.ui.internal.ConfigurePage")); //$NON-NLS-1$    
    
    adminDescriptors.add(new AdminUIDescriptor(
        Messages.PROCESS_TEMPLATES_TITLE, Messages.PROCESS_TEMPLATES_DESCRIPTION,
        adminViewPageUrl + PROCESS_TEMPLATES_PAGE));

    return adminDescriptors;
  }

  /**
   * Serialises the page RDF into a UTF-8 entity typed application/rdf+xml, sets the headers and
   * answers with status 200. Any exception from building the RDF or the entity is wrapped in
   * RmpsRuntimeException, so no partial body is returned.
   */
  public void doGet(HttpRequest httpRequest, HttpResponse httpResponse)
      throws RmpsRuntimeException {
    try {
      String rdfString = buildRDF(httpRequest, httpResponse);

      StringEntity entity = new StringEntity(rdfString, "UTF-8"); //$NON-NLS-1$
      httpResponse.setEntity(entity);

      entity.setContentEncoding("UTF-8"); //$NON-NLS-1$
      entity.setContentType("application/rdf+xml"); //$NON-NLS-1$
      // getContentLength is the encoded UTF-8 byte count, which exceeds the string length when
      // localized titles contain non-ASCII characters.
      httpResponse.setHeader("Content-Length", String //$NON-NLS-1$
          .valueOf(entity.getContentLength()));

      // Turn off gzip compression for this response so the client can load the RDF.
      httpResponse.setHeader("X-Jfs-AppContainerServlet-DisableGzip", //$NON-NLS-1$
          Boolean.TRUE.toString());

      // The reason phrase is empty; only the version and status code carry meaning.
      httpResponse.setStatusLine(HttpVersion.HTTP_1_1,
          200, ""); //$NON-NLS-1$
      httpResponse.setEntity(entity);

    } catch (Exception e) {
      throw new RmpsRuntimeException(e);
    }
  }

  /**
   * Return RDF representing the content of the page.
   * 
   * @param httpRequest
   *            The HTTP request.
   * @param httpResponse
   *            The HTTP response.
   * @return An RDF string.
   */
  private String buildRDF(HttpRequest httpRequest, HttpResponse httpResponse) {
    try {
      // Prepare the XML representation
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
          .newInstance();
      // Namespace awareness lets the builder produce a DOM whose elements keep the namespace URIs
      // given to createElementNS and setAttributeNS below.
      documentBuilderFactory.setNamespaceAware(true);
      DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
      DOMImplementation dom = db.getDOMImplementation();

      // Build the document
      Document document = dom.createDocument(
          "http://www.w3.org/1999/02/22-rdf-syntax-ns#", //$NON-NLS-1$
          "rdf:RDF", null); //$NON-NLS-1$

      Element rootElm = document.getDocumentElement();
      // The xmlns declarations are set as plain attributes so that the serialised root declares
      // the rdf, dcterms and jfs prefixes.
      rootElm.setAttribute("xmlns:rdf", //$NON-NLS-1$
          "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$
      rootElm.setAttribute("xmlns:dcterms", //$NON-NLS-1$
          "http://purl.org/dc/terms/"); //$NON-NLS-1$
      rootElm.setAttribute("xmlns:jfs", //$NON-NLS-1$
          "http://jazz.net/xmlns/foundation/1.0/"); //$NON-NLS-1$


      // Single container element; each descriptor becomes one child of it, in the order
      // getAdminDescriptors returns them.
      Element adminHomeEntriesElem = document.createElementNS("http://jazz.net/xmlns/foundation/1.0/", //$NON-NLS-1$
          "jfs:" + ADMIN_HOME_ENTRIES); //$NON-NLS-1$

      rootElm.appendChild(adminHomeEntriesElem);

      // The whole list is built before serialisation starts, and only rootElm is passed to
      // XmlUtils.xmlToString.
      for (AdminUIDescriptor adminEntry : getAdminDescriptors(httpRequest,
          httpResponse)) {
        adminHomeEntriesElem.appendChild(createAdminEntry(document, adminEntry));
      }

      // Generate the response
      String entries = XmlUtils.xmlToString(rootElm);
      return entries;

    } catch (Exception e) {
      throw new RmpsRuntimeException(e);
    }

  }

  /**
   * Builds one jfs:entry. It holds a jfs:href whose rdf:resource is the link, plus dcterms:title
   * and dcterms:description text children. Only action links get the three ju elements; ADMIN
   * entries end after the description.
   */
  private Element createAdminEntry(Document document,
      AdminUIDescriptor adminDescriptor) {
    Element entryElm = document
        .createElementNS("http://jazz.net/xmlns/foundation/1.0/", //$NON-NLS-1$
            "jfs:" + ENTRY); //$NON-NLS-1$

    Element hrefElm = document.createElementNS("http://jazz.net/xmlns/foundation/1.0/", //$NON-NLS-1$
        "jfs:" + HREF); //$NON-NLS-1$

    // The link goes in rdf:resource, so consumers read it as a resource reference rather than
    // literal text.
    hrefElm.setAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", //$NON-NLS-1$
        "rdf:resource", //$NON-NLS-1$
        adminDescriptor.getLink());
    entryElm.appendChild(hrefElm);

    Element titleElm = document.createElementNS("http://purl.org/dc/terms/", //$NON-NLS-1$
        "dcterms:title"); //$NON-NLS-1$
    titleElm.setTextContent(adminDescriptor.getTitle());
    entryElm.appendChild(titleElm);

    Element descriptionElm = document.createElementNS(
        "http://purl.org/dc/terms/", "dcterms:description"); //$NON-NLS-1$ //$NON-NLS-2$
    descriptionElm.setTextContent(adminDescriptor.getDescription());
    entryElm.appendChild(descriptionElm);

    if (adminDescriptor.isActionLink()) {

      // ju:usage pointing at the action usage URI is what distinguishes an action entry from a
      // plain admin entry in the output.
      Element linkTypeElm = document.createElementNS(JAZZ_NET_UI_NAMESPACE,
          JAZZ_NET_UI_PREFIX + ":usage"); //$NON-NLS-1$

      linkTypeElm.setAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", //$NON-NLS-1$
          "rdf:resource", //$NON-NLS-1$
          "http://jazz.net/ns/ui/usage#action"); //$NON-NLS-1$
      entryElm.appendChild(linkTypeElm);

      // For every action entry built in this class, the icon is a front-side URL under
      // /web/com.ibm.relm.common.web/icons/.
      Element iconElm = document.createElementNS(JAZZ_NET_UI_NAMESPACE,
          JAZZ_NET_UI_PREFIX + ":icon"); //$NON-NLS-1$

      iconElm.setAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", //$NON-NLS-1$
          "rdf:resource", //$NON-NLS-1$
          adminDescriptor.getActionIcon());
      entryElm.appendChild(iconElm);

      // Every action link is marked as promoted.
      Element promotedElm = document.createElementNS(JAZZ_NET_UI_NAMESPACE,
          JAZZ_NET_UI_PREFIX + ":promoted"); //$NON-NLS-1$
      // A plain text literal, not a datatyped boolean.
      promotedElm.setTextContent("true"); //$NON-NLS-1$
      entryElm.appendChild(promotedElm);

    }

    return entryElm;
  }

}
