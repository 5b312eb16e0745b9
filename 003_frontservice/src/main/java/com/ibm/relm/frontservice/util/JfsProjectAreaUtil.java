/*
 * Reads a project area's members and roles from JFS. It fetches the area's members or roles URI as
 * XML, parses it with the Abdera parser and walks the root's member or role children. The bulk
 * methods build maps keyed by user URL or role id, and the lookup methods scan the same feed and
 * return the first match or null. The package-level helpers turn one parsed element into an
 * IJfsMember or IJfsRole whose getters return values captured at parse time. Each public method
 * issues its own GET and releases the response in a finally block, so no state is kept between
 * calls.
 */
package com.ibm.relm.frontservice.util;

import com.ibm.relm.frontservice.jfsclient.IJfsMember;
import com.ibm.relm.frontservice.jfsclient.IJfsRole;
import com.ibm.relm.frontservice.jfsclient.JfsConstants;
import com.ibm.xtools.abdera.support.KentonAbderaFactory;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IJfsProjectArea;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.IConstants;
import com.ibm.xtools.rmpx.common.exceptions.JfsCommonException;

import java.util.HashMap;
import java.util.Map;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.parser.Parser;

public class JfsProjectAreaUtil {
	
	/**
	 * Fetches the whole member list in one GET and returns it keyed by each member's user URL. An
	 * empty member feed yields an empty map, and two entries with the same user URL leave only the
	 * later one.
	 */
	public static Map<String, IJfsMember> getJfsMembers(IBasicJfsClient jfsClient, IJfsProjectArea jfsPArea) {
		Map<String, IJfsMember> retval = new HashMap<String, IJfsMember>();
		String membersUrl = jfsPArea.getProjectMembersUri();
		
		JfsGetRequest jfsGetProjectMembersRequest = new JfsGetRequest(membersUrl, "application/xml");
		
		JfsResponse jfsGetProjectMembersResponse = null;
		try
		{
			jfsGetProjectMembersResponse = jfsClient.execute(jfsGetProjectMembersRequest);
			Parser p = KentonAbderaFactory.getAbdera().getParser();
			Document<Element> doc  = p.parse(jfsGetProjectMembersResponse.getResponseBodyAsStream());
			Element allMembers = doc.getRoot();
			// Iterates only children with the member qualified name, stepping with getNextSibling
			// on the same name so other child elements are skipped.
			for (Element member = allMembers.getFirstChild(IConstants.QN_PROCESS_MEMBER); member != null; member = member.getNextSibling(IConstants.QN_PROCESS_MEMBER)) {
				String userUri = ((Element)member.getFirstChild(IConstants.QN_PROCESS_USER_URL)).getText();
				retval.put(userUri, getJfsMember(member));
			}
		}
		catch (JfsException e)
		{
			// Request failures surface as the unchecked RmpsRuntimeException, so callers get no
			// checked exception.
			throw new RmpsRuntimeException((JfsCommonException)e);
		}
		finally
		{
			// Runs on every exit path, including when parsing throws, so the response is handed
			// back to the client each time.
			jfsClient.releaseResponse(jfsGetProjectMembersResponse);
		}

		return retval;
	}
	
	/**
	 * Issues the same members GET as getJfsMembers but stops at the first member whose user URL
	 * ends with userId. For example, userId "alice" matches ".../users/alice". Returns null when
	 * no member matches.
	 */
	public static IJfsMember getJfsMember(IBasicJfsClient jfsClient, IJfsProjectArea jfsPArea, String userId) {
		String membersUrl = jfsPArea.getProjectMembersUri();
		
		JfsGetRequest jfsGetProjectMembersRequest = new JfsGetRequest(membersUrl, "application/xml");
		
		JfsResponse jfsGetProjectMembersResponse = null;
		try
		{
			jfsGetProjectMembersResponse = jfsClient.execute(jfsGetProjectMembersRequest);
			Parser p = KentonAbderaFactory.getAbdera().getParser();
			Document<Element> doc  = p.parse(jfsGetProjectMembersResponse.getResponseBodyAsStream());
			Element allMembers = doc.getRoot();
			for (Element member = allMembers.getFirstChild(IConstants.QN_PROCESS_MEMBER); member != null; member = member.getNextSibling(IConstants.QN_PROCESS_MEMBER)) {
				String userUri = ((Element)member.getFirstChild(IConstants.QN_PROCESS_USER_URL)).getText();
				if (userUri.endsWith(userId)) {
					return getJfsMember(member);
				}
			}
		}
		catch (JfsException e)
		{
			throw new RmpsRuntimeException((JfsCommonException)e);
		}
		finally
		{
			// The early return inside the loop still passes through this finally block, so the
			// response is released before the matched member reaches the caller.
			jfsClient.releaseResponse(jfsGetProjectMembersResponse);
		}

		return null;
	}
	
