package com.ibm.relm.frontservice.configure;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RmpsLog;
import com.ibm.relm.frontservice.jfsclient.IJfsMember;
import com.ibm.relm.frontservice.jfsclient.IJfsRole;
import com.ibm.relm.frontservice.jfsclient.JfsConstants;
import com.ibm.relm.frontservice.util.JfsProjectAreaUtil;
import com.ibm.xtools.abdera.support.KentonAbderaFactory;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IJfsProjectArea;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.ExtensibleElement;
import org.apache.abdera.writer.Writer;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Static helpers that build process XML with the shared Abdera factory and writer and post it
 * through the given JFS client.
 */
public class ConfigureProjectHelper {

    private static final RmpsLog LOG = RmpsLog.getLog(ConfigureProjectHelper.class);

    private static final Factory factory = KentonAbderaFactory.getAbdera().getFactory();

    private static final Writer writer = KentonAbderaFactory.getAbdera().getWriter();

    /**
     * Create the Project Area represented by the name and template passed. The current user is
     * added as a member. If "additionalUserId" is provided a user with that ID is added as a
     * member as well.
     *
     * @param jfsClient
     * @param processTemplateId
     * @param projectAreaName
     * @param additionalUserId
     * @return the Iri for the newly created project area.
     * @throws IOException
     * @throws RmpsRuntimeException
     * @throws JfsException
     */
    @SuppressWarnings("boxing")
    public static String createProjectArea(IBasicJfsClient jfsClient,
	    String processTemplateId, String projectAreaName,
	    String additionalUserId) throws IOException, RmpsRuntimeException, JfsException {

	// A null name yields null without contacting the server; the template id is not checked here
	// and is written as given.
	if (projectAreaName == null) {
	    return null;
	}

	ExtensibleElement projectAreaElem = (ExtensibleElement) factory.newExtensionElement(JfsConstants.QN_JP_PROJECT_AREA);
	projectAreaElem.setAttributeValue("jp06:name", projectAreaName);
	projectAreaElem.setAttributeValue("jp06:templateId", processTemplateId);
	ExtensibleElement members = (ExtensibleElement) factory.newExtensionElement(JfsConstants.QN_PROCESS_MEMBERS);
	projectAreaElem.addExtension(members);

	//Add the current logged in user
	String currentUser = getCurrentUser(jfsClient);
	// Each member is a jp06:member element wrapping one jp06:user-url, whose text is the user's
	// full URL rather than a bare id.
	ExtensibleElement member1 = (ExtensibleElement) factory.newExtensionElement(new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "member", "jp06"));
	members.addExtension(member1);
	ExtensibleElement user1 = (ExtensibleElement) factory.newExtensionElement(new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "user-url", "jp06"));
	user1.setText(currentUser);
	member1.addExtension(user1);

	if (additionalUserId != null) {
	    // The second user's URL is derived from the current one by keeping everything up to the
	    // last '/', so ".../users/u1" with id "u2" gives ".../users/u2".
	    ExtensibleElement member2 = (ExtensibleElement) factory.newExtensionElement(new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "member", "jp06"));
	    members.addExtension(member2);
	    ExtensibleElement user2 = (ExtensibleElement) factory.newExtensionElement(new QName("http://jazz.net/xmlns/prod/jazz/process/0.6/", "user-url", "jp06"));
	    //strip out the final "/user-identifier" portion - and add on the additional user id
	    if (currentUser == null) {
		throw new IOException("The current user could not be read, so the additional user URL cannot be built");
	    }
	    user2.setText(currentUser.substring(0, currentUser.lastIndexOf('/')) + '/' + additionalUserId);
	    member2.addExtension(user2);
	}

	projectAreaElem.addExtension(members);

	// The serialized element is sent as the UTF-8 POST body.
	StringWriter responseStringWriter = new StringWriter();
	writer.writeTo(projectAreaElem, responseStringWriter);
	responseStringWriter.flush();
	String projectAreaStr = responseStringWriter.toString();

	String projectAreasServiceUrl = RELMConfig.getInstance().getProjectAreasServiceUrl();
	JfsPostRequest postReq = new JfsPostRequest(projectAreasServiceUrl, null, null);
	StringEntity entity = new StringEntity(projectAreaStr, "UTF-8");
	((HttpPost) postReq.getRequest()).setEntity(entity);

	// The response is released in finally, so the connection is returned even when execute throws.
	JfsResponse postResponse = null;
	try {
	    postResponse = jfsClient.execute(postReq);
	} finally {
	    jfsClient.releaseResponse(postResponse);
	}

	// The new area's IRI is taken from the location of the creation response.
	return postResponse.getLocation();

    }

    /**
     * Assign a project role for a user to a created project area
     *
     * @param jfsClient
     * @param projectAreaURI
     * @param userId
     * @param roleId
     * @throws RmpsRuntimeException
     * @throws JfsException
     * @throws IOException
     */
    public static boolean assignProjectRole(IBasicJfsClient jfsClient,
	    String projectAreaURI, String userId, String roleId) throws RmpsRuntimeException,
	    JfsException, IOException {

	// The project area is looked up by the id taken from the URI.
	String projectId = StringUtils.getIdFromUri(projectAreaURI);

	// A null user id means the current user from the whoami service.
	userId = (userId != null) ? userId : getCurrentUser(jfsClient);

	IJfsProjectArea projectArea = jfsClient.getJfsProjectArea(projectId);
	IJfsMember member = JfsProjectAreaUtil.getJfsMember(jfsClient, projectArea, userId);
	IJfsRole role = JfsProjectAreaUtil.getJfsRole(jfsClient, projectArea, roleId);

	// The body is a role-assignments element holding one role-assignment with the role URL, posted
	// to the member's own role assignment URL.
	ExtensibleElement roleAssignmentsElement = (ExtensibleElement) factory.newExtensionElement(JfsConstants.QN_PROCESS_ROLE_ASSIGNMENTS);
	ExtensibleElement roleAssignment = (ExtensibleElement) factory.newExtensionElement(JfsConstants.QN_PROCESS_ROLE_ASSIGNMENT);

	ExtensibleElement roleUrlElement = (ExtensibleElement) factory.newExtensionElement(JfsConstants.QN_PROCESS_ROLE_URL);
	roleUrlElement.setText(role.getRoleUrl());

	roleAssignment.addExtension(roleUrlElement);
	roleAssignmentsElement.addExtension(roleAssignment);

	StringWriter responseStringWriter = new StringWriter();
	writer.writeTo(roleAssignmentsElement, responseStringWriter);
	responseStringWriter.flush();
	String projectRoleString = responseStringWriter.toString();
	String roleAssignmentUrl = member.getRoleAssignmentUrl();

	JfsPostRequest postReq = new JfsPostRequest(roleAssignmentUrl, null, null);
	StringEntity entity = new StringEntity(projectRoleString, "UTF-8");
	((HttpPost) postReq.getRequest()).setEntity(entity);

	JfsResponse postResponse = null;
	try {
	    postResponse = jfsClient.execute(postReq);
	} finally {
	    jfsClient.releaseResponse(postResponse);
	}

	// Always true when no exception is thrown; failures surface only as exceptions.
	return true;

    }

    /**
     * Get the current user name from the whoami service.
     *
     * @param jfsClient
     * @return the current user name; a failure to read it is thrown as RmpsRuntimeException
     */
    public final static String getCurrentUser(IBasicJfsClient jfsClient) {
	// Any failure, including a missing entity, is logged at debug level and thrown on to the
	// caller.
	String whoamiServiceUrl = RELMConfig.getInstance().getWhoamiServiceUrl();
	JfsGetRequest getReq = new JfsGetRequest(whoamiServiceUrl, null);
	JfsResponse getResp = null;
	try {
	    getResp = jfsClient.execute(getReq);
	    // The whoami body is returned as is and used by callers as the user URL.
	    return EntityUtils.toString(getResp.getResponse().getEntity(), "UTF-8");
	} catch (Exception e) {
	    if (LOG.isDebugEnabled()) {
		LOG.debug(e, null);
	    }
	    throw new RmpsRuntimeException(e);
	} finally {
	    jfsClient.releaseResponse(getResp);
	}
    }

    /**
     * Helper method that looks up all the project areas, and returns a name that no existing
     * project area uses, appending a counter to the given name if needed.
     *
     * @param projectAreaName
     */
    public static String makeUniqueProjectAreaName(String projectAreaName) {
	// A system client is used, independent of any caller's client.
	IBasicJfsClient jfsClient = JfsSystemBasicClient.create();
	Map<String, IJfsProjectArea> projectAreas = jfsClient.getJfsProjectAreas(true);
	HashSet<String> existingProjectNames = new HashSet<String>();
	for (IJfsProjectArea project : projectAreas.values()) {
	    String name = project.getName();
	    if (name != null) {
		// Only names starting with the base name can equal it or one of its numbered forms, so
		// others are not kept.
		if (name.startsWith(projectAreaName)) {
		    existingProjectNames.add(name);
		}
	    }
	}
	String origProjectAreaName = projectAreaName;
	int count = 1;
	// The counter starts at 1: if "Plan" and "Plan 1" exist, the result is "Plan 2".
	while (existingProjectNames.contains(projectAreaName)) {
	    projectAreaName = origProjectAreaName + " " + count++;
	}

	return projectAreaName;
    }
}
