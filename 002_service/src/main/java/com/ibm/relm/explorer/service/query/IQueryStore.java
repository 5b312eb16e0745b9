/*
 * Declares the operations of a query store over HTTP: listing, searching under a root folder by
 * title fragment, fetching, adding, updating and deleting queries, deploying sample queries from a
 * folder, and checking permission. Apart from getQuery, which returns a QueryInfo, the methods
 * return nothing and take the request and response.
 */
package com.ibm.relm.explorer.service.query;

import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IQueryStore {
	
	public void getAllQueries(HttpRequest req, HttpResponse res, String currentRepositoryUri) throws RelmException;

	public QueryInfo getQuery(HttpRequest req, HttpResponse res, String queryId) throws RelmException;

	/**
	 * @param req
	 * @param res
	 * @param currentRepositoryUri
	 * @param titleFragment
	 * @throws RelmException
	 */
	public void getQueriesUnderNonpaRootFolder(HttpRequest req, HttpResponse res, String currentRepositoryUri, String titleFragment) throws RelmException;
	
	public void addQuery(HttpRequest req, HttpResponse res, QueryInfo query) throws RelmException;

	public void updateQuery(HttpRequest req, HttpResponse res, QueryInfo q) throws RelmException;

	/**
	 * deleteQuery is the only method here that declares no checked exception.
	 */
	public void deleteQuery(HttpRequest req, HttpResponse res, String queryId);

	/**
	 * Takes the repository name, the folder holding the sample files and the user, and can also
	 * throw ProductDefinitionException.
	 */
	public void deploySample(HttpRequest req, HttpResponse res, String repoName, File sampleQueryPath, String user) throws RelmException, ProductDefinitionException;
	
	public void checkQueryPermission(HttpRequest req, HttpResponse res, String queryId) throws IOException, RelmQueryPermissionException,
			RelmException;
}
