/*
 * Declares the folder storage operations the services rely on. These cover listing folders or
 * their UUIDs filtered by category, scope, creator and owner; fetching, adding, updating and
 * deleting folders; moving or copying one folder into another; and finding the root folder above a
 * folder or item. Every method receives the current HTTP request and response. Most methods report
 * failure as RelmException.
 */
package com.ibm.relm.explorer.service.folder;

import com.ibm.relm.explorer.service.view.config.RelmException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IFolderStore {
	
	void getFolders(HttpRequest request, HttpResponse response, String category, String scope, 
			String creator, String owner, String processAreaUUID) throws RelmException;
	String[] getFolderUUIDs(HttpRequest request, HttpResponse response, String category, String scope,
				String creator, String owner) throws RelmException;
	FolderInfo getFolder(HttpRequest request, HttpResponse response)throws RelmException;
	void addFolder(HttpRequest request, HttpResponse response, String category, FolderInfo info)throws RelmException;
	void updateFolder(HttpRequest request, HttpResponse response, String category, FolderInfo info)throws RelmException;
	/**
	 * The two delete methods declare no checked exception, unlike the other methods here.
	 */
	void deleteFolder(HttpRequest request, HttpResponse response, FolderInfo folder);
	void deleteFolders(HttpRequest request, HttpResponse response, String category, String[] folderUUIDs);
	/**
	 * isCopy chooses between copying and moving the source folder under the target.
	 */
	String moveFolder(HttpRequest request, HttpResponse response,String category, String sourceFolderUUID,
				String targetFolderUUID,  boolean isCopy)throws RelmException;
	FolderInfo getRootFolderOfItem(HttpRequest request, HttpResponse response, String category, String folderUUID) throws RelmException ;
	FolderInfo getRootFolderByChildFolderUUID(HttpRequest request, HttpResponse response, String category, String folderUUID) throws RelmException ;
	FolderInfo getFolderByUUID(HttpRequest request, HttpResponse response, String applicationPolicyName, String folderUUID) throws RelmException;
	FolderInfo getRootFolder(HttpRequest request, HttpResponse response,String category,
				String creator, String scope) throws RelmException;
}
