package com.ibm.relm.explorer.service.view.config;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Every operation gets the HTTP request and response; operations that return nothing leave the
 * reply to the implementation.
 */
public interface IConfigStore {

	/** List all configurations */
	public void getAllConfig(HttpRequest req, HttpResponse res, String query, String format) throws IOException, RelmException;

	/** List all configurations related to a query */
	public void getAllRelatedConfig(HttpRequest req, HttpResponse res, String query, String format) throws IOException, RelmException;
	
	/** List configurations related to a linked object */
	public void getConfigs(HttpRequest req, HttpResponse res, String linkedObjectUri, String queryParams, String format)
			throws RelmException;

	/** List configurations under the nonpa root */
	public void getConfigsUnderNonpaRoot(HttpRequest req, HttpResponse res, String query, String format)
			throws RelmException;

	/** Get a single configuration document instance */
	public ViewConfig getConfig(HttpRequest req, HttpResponse res, String id) throws IOException, RelmException;

	/**
	 * Save a configuration document: The store implementation should guarantee
	 * that about:/this/ref + name are unique for a store instance
	 * @throws RelmConfigSaveException 
	 * @throws RelmException 
	 */
	public void addConfig(HttpRequest req, HttpResponse res, ViewConfig config) throws IOException, RelmException;

	/**
	 * Save a configuration document: The store implementation should guarantee
	 * that about:/this/ref + name are unique for a store instance
	 */
	public void addConfig(HttpRequest req, HttpResponse res, Model configRDF) throws IOException;

	/**
	 * Update a configuration document: The store implementation should
	 * guarantee that about:/this/ref + name are unique for a store instance
	 * @throws RelmConfigSaveException 
	 * @throws RelmException 
	 */
	public void updateConfig(HttpRequest req, HttpResponse res, ViewConfig config, String id) throws IOException,
			RelmException;

	/** Delete a configuration document */
	public void deleteConfig(HttpRequest req, HttpResponse res, String uri) throws IOException;

	/**
	 * Move a configuration document to the target project: The store
	 * implementation is also responsible for checking permissions to call the
	 * service
	 * @throws RelmConfigSaveException 
	 * @throws RelmException 
	 */
	public void moveConfig(HttpRequest req, HttpResponse res, String uri, String targetProject, boolean cloneToProject)
			throws IOException, RelmException;

	/**
	 * Unlike most other operations, this one declares only IOException and no RelmException.
	 */
	public String[] getConfigURIs(HttpRequest req, HttpResponse res, String target, String toCond, String format)
			throws IOException;
	
	/**
	 * Deploy a sample configuration.
	 * @throws RelmException 
	 */
	public void deploySample(HttpRequest req, HttpResponse res, String uri, File sampleFile, String format) throws IOException, RelmException;

	public void addConfigFromTemplate(HttpRequest req, HttpResponse res, String uri, String configName, String configResourceName, String contributorUri,
			String format) throws IOException, RelmException;

	/**
	 * Takes no request or response, so it works from the config alone.
	 */
	public String getParentUUID(ViewConfig config);

	/** Checks whether the user has permission to do operations on the config */
	public void checkConfigPermission(HttpRequest req, HttpResponse res, String uri) throws IOException, RelmConfigPermissionException, RelmException;
	
}
