/*
 * Supplies shared helpers for the front-end REST services: reading an id from the last path
 * segment, choosing a base web URL, fetching the application context, and checking permissions on
 * folder actions. The permission checks all end in SecurityContext. A shared folder needs both the
 * operation and the action allowed; any other scope needs the operation allowed and the current
 * user as the folder's owner. Folder data comes from the JFSFolderStore singleton, and a failed
 * lookup counts as a missing folder, which is refused. Each refusal is thrown as an
 * RmpsRuntimeException wrapping a RelmConfigPermissionException.
 */
package com.ibm.relm.explorer.service.impl;

import com.ibm.relm.explorer.service.folder.FolderInfo;
import com.ibm.relm.explorer.service.folder.JFSFolderStore;
import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.relm.explorer.service.view.config.RelmConfigPermissionException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMFrontService;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IJfsProjectArea;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.params.HttpParams;

public abstract class ServiceBase extends RELMFrontService {

	private static final String WEB_PROJECTS_SEGMENT = "/web/projects/";

	/**
	 * Splits the path info on '/' and returns the last piece only when there are at least four
	 * pieces. For "/a/b/c" the pieces are "", "a", "b", "c", so "c" is returned, while "/a/b"
	 * gives three pieces and null. Trailing empty pieces are dropped by split, so "/a/b/c/" also
	 * gives "c".
	 */
	protected String getIdSegment(HttpRequest request) {
		HttpParams params = request.getParams();
		String uri = RequestParams.getPathInfo(params);
		String[] segs = uri.split("/");
		int len = segs.length;
		if(len < 4){
			return null;
		}
		String idSegment = segs[len - 1];
		return idSegment;
	}
	
	/**
	 * Picks a base URL in stages. First it uses the project area named by processId, placed under
	 * the context root. Next it uses the Referer header, but only if it starts with the front-side
	 * URL. Then it uses the first project area of the current user, and last the front URL plus
	 * "/web".
	 */
	protected String getBaseWebURL(HttpRequest request, String processId) {
		
		if(processId != null)
		{
			final IBasicJfsClient jfsClient = JfsBasicClient.create(request);
			final IJfsProjectArea projectArea = jfsClient.getJfsProjectArea(processId);
			if(projectArea != null)
			{
				HttpParams params = request.getParams();
				final String contextRoot = RequestParams.getContextRootUri(params);
				// The project name is URL-encoded so that a name with spaces or slashes stays one
				// path segment.
				return contextRoot + WEB_PROJECTS_SEGMENT + RestServiceUtil.urlEncode(projectArea.getName());
			}
		}
		
		final String frontUri = RELMConfig.getInstance().getRelmFrontSideUrl();
		String baseUri = null;
		
		//find base URI from referer
		Header[] refUri = request.getHeaders("Referer");
		if((refUri != null) && (refUri.length > 0)) {
			baseUri = refUri[0].getValue();
			if(!baseUri.startsWith(frontUri)) { //don't allow external URIs
				baseUri = null;
			}
		}
		
		//couldn't find any referer, find first (and maybe only one) project area
		if(baseUri == null) {
			IBasicJfsClient jfsClient = JfsBasicClient.create(request);
			final String userUri = jfsClient.getCurrentUserEntry().getUserUri();
			final Map<String,IJfsProjectArea> projectAreas = jfsClient.getJfsProjectAreas(userUri);
			// The loop keeps only the first entry the map yields, so with several project areas
			// the map's iteration order decides the choice.
			for(IJfsProjectArea projectArea : projectAreas.values()) {
				baseUri = frontUri + WEB_PROJECTS_SEGMENT + RestServiceUtil.urlEncode(projectArea.getName());
				break;
			}			
			if(baseUri == null) {
				baseUri = frontUri + "/web";
			}
		}
		
		return baseUri;
	}
	
	protected IAppStaticContext getAppStaticContext(HttpRequest request) {
		HttpParams params = request.getParams();
		IAppStaticContext ctx = RequestParams.getAppStaticContext(params);
		// Throwing here means callers never receive a null context.
		if(ctx == null){
			throw new IllegalStateException("Failed to get application context");
		}
		return ctx;
	}
	
	/**
	 * Creating and copying are both checked as the "create" action on a folder; moving needs
	 * "delete" on the source and "create" on the target.
	 */
	protected void isCreateAllowed(HttpRequest request, String category, String operation, String folderUUID) {
		isAllowedActionByResource(request, category, operation, "create", folderUUID);
	}
	
	protected void isModifyAllowed(HttpRequest request, String category, String operation, String sourceFolderUUID, String targetFolderUUID) {
		isAllowedActionByResource(request, category, operation, "modify", sourceFolderUUID);
		// The target check is skipped when both ids match ignoring case, so a change within one
		// folder costs a single lookup.
		if(!sourceFolderUUID.equalsIgnoreCase(targetFolderUUID)) {
			isAllowedActionByResource(request, category, operation, "modify", targetFolderUUID);
		}
	}
	