	/**
	 * Expects the member element to carry URL, user URL, role-assignments URL, editor URL and
	 * role-assignments children, since each getFirstChild result is dereferenced directly.
	 */
	static IJfsMember getJfsMember(Element member) {
		final String url = (((Element) member.getFirstChild(IConstants.QN_PROCESS_URL)).getText());
		final String userUrl = (((Element) member.getFirstChild(IConstants.QN_PROCESS_USER_URL)).getText());
		final String roleAssignmentUrl = (((Element)member.getFirstChild(JfsConstants.QN_PROCESS_ROLE_ASSIGNMENTS_URL)).getText());
		final String roleAssignmentEditorUrl = (((Element)member.getFirstChild(JfsConstants.QN_PROCESS_ROLE_ASSIGNMENTS_EDITOR_URL)).getText());
		Element roleAssignmentsRaw = (Element)member.getFirstChild(JfsConstants.QN_PROCESS_ROLE_ASSIGNMENTS);
		Map<String, String> roleAssignments = new HashMap<String, String>();
		for (Element roleAssignment = roleAssignmentsRaw.getFirstChild(JfsConstants.QN_PROCESS_ROLE_ASSIGNMENT); roleAssignment != null; roleAssignment = roleAssignment.getNextSibling(JfsConstants.QN_PROCESS_ROLE_ASSIGNMENT)) {
			String roleAssigned = (((Element) roleAssignment.getFirstChild(IConstants.QN_PROCESS_URL)).getText());
			String roleUrl = (((Element) roleAssignment.getFirstChild(JfsConstants.QN_PROCESS_ROLE_URL)).getText());
			// Keyed by role URL with the assignment's own URL as value; a role listed twice keeps
			// its last assignment.
			roleAssignments.put(roleUrl, roleAssigned);
		}
		// Final alias captured by the anonymous class below; getRoleAssignments returns this same
		// map instance on every call, not a copy.
		final Map<String, String> roleAssignmentsFinal = roleAssignments;

		IJfsMember projectMember = new IJfsMember() {

			@Override
			public String getMemberUrl() {
				return url;
			}

			@Override
			public String getUserUrl() {
				return userUrl;
			}

			@Override
			public String getRoleAssignmentUrl() {
				return roleAssignmentUrl;
			}

			@Override
			public Map<String, String> getRoleAssignments() {
				return roleAssignmentsFinal;
			}

			@Override
			public String getRoleAssignmentsEditorUrl() {
				return roleAssignmentEditorUrl;
			}
		};
		return projectMember;
	}
	
	/**
	 * Builds a map from each role's id element to an IJfsRole parsed from that role. The catch
	 * below wraps any exception, parse errors included, in RmpsRuntimeException.
	 */
	public static Map<String, IJfsRole> getJfsRoles(IBasicJfsClient jfsClient, IJfsProjectArea jfsPArea) {
		Map<String, IJfsRole> roles = new HashMap<String, IJfsRole>();
		
		String projectRolesUri = jfsPArea.getProjectRolesUri();
		JfsResponse jfsGetRolesResponse = null;
		try	{

			JfsGetRequest jfsGetRolesRequest = new JfsGetRequest(projectRolesUri, "application/xml");
			jfsGetRolesResponse = jfsClient.execute(jfsGetRolesRequest);

			Parser p = KentonAbderaFactory.getAbdera().getParser();
			Document<Element> doc  = p.parse(jfsGetRolesResponse.getResponseBodyAsStream());

			Element allRoles = doc.getRoot();
			for (Element role = allRoles.getFirstChild(JfsConstants.QN_PROCESS_ROLE); role != null; role = role.getNextSibling(JfsConstants.QN_PROCESS_ROLE)) {
				String roleId = (((Element) role.getFirstChild(JfsConstants.QN_PROCESS_ID)).getText());
				roles.put(roleId, getJfsRole(role, roleId));
			}
		}
		catch (Exception e)	{
			throw new RmpsRuntimeException(e);
		}

		finally {
			jfsClient.releaseResponse(jfsGetRolesResponse);
		}
		return roles;
	}
	
	/**
	 * Scans the roles feed for the role whose id equals roleId exactly, unlike the suffix match
	 * used for members, and returns null if none does.
	 */
	public static IJfsRole getJfsRole(IBasicJfsClient jfsClient, IJfsProjectArea jfsPArea, String roleId) {
		String projectRolesUri = jfsPArea.getProjectRolesUri();
		JfsResponse jfsGetRolesResponse = null;
		try
		{

			JfsGetRequest jfsGetRolesRequest = new JfsGetRequest(projectRolesUri, "application/xml");
			jfsGetRolesResponse = jfsClient.execute(jfsGetRolesRequest);

			Parser p = KentonAbderaFactory.getAbdera().getParser();
			Document<Element> doc  = p.parse(jfsGetRolesResponse.getResponseBodyAsStream());

			Element allRoles = doc.getRoot();
			for (Element role = allRoles.getFirstChild(JfsConstants.QN_PROCESS_ROLE); role != null; role = role.getNextSibling(JfsConstants.QN_PROCESS_ROLE)) {
				String crntRoleId = (((Element) role.getFirstChild(JfsConstants.QN_PROCESS_ID)).getText());
				if (crntRoleId.equals(roleId)) {
					return getJfsRole(role, crntRoleId);
				}
			}
		}
		catch (Exception e){
			throw new RmpsRuntimeException(e);
		}

		finally {
			jfsClient.releaseResponse(jfsGetRolesResponse);
		}
		return null;
	}

	/**
	 * Reads the description, label and URL children, which must all be present; roleId is passed
	 * in rather than read again because callers have already extracted it.
	 */
	static IJfsRole getJfsRole(Element role, String roleId) {
		final String roleDescription = (((Element) role.getFirstChild(IConstants.QN_PROCESS_DESCRIPTION)).getText());
		final String roleLabel = (((Element) role.getFirstChild(JfsConstants.QN_PROCESS_LABEL)).getText());
		final String roleUrl = (((Element) role.getFirstChild(IConstants.QN_PROCESS_URL)).getText());

		IJfsRole roleObject = new IJfsRole() {
			@Override
			public String getRoleUrl() {
				return roleUrl;
			}

			@Override
			public String getRoleLabel() {
				return roleLabel;
			}

			@Override
			public String getRoleId() {
				return roleId;
			}

			@Override
			public String getRoleDescription() {
				return roleDescription;
			}
		};
		return roleObject;
	}
}
