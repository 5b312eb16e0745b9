/*
 * Keeps an in-memory set of saved SPARQL queries read from an XML file in a given folder. The
 * constructor first fetches the enumeration list over the shared HTTP client and builds a
 * label-to-URI map, then loads the file. While parsing, the types of enum parameters are
 * translated through that map. Each query read gets the next sequential id, and the lookup methods
 * serve the id-keyed TreeMap.
 */
package com.ibm.relm.explorer.service.query;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.helper.EnumHelper;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.xml.util.XmlDocument;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileQueryStore {

	private static Log logger = LogFactory.getLog(FileQueryStore.class);

	private static final String SAMPLE_FILE_NAME = "sample.sparql";
	private static final String CUSTOM_FILE_NAME = "custom.sparql";

	/**
	 * Keys are ids held as strings, so the TreeMap orders them lexically: with 12 queries the
	 * order is 1, 10, 11, 12, 2 and so on up to 9.
	 */
	private final TreeMap<String, QueryInfo> _queryMap = new TreeMap<String, QueryInfo>();

	private final EnumHelper enumHelper;
	/**
	 * Maps label to URI; if two enumerations share a label, the later one wins.
	 */
	private final Map<String, String> enumMap;

	/**
	 * Next id to hand out; it starts at 1 and only grows.
	 */
	private int index = 1;

	public FileQueryStore(String repoName, File sampleQueryPath) throws ProductDefinitionException {
		enumHelper = new EnumHelper(ProductDefinitionApiFactory.getProductDefinitionApi());
		JSONArray enums = enumHelper.getEnumerations(RELMConfig.sharedHttpClient());
		
		enumMap = new HashMap<String, String>();
		for (Object o : enums) {
			JSONObject e = (JSONObject) o;
			enumMap.put((String)e.get("label"), (String)e.get("uri"));
		}
		// Must run after enumMap is filled, because parsing enum parameters reads it.
		load(repoName, sampleQueryPath);
	}

	/**
	 * The request, response and repository arguments are not used; the result is a view backed by
	 * the TreeMap, not a copy.
	 */
	public Set<String> getAllQueries(HttpRequest req, HttpResponse res, String currentRepositoryUri) {
		return _queryMap.keySet();
	}

	/**
	 * Returns null for an unknown id.
	 */
	public QueryInfo getQuery(String queryId) {
		return _queryMap.get(queryId);
	}

	/**
	 * A null folder leaves the store empty. When custom.sparql is present it is the only file
	 * loaded; sample.sparql is read only in its absence, and with neither file the store stays
	 * empty.
	 */
	private void load(String repoName, File sampleQueryPath) {
		if (sampleQueryPath == null) {
			return;
		}

		synchronized (_queryMap) {
			File custom = new File(sampleQueryPath, CUSTOM_FILE_NAME);
			if (custom.exists()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Load " + custom.getAbsolutePath());
				}
				addFile(custom);
				return;
			}

			File sample = new File(sampleQueryPath, SAMPLE_FILE_NAME);
			if (sample.exists()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Load " + sample.getAbsolutePath());
				}
				addFile(sample);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("No " + SAMPLE_FILE_NAME + " file in " + sampleQueryPath.toString() + File.separator + repoName);
				}
			}
		}
	}

	/**
	 * A query element is read only if it has a name, and is stored only if it also has a sparql
	 * child. Owner, parentUUID and description default to empty, and scope defaults to "shared".
	 * Parse and I/O errors are logged and end the load. An IllegalArgumentException from a bad
	 * parameter is not caught here and propagates out of the constructor.
	 */
	private void addFile(File f) {
		try {
			DocumentBuilder builder = XmlDocument.createNewBuilder();
			Document doc = builder.parse(f);
			XmlDocument xdoc = new XmlDocument(doc);

			NodeList nl = xdoc.query("//query");
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				NodeList nls = xdoc.query(n, "name");
				if (nls.getLength() > 0) {
					String name = nls.item(0).getTextContent();
					nls = xdoc.query(n, "owner");
					String owner = "";
					if (nls.getLength() > 0) {
						owner = nls.item(0).getTextContent();
					}
					nls = xdoc.query(n, "scope");
					String scope = "shared";
					if (nls.getLength() > 0) {
						scope = nls.item(0).getTextContent();
					}	
					nls = xdoc.query(n, "parentUUID");
					String parentUUID = "";
					if (nls.getLength() > 0) {
						parentUUID = nls.item(0).getTextContent();
					}
					nls = xdoc.query(n, "parameters");
					ArrayList<ParameterInfo> parameters = New.arrayList();
					if (nls.getLength() > 0) {
						Node parametersNode = nls.item(0);
						// Only the first parameters element is read, and parameters keep their
						// document order.
						nls = xdoc.query(parametersNode, "parameter");
						for (int j = 0; j < nls.getLength(); j++) {
							Node parameterNode = nls.item(j);
							ParameterInfo parameter = _extractParameterFromNode(xdoc, parameterNode);
							parameters.add(parameter);
						}
					}
					nls = xdoc.query(n, "sparql");
					if (nls.getLength() > 0) {
						String desc = "";
						NodeList descList = xdoc.query(n, "description");
						if (descList.getLength() > 0) {
							desc = descList.item(0).getTextContent();
						}
						QueryInfo q = new QueryInfo(null, name, owner, scope, nls.item(0).getTextContent(), desc, parentUUID, parameters);
						_addQuery(q, false);
					}
				}
			}

		} catch (ParserConfigurationException e) {
			logger.error("Failed to load queries.", e);
		} catch (SAXException e) {
			logger.error("Failed to load queries.", e);
		} catch (IOException e) {
			logger.error("Failed to load queries.", e);
		}
	}

	/**
	 * parameterName, parameterClass, parameterType and parameterLabel are all required. For class
	 * "enum", a type that matches an enumeration label is replaced by that enumeration's URI;
	 * labels not in enumMap stay as written.
	 */
	private ParameterInfo _extractParameterFromNode(XmlDocument xdoc, Node parameterNode) {
		String name 			= null;
		String parameterClass 	= null;
		String type 			= null;
		String label 			= null;

		NodeList nl = xdoc.query(parameterNode, "parameterName");
		if (nl.getLength() > 0) {
			name = nl.item(0).getTextContent();
		}
		nl = xdoc.query(parameterNode, "parameterClass");
		if (nl.getLength() > 0) {
			parameterClass = nl.item(0).getTextContent();
		}
		nl = xdoc.query(parameterNode, "parameterType");
		if (nl.getLength() > 0) {
			type = nl.item(0).getTextContent();
			if ("enum".equals(parameterClass) && enumMap.containsKey(type)) {
				type = enumMap.get(type);
			}
		}
		nl = xdoc.query(parameterNode, "parameterLabel");
		if (nl.getLength() > 0) {
			label = nl.item(0).getTextContent();
		}

		if (name == null || parameterClass == null || type == null || label == null) {
			logger.error("Failed to load parameters in query.");
			throw new IllegalArgumentException("Query parameter was missing required information.");
		} 

		return new ParameterInfo(name, parameterClass, type, label);
	}

	/**
	 * Overwrites q.id, so any id the caller set is replaced, and queries with duplicate names get
	 * separate ids.
	 */
	private String _addQuery(QueryInfo q, boolean saveFile) {
		String queryId = Integer.toString(index++);
		q.id = queryId;
		_queryMap.put(queryId, q);
		return queryId;
	}
}