	protected void isDeleteAllowed(HttpRequest request, String category, String operation, String folderUUID) {
		isAllowedActionByResource(request, category, operation, "delete", folderUUID);
	}
	
	protected void isCopyAllowed(HttpRequest request, String category, String operation, String targetFolderUUID) {
		isAllowedActionByResource(request, category, operation, "create", targetFolderUUID);
	}
	
	protected void isMoveAllowed(HttpRequest request, String category, String operation, String sourceFolderUUID, String targetFolderUUID) {
		isAllowedActionByResource(request, category, operation, "delete", sourceFolderUUID);
		isAllowedActionByResource(request, category, operation, "create", targetFolderUUID);
	}
	
	/**
	 * Looks up the folder's root, so scope and owner come from the root of the tree rather than
	 * from the folder itself. A null id, a failed lookup or a missing folder is refused before any
	 * scope test.
	 */
	protected void isAllowedActionByResource(HttpRequest request, String category, String operation, String action, String folderUUID) {
		if(folderUUID == null) { // not allow without permission
			throw new RmpsRuntimeException(new RelmConfigPermissionException(Messages.getClientString("ServiceBase.noPermission")));
		}
		FolderInfo fInfo = getFolderInfo(request, category, folderUUID);
		if(fInfo == null) { // not allow without permission
			throw new RmpsRuntimeException(new RelmConfigPermissionException(Messages.getClientString("ServiceBase.noPermission")));
		}
		// Any scope other than "shared", in any letter case, takes the private branch.
		if(fInfo.scope.equalsIgnoreCase("shared")) {
			isAllowedAction(operation, action);
		} else { // private
			isAllowedOperation(operation);
			// check again if folder is being accessed by the owner
			final IBasicJfsClient jfsClient = JfsBasicClient.create(request);
			final String username = jfsClient.getCurrentUserEntry().getUserUri();
			// The owner is compared with the current user's URI, ignoring case.
			if(!username.equalsIgnoreCase(fInfo.owner)) {
				throw new RmpsRuntimeException(new RelmConfigPermissionException(Messages.getClientString("ServiceBase.noPermission")));
			}
		}
	}
	
	
	/**
	 * Unlike isAllowedActionByResource, the scope is supplied by the caller, and the owner is read
	 * from the folder itself through isOwnerMatch, not from its root.
	 */
	protected void isAllowedActionByScope(HttpRequest request, String category, String operation, String action, String scope, String folderUUID) {
		if(scope.equalsIgnoreCase("shared")) {
			isAllowedAction(operation, action);
		} else { // private
			isAllowedOperation(operation);
			if(!isOwnerMatch(request, category, operation, folderUUID)) {
				throw new RmpsRuntimeException(new RelmConfigPermissionException(Messages.getClientString("ServiceBase.noPermission")));
			}
		}	
	}
	
	private void isAllowedAction(String operation, String action) {
		if(!SecurityContext.get().isAllowedAction(
				operation, action)) {
			throw new RmpsRuntimeException(new RelmConfigPermissionException(Messages.getClientString("ServiceBase.noPermission")));
		}
	}

	private void isAllowedOperation(String operation) {
		if(!SecurityContext.get().isAllowedOperation(operation)) {
			throw new RmpsRuntimeException(new RelmConfigPermissionException(Messages.getClientString("ServiceBase.noPermission")));
		}
	}
	
	/**
	 * Any exception from the store, or a missing folder, counts as no match instead of
	 * propagating.
	 */
	protected boolean isOwnerMatch(HttpRequest request, String category, String operation, String folderUUID) {
		final IBasicJfsClient jfsClient = JfsBasicClient.create(request);
		final String username = jfsClient.getCurrentUserEntry().getUserUri();
		FolderInfo fInfo = null;
		try {
			fInfo = JFSFolderStore.getInstance().getFolderByUUID(request, null, category, folderUUID);
		} catch(Exception e) {
			return false;
		}
		if(fInfo == null) {
			return false;
		}
		return username.equalsIgnoreCase(fInfo.owner);
	}
	
	/**
	 * Lookup exceptions are swallowed and turned into null, which isAllowedActionByResource then
	 * refuses as a lack of permission.
	 */
	protected FolderInfo getFolderInfo(HttpRequest request, String category, String folderUUID) {
		FolderInfo fInfo = null;
		try {
			fInfo = JFSFolderStore.getInstance().getRootFolderByChildFolderUUID(request, null, category, folderUUID);
		} catch(Exception e) {
			return null;
		}	
		return fInfo;
	}
	

}
