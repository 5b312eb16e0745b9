// Stand-in for the application server's root services reader: fetches a rootservices RDF/XML document and answers the service URLs it names.
package com.ibm.team.jfs.app.discovery.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.team.jfs.app.discovery.RdfDocumentReader;

public class RootServicesUtil {

	/** Namespace of the foundation services and of the OAuth entries. */
	public static final String JFS_NAMESPACE = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$

	private static final Logger LOG = Logger.getLogger(RootServicesUtil.class);
	private static final Map<String, RootServicesUtil> INSTANCES = new ConcurrentHashMap<String, RootServicesUtil>();

	private final Model model;

	RootServicesUtil(Model model) {
		this.model = model;
	}

	/** @return the root services at the URL (read once and kept), or null when it cannot be read */
	public static RootServicesUtil instance(String rootServicesUrl) {
		RootServicesUtil instance = INSTANCES.get(rootServicesUrl);
		if (instance == null) {
			try {
				instance = new RootServicesUtil(RdfDocumentReader.read(rootServicesUrl, null));
				INSTANCES.put(rootServicesUrl, instance);
			} catch (IOException e) {
				LOG.error("Cannot read the root services " + rootServicesUrl, e); //$NON-NLS-1$
				return null;
			}
		}
		return instance;
	}

	/** @return the URL (or text) of the first statement whose property is namespace + localName, or null */
	public String getService(String namespace, String localName) {
		List<String> values = getValues(namespace, localName);
		return values.isEmpty() ? null : values.get(0);
	}

	public String getOauthRequestTokenUrl() {
		return getService(JFS_NAMESPACE, "oauthRequestTokenUrl"); //$NON-NLS-1$
	}

	public String getOauthUserAuthorizationUrl() {
		return getService(JFS_NAMESPACE, "oauthUserAuthorizationUrl"); //$NON-NLS-1$
	}

	public String getOauthAccessTokenUrl() {
		return getService(JFS_NAMESPACE, "oauthAccessTokenUrl"); //$NON-NLS-1$
	}

	/** @return the OAuth domains (server roots) the document names */
	public List<String> getOauthDomains() {
		return getValues(JFS_NAMESPACE, "oauthDomain"); //$NON-NLS-1$
	}

	private List<String> getValues(String namespace, String localName) {
		List<String> values = new ArrayList<String>();
		NodeIterator nodes = model.listObjectsOfProperty(model.createProperty(namespace, localName));
		while (nodes.hasNext()) {
			RDFNode node = nodes.next();
			if (node.isURIResource()) {
				values.add(node.asResource().getURI());
			} else if (node.isLiteral()) {
				values.add(node.asLiteral().getLexicalForm().trim());
			}
		}
		return values;
	}
}
