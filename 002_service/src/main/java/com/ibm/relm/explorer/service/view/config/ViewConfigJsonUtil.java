/*
 * Converts a view configuration between an XML document and a JSON object, in both directions,
 * using static methods and no shared state beyond string constants. getJsonString runs XPath
 * queries built with _qn against children of the root view element and fills a JSONObject key by
 * key, using helpers that copy attributes, nested prop lists, params and components.
 * getXmlDocumentFromJsonString goes the other way: it creates namespaced elements in a fixed child
 * order and appends the finished view element to the new document last. Several values change type
 * on a round trip, such as booleans that come back as strings.
 */
package com.ibm.relm.explorer.service.view.config;

import com.ibm.team.jfs.app.xml.util.XmlDocument;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpRequest;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class provides the logic to convert view configuration between json string and xml document.
 */
public class ViewConfigJsonUtil {

	// Attributes
	private static final String ATTRIBUTE_VALUE = "value";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_MANDATORY = "mandatory";
	private static final String ATTRIBUTE_DESCRIPTION = "description";
	private static final String ATTRIBUTE_ID = "id";

	// Node names
	private static final String XML_VIEW = "view";

	/**
	 * Child element names of the view root; XML_ID and XML_NAME are also used as resource
	 * attribute names and as JSON keys when reading resourceInfo entries.
	 */
	private static final String XML_ID = "id";
	private static final String XML_NAME = "name";
	private static final String XML_DESCRIPTION = "description";
	private static final String XML_OWNEDBY = "ownedBy";
	private static final String XML_SCOPE = "scope";
	private static final String XML_PARENTUUID = "parentUUID";
	private static final String XML_NODELOCK = "nodeLock";

	private static final String XML_LAYOUT = "layout";
	private static final String XML_BACKGROUND = "backgroundshape";
	private static final String XML_QUERY = "query";
	private static final String XML_PARAM = "param";
	private static final String XML_QUERY_TEMPLATE = "queryTemplate";
	private static final String XML_COMPONENT = "component";
	private static final String XML_COMPONENTS = "components";

	private static final String XML_RESOURCE = "resource";
	private static final String XML_HOVER = "hover";
	private static final String XML_ACTIONS = "actions";
	private static final String XML_HIDE_PREDEFINED_ACTIONS = "hidePredefinedActions";
	private static final String XML_STATUS = "status";
	private static final String XML_LINK = "link";
	private static final String XML_ITEM = "item";
	private static final String XML_PROP = "prop";
	private static final String XML_CONNECTION = "connection";
	private static final String XML_TARGET = "target";

	// JSON keys
	private static final String JSON_LAYOUT = "layout";
	private static final String JSON_DESCRIPTION = "description";
	private static final String JSON_OWNEDBY = "ownedBy";
	private static final String JSON_PARENTUUID = "parentUUID";
	private static final String JSON_NODELOCK = "nodeLock";
	private static final String JSON_BACKGROUND = "backgroundshape";

	/**
	 * JSON keys whose names differ from the XML element they map to, or that have no single XML
	 * element of the same name.
	 */
	private static final String JSON_SHARED = "shared";
	private static final String JSON_SPARQL = "sparql";
	private static final String JSON_PARAMS = "params";
	private static final String JSON_QUERY_TEMPLATE = "queryTemplates";
	private static final String JSON_RESOURCE_INFO = "resourceInfo";
	private static final String JSON_COMPONENT = "component";
	private static final String JSON_COMPONENT_INFO = "componentInfo";

	// keys for resourceInfo
	private static final String JSON_TARGET_PROPS = "targetProps";
	/**
	 * Keys written per resource entry; each holds an array built from one XML wrapper element and
	 * its children.
	 */
	private static final String JSON_HOVER_PROPS = "hoverProps";
	private static final String JSON_ACTIONS = "actions";
	private static final String JSON_HIDE_PREDEFINED_ACTIONS = "hidePredefinedActions";
	private static final String JSON_STATUS_LINKS = "statusLinks";

	private static final String JSON_CONNECTION_LINKS = "connectionLinks";

	// Null string
	private static final String NULL_STRING = "";

	/**
	 * Every XPath step in the XML-to-JSON path goes through this prefix, while the JSON-to-XML
	 * path creates elements by local name plus an explicit namespace instead.
	 */
	private static String _qn(String name) {
		return "relmview:" + name; //$NON-NLS-1$
	}

	/**
	 * Convert to JSON string from XML document.
	 * @param doc view configuration in xml document
	 * @return view configuration in JSON string object
	 * @throws RelmException
	 */
	public static String getJsonString(XmlDocument doc) throws RelmException {
		// The whole conversion happens in getJsonObject; this method only serializes the result.
		JSONObject json = getJsonObject(doc);
		return json.toString();
	}

	/**
	 * The keys diagramName, description, shared, params, queryTemplates, layout, resourceInfo,
	 * connectionLinks and backgroundshape are always set, with defaults where the element is
	 * missing. diagramId, ownedBy, parentUUID, nodeLock and componentInfo appear only when their
	 * source is found.
	 */
	private static JSONObject getJsonObject(XmlDocument doc) throws RelmException {
		JSONObject rootObject = new JSONObject();

		// diagramId
		NodeList nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_ID)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only the first matching element is read; any further duplicates are ignored here and in
		// the other single-value lookups below.
		if (nodeList.getLength() > 0) {
			rootObject.put("diagramId", nodeList.item(0).getTextContent()); //$NON-NLS-1$
		}

		// diagramName
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_NAME)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (nodeList.getLength() > 0) {
			rootObject.put("diagramName", nodeList.item(0).getTextContent()); //$NON-NLS-1$
		} else {
			rootObject.put("diagramName", NULL_STRING); //$NON-NLS-1$
		}

		// shared
		boolean shared = true;
		// shared defaults to true, and only the exact text "personal" turns it false, so a missing
		// scope or any other text such as "Personal" yields true.
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_SCOPE)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (nodeList.getLength() > 0) {
			String scope = nodeList.item(0).getTextContent();
			if ("personal".equals(scope)) { //$NON-NLS-1$
				shared = false;
			}
		}

		rootObject.put(JSON_SHARED, shared);

		// ownedBy
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_OWNEDBY)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (nodeList.getLength() > 0) {
			rootObject.put(JSON_OWNEDBY, nodeList.item(0).getTextContent());
		}

		// parentUUID
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_PARENTUUID)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (nodeList.getLength() > 0) {
			rootObject.put(JSON_PARENTUUID, nodeList.item(0).getTextContent());
		}

		// description
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_DESCRIPTION)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (nodeList.getLength() > 0) {
			rootObject.put(JSON_DESCRIPTION, nodeList.item(0).getTextContent());
		} else {
			rootObject.put(JSON_DESCRIPTION, NULL_STRING); //$NON-NLS-1$
		}

		// Node Lock
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_NODELOCK)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (nodeList.getLength() > 0) {
			// Only the exact text "true" gives a true boolean, so "TRUE" becomes false; the
			// reverse path writes the Boolean back with toString, giving "true" or "false".
			rootObject.put(JSON_NODELOCK, "true".equals(nodeList.item(0).getTextContent())); //$NON-NLS-1$
		}

		// unified params
		rootObject.put(JSON_PARAMS, _getParams(doc, doc.rootElement()));

		// queryTemplates
		JSONArray queryTemplates = new JSONArray();
		// Each template becomes an object with its id attribute, its own param children and the
		// text of its first query child.
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_QUERY_TEMPLATE)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (int i = 0; i < nodeList.getLength(); ++i) {
			JSONObject queryTemplate = new JSONObject();
			Element element = (Element) nodeList.item(i);
			queryTemplate.put(ATTRIBUTE_ID, element.getAttribute(ATTRIBUTE_ID));

			// params
			queryTemplate.put(JSON_PARAMS, _getParams(doc, element));

			// query
			NodeList sparqlNodes = doc.query(element, _qn(XML_QUERY));
			if (sparqlNodes.getLength() > 0) {
				queryTemplate.put(JSON_SPARQL, sparqlNodes.item(0).getTextContent());
			} else {
				queryTemplate.put(JSON_SPARQL, ""); //$NON-NLS-1$
			}
			queryTemplates.add(queryTemplate);
		}
		rootObject.put(JSON_QUERY_TEMPLATE, queryTemplates);

		// layout
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_LAYOUT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (nodeList.getLength() > 0) {
			// The whole layout element, tag included, is stored as an XML string;
			// getXmlDocumentFromJsonString parses that string back into elements.
			rootObject.put(JSON_LAYOUT, ViewConfig._getXmlString(nodeList.item(0), "UTF-8", false)); //$NON-NLS-1$
		} else {
			rootObject.put(JSON_LAYOUT, ""); //$NON-NLS-1$
		}

		// resourceInfo
		JSONArray resources = new JSONArray();
		// Only direct resource children of the root are read; each yields id, name, targetProps,
		// hoverProps, actions, statusLinks and, when present, hidePredefinedActions and component.
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_RESOURCE));
		for (int i = 0; i < nodeList.getLength(); ++i) {
			JSONObject resource = new JSONObject();
			Element element = (Element) nodeList.item(i);
			resource.put(ATTRIBUTE_ID, element.getAttribute(ATTRIBUTE_ID));
			resource.put(ATTRIBUTE_NAME, element.getAttribute(ATTRIBUTE_NAME));

			// target
			resource.put(JSON_TARGET_PROPS, _getJsonArrayFromNodeTree(doc, element, _qn(XML_TARGET), _qn(XML_PROP)));

			// hover
			resource.put(JSON_HOVER_PROPS, _getJsonArrayFromNode(doc, element, _qn(XML_HOVER) + "/" + _qn(XML_PROP)));

			// actions
			resource.put(JSON_ACTIONS, _getJsonArrayFromNode(doc, element, _qn(XML_ACTIONS) + "/" + _qn(XML_ITEM)));

			// hidePredefinedActions
			Object hidePredefinedActions = _getHidePredefinedActions(element);
			// The value stays a string, and the key is left out when the attribute is empty or
			// missing.
			if (hidePredefinedActions != null) {
				resource.put(JSON_HIDE_PREDEFINED_ACTIONS, hidePredefinedActions);
			}

			// statusLinks
			resource.put(JSON_STATUS_LINKS, _getJsonArrayFromNode(doc, element, _qn(XML_STATUS) + "/" + _qn(XML_LINK)));

			// component
			JSONObject tmpJobj = _getComponent(doc, element);
			if (tmpJobj != null) {
				resource.put(JSON_COMPONENT, tmpJobj);
			}

			// add into jsonarray
			resources.add(resource);
		}
		rootObject.put(JSON_RESOURCE_INFO, resources);

		// components
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_COMPONENTS)); // $NON-NLS-1$ //$NON-NLS-1$
		// The components element holds JSON array text; if reading or parsing throws a
		// DOMException or IOException, the trace is printed and componentInfo is omitted, so
		// conversion continues.
		if (nodeList.getLength() > 0) {
			try {
				String componentText = nodeList.item(0).getTextContent();
				if (!componentText.isEmpty()) {
					rootObject.put(JSON_COMPONENT_INFO, JSONArray.parse(new StringReader(componentText)));
				}
			} catch (DOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// connectionLinks
		JSONArray connections = new JSONArray();
		// The double slash matches link elements at any depth under connection, while the writer
		// places them as direct children only.
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_CONNECTION) + "//" + _qn(XML_LINK));
		for (int i = 0; i < nodeList.getLength(); ++i) {
			Element element = (Element) nodeList.item(i);
			// Each connection link starts as a copy of all its attributes, and then params,
			// targetProps and component are added to it.
			JSONObject connLink = _getJsonObjectFromNode(element);

			// params
			connLink.put(JSON_PARAMS, _getParams(doc, element));

			// target
			connLink.put(JSON_TARGET_PROPS, _getJsonArrayFromNodeTree(doc, element, _qn(XML_TARGET), _qn(XML_PROP)));

			// component
			JSONObject tmpJobj = _getComponent(doc, element);
			if (tmpJobj != null) {
				connLink.put(JSON_COMPONENT, tmpJobj);
			}

			connections.add(connLink);
		}
		rootObject.put(JSON_CONNECTION_LINKS, connections);

		// backgroundshape
		nodeList = doc.query("/" + _qn(XML_VIEW) + "/" + _qn(XML_BACKGROUND)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (nodeList.getLength() > 0) {
			// The background shape is kept as plain text content, defaulting to an empty string.
			rootObject.put(JSON_BACKGROUND, ((Element) nodeList.item(0)).getTextContent());
		} else {
			rootObject.put(JSON_BACKGROUND, ""); // $NON-NLS-1$
		}
		return rootObject;
	}

	/**
	 * Reads the first component child only and returns null when there is none, so callers can
	 * leave the component key out entirely.
	 */
	private static JSONObject _getComponent(XmlDocument doc, Node parent) {
		JSONObject component = null;
		NodeList components = doc.query(parent, _qn(XML_COMPONENT));
		if (components.getLength() > 0) {
			Element c = (Element) components.item(0);
			component = new JSONObject();
			component.put(ATTRIBUTE_TYPE, c.getAttribute(ATTRIBUTE_TYPE));
			component.put(JSON_PARAMS, _getParams(doc, c));
		}
		return component;
	}

	/**
	 * Searches descendants of any depth by literal tag name through the DOM API, not through _qn
	 * and XPath like the other lookups. It returns the attribute text, or null when the attribute
	 * is empty or missing.
	 */
	private static Object _getHidePredefinedActions(Element parent) {
		NodeList nodeList = parent.getElementsByTagName(XML_ACTIONS);
		if (nodeList.getLength() > 0) {
			Element actionsnode = (Element) nodeList.item(0);
			String hidePredefinedActions = actionsnode.getAttribute(XML_HIDE_PREDEFINED_ACTIONS);
			if (hidePredefinedActions != null && hidePredefinedActions.length() > 0) {
				return hidePredefinedActions; // TODO type boolean?
			}
		}
		return null;
	}

	/**
	 * Builds an object keyed by each param's name attribute; each value holds value, description,
	 * type and mandatory taken from that param element.
	 */
	private static JSONObject _getParams(XmlDocument doc, Node parent) {
		JSONObject params = new JSONObject();
		NodeList nodeList = doc.query(parent, _qn(XML_PARAM));
		for (int i = 0; i < nodeList.getLength(); ++i) {
			Element param = (Element) nodeList.item(i);
			JSONObject data = new JSONObject();

			data.put(ATTRIBUTE_VALUE, param.getAttribute(ATTRIBUTE_VALUE));
			data.put(ATTRIBUTE_DESCRIPTION, param.getAttribute(ATTRIBUTE_DESCRIPTION));
			// DOM getAttribute returns an empty string for a missing attribute, so type is written
			// even when absent, as an empty string.
			if (param.getAttribute(ATTRIBUTE_TYPE) != null) {
				data.put(ATTRIBUTE_TYPE, param.getAttribute(ATTRIBUTE_TYPE));
			}
			// mandatory is true only for a case-insensitive "true"; a missing attribute reads as
			// empty text and gives false.
			Boolean mandatory = param.getAttribute(ATTRIBUTE_MANDATORY).equalsIgnoreCase("true") ? true : false; //$NON-NLS-1$
			if (param.getAttribute(ATTRIBUTE_MANDATORY) != null) {
				data.put(ATTRIBUTE_MANDATORY, mandatory);
			}

			params.put(param.getAttribute(ATTRIBUTE_NAME), data);
		}

		return params;
	}

	/**
	 * Each element matched by the relative path becomes one object of its attributes, in document
	 * order.
	 */
	private static JSONArray _getJsonArrayFromNode(XmlDocument doc, Node parent, String xpath) {
		JSONArray ret = new JSONArray();
		NodeList nodeList = doc.query(parent, xpath);
		for (int i = 0; i < nodeList.getLength(); ++i) {
			Element element = (Element) nodeList.item(i);
			ret.add(_getJsonObjectFromNode(element));
		}

		return ret;
	}

	/**
	 * Produces an array of arrays, one inner array per outer match. For example, a resource with
	 * two target elements, each holding three prop children, yields [[p,p,p],[p,p,p]].
	 */
	private static JSONArray _getJsonArrayFromNodeTree(XmlDocument doc, Node parent, String xpath, String xpath2) {
		JSONArray ret = new JSONArray();
		NodeList nodeList = doc.query(parent, xpath);
		for (int i = 0; i < nodeList.getLength(); ++i) {
			JSONArray targetProp = new JSONArray();
			Element element = (Element) nodeList.item(i);

			NodeList nodeList2 = doc.query(element, xpath2);
			for (int j = 0; j < nodeList2.getLength(); ++j) {
				Element childElement = (Element) nodeList2.item(j);
				targetProp.add(_getJsonObjectFromNode(childElement));
			}

			ret.add(targetProp);
		}
		return ret;
	}

	/**
	 * Copies every attribute as a string name and value pair, walking the map from the last index
	 * down. Attribute values therefore always come back as strings, never as booleans or numbers.
	 */
	private static JSONObject _getJsonObjectFromNode(Element e) {
		JSONObject o = new JSONObject();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = attrs.getLength() - 1; i >= 0; --i) {
			Node attr = attrs.item(i);
			o.put(attr.getNodeName(), attr.getNodeValue());
		}

		return o;
	}

	/**
	 * Convert to XML Document from JSON string object
	 * @param json view configuration in JSON string object
	 * @param request HttpRequest object
	 * @return view configuration in XML Document
	 * @throws RelmConfigSaveException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public static Document getXmlDocumentFromJsonString(JSONObject json, HttpRequest request)
			throws RelmConfigSaveException, ParserConfigurationException, IOException {
		// The same builder is reused below to parse the layout string, which is why it is kept in
		// a local.
		DocumentBuilder builder = XmlDocument.createNewBuilder();
		Document doc = builder.newDocument();

		// The root is built first and attached to the document only at the end. Children are added
		// in the order id, name, scope, parentUUID, description, ownedBy, nodeLock, params,
		// templates, layout, resources, components, connection and backgroundshape.
		Element view = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_VIEW);
		// id
		_addSimpleObject(json, "diagramId", doc, view, XML_ID);

		// name
		_addSimpleObject(json, "diagramName", doc, view, XML_NAME);

		// scope
		Element scopeElement = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_SCOPE);
		// The shared key must be present as a Boolean, because the cast and unboxing in the if
		// give no default.
		Boolean shared = (Boolean) json.get(JSON_SHARED);
		if (shared) {
			scopeElement.setTextContent("shared"); //$NON-NLS-1$
		} else {
			scopeElement.setTextContent("personal"); //$NON-NLS-1$
		}
		view.appendChild(scopeElement);

		// parentUUID
		_addSimpleObject(json, JSON_PARENTUUID, doc, view, XML_PARENTUUID);

		// description
		_addSimpleObject(json, JSON_DESCRIPTION, doc, view, XML_DESCRIPTION);

		// ownedBy
		_addSimpleObject(json, JSON_OWNEDBY, doc, view, XML_OWNEDBY);

		// nodeLock
		_addSimpleObject(json, JSON_NODELOCK, doc, view, XML_NODELOCK);

		// get params
		_appendParamsEx(json, doc, view);

		// queryTemplates
		JSONArray queryTemplates = (JSONArray) json.get(JSON_QUERY_TEMPLATE);
		// queryTemplates must be present; an empty array writes no template elements.
		for (Object queryTemplateObj : queryTemplates) {
			Element element = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_QUERY_TEMPLATE);
			JSONObject queryTemplate = (JSONObject) queryTemplateObj;

			// Every template key except sparql is written as an attribute, such as id. params is
			// an object and is skipped by the attribute copier, then written separately as param
			// children.
			_addAttributeAsIs(element, queryTemplate, new String[] { JSON_SPARQL });

			// params
			_appendParams(queryTemplate, doc, element);

			// sparql
			String sparql = (String) queryTemplate.get(JSON_SPARQL);
			if (sparql != null) {
				Element query = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_QUERY);
				// The query text goes into a CDATA section, so characters such as < and & in
				// SPARQL stay literal.
				query.appendChild(doc.createCDATASection(sparql));
				element.appendChild(query);
			}
			view.appendChild(element);
		}
		// layout
		String layout = (String) json.get(JSON_LAYOUT);
		if (layout != null && layout.length() > 0) {
			try {
				// do not resolve external entities from the layout text
				builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				// The layout string is parsed as its own document, and any parse error is raised
				// as RelmConfigSaveException so the save fails.
				Document layoutDoc = builder.parse(new InputSource(new StringReader(layout)));
				// Nodes from another Document cannot be appended directly, so the layout root is
				// deep-imported into this document first.
				Node layoutElement = doc.importNode(layoutDoc.getDocumentElement(), true);
				view.appendChild(layoutElement);
			} catch (SAXException e) {
				throw new RelmConfigSaveException(e);
			}
		}

		// resourceInfo
		JSONArray resourceInfo = (JSONArray) json.get(JSON_RESOURCE_INFO);
		// resourceInfo must be present; each entry must carry targetProps, while hover, actions,
		// status and component are each optional.
		for (Object resourceObj : resourceInfo) {
			Element element = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_RESOURCE);
			JSONObject resInfo = (JSONObject) resourceObj;
			element.setAttribute(XML_ID, (String) resInfo.get(XML_ID));
			element.setAttribute(XML_NAME, (String) resInfo.get(XML_NAME));

			// targetProps
			JSONArray targetProps = (JSONArray) resInfo.get(JSON_TARGET_PROPS);
			for (Object taget : targetProps) {
				// Each inner array of targetProps becomes one target element holding one prop
				// element per object.
				element.appendChild(_createElementFromJsonAsIs((JSONArray) taget, doc, XML_TARGET, XML_PROP, null));
			}

			// hoverProps
			JSONArray hoverProps = (JSONArray) resInfo.get(JSON_HOVER_PROPS);
			if (hoverProps != null) {
				element.appendChild(_createElementFromJsonAsIs(hoverProps, doc, XML_HOVER, XML_PROP, null));
			}

			// actions
			JSONArray actions = (JSONArray) resInfo.get(JSON_ACTIONS);
			if (actions != null) {
				Element actionsElement = _createElementFromJsonAsIs(actions, doc, XML_ACTIONS, XML_ITEM, null);
				// hidePredefinedActions is written only when an actions array exists, and it must
				// be a string, matching what getJsonObject emits.
				String hidePredefinedActions = (String) resInfo.get(JSON_HIDE_PREDEFINED_ACTIONS);

				if (hidePredefinedActions != null && hidePredefinedActions.length() > 0) {
					actionsElement.setAttribute(XML_HIDE_PREDEFINED_ACTIONS, hidePredefinedActions);
				}
				element.appendChild(actionsElement);
			}

			// statusLinks
			JSONArray statusLinks = (JSONArray) resInfo.get(JSON_STATUS_LINKS);
			if (statusLinks != null) {
				element.appendChild(_createElementFromJsonAsIs(statusLinks, doc, XML_STATUS, XML_LINK, null));
			}

			// component
			JSONObject component = (JSONObject) resInfo.get(JSON_COMPONENT);
			if (component != null) {
				element.appendChild(_createComponent(component, doc));
			}

			// add to view
			view.appendChild(element);
		}

		// componentInfo
		Object componentInfo = json.get(JSON_COMPONENT_INFO);
		if (componentInfo != null) {
			// componentInfo is accepted either as an array or as an object wrapping the array
			// under "items"; any other type writes no components element.
			if (componentInfo instanceof JSONObject) {
				componentInfo = ((JSONObject) componentInfo).get("items"); //$NON-NLS-1$
			}
			if (componentInfo instanceof JSONArray) {
				Element element = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_COMPONENTS);
				Writer writer = new StringWriter();
				((JSONArray) componentInfo).serialize(writer, true);
				// The serialized array is stored as CDATA; getJsonObject reads it back with
				// getTextContent and JSONArray.parse.
				element.appendChild(doc.createCDATASection(writer.toString()));
				view.appendChild(element);
			}
		}

		// connection
		Element connection = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_CONNECTION);
		JSONArray connectionLinks = (JSONArray) json.get(JSON_CONNECTION_LINKS);
		for (Object linkObj : connectionLinks) {
			Element element = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_LINK);
			JSONObject link = (JSONObject) linkObj;

			// With no exclusions, every string or boolean key of the link becomes an attribute.
			// params, targetProps and component are not strings, so they are skipped here and
			// written as children below.
			_addAttributeAsIs(element, link, null);// no exception

			// params
			_appendParams(link, doc, element);

			// targetProps
			JSONArray targetProps = (JSONArray) link.get(JSON_TARGET_PROPS);
			for (Object target : targetProps) {
				element.appendChild(_createElementFromJsonAsIs((JSONArray) target, doc, XML_TARGET, XML_PROP, null));
			}

			// component
			if ((JSONObject) link.get(JSON_COMPONENT) != null) {
				element.appendChild(_createComponent((JSONObject) link.get(JSON_COMPONENT), doc));
			}

			connection.appendChild(element);
		}
		view.appendChild(connection);

		// backgroundshape
		String backgroundshape = (String) json.get(JSON_BACKGROUND);
		// The element is written whenever the key exists, so the empty default from getJsonObject
		// round-trips as an empty backgroundshape element.
		if (backgroundshape != null) {
			Element bgElement = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_BACKGROUND); //$NON-NLS-1$
			bgElement.setTextContent(backgroundshape);
			view.appendChild(bgElement);
		}

		doc.appendChild(view);
		return doc;
	}

	/**
	 * Writes one text child when the key exists and skips it otherwise. toString turns a Boolean
	 * nodeLock into "true" or "false".
	 */
	private static void _addSimpleObject(JSONObject json, String jsonName, Document doc, Element view, String xmlName) {
		Object obj = json.get(jsonName);
		if (obj == null) {
			return;
		}
		Element idElement = doc.createElementNS("http://relm.ibm.com/view/0.9/", xmlName);
		idElement.setTextContent(obj.toString());
		view.appendChild(idElement);
	}

	/**
	 * Used for templates, links and components. Unlike _appendParamsEx it never writes mandatory,
	 * and it omits type when that is null or empty.
	 */
	private static void _appendParams(JSONObject parent, Document doc, Element element) {
		JSONObject params = (JSONObject) parent.get(JSON_PARAMS);
		if (params != null) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
				JSONObject param = (JSONObject) entry.getValue();
				String val = (String) param.get(ATTRIBUTE_VALUE);
				String desc = (String) param.get(ATTRIBUTE_DESCRIPTION);
				String type = (String) param.get(ATTRIBUTE_TYPE);

				Element pn = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_PARAM);
				pn.setAttribute(ATTRIBUTE_NAME, (String) entry.getKey());
				pn.setAttribute(ATTRIBUTE_VALUE, val);
				pn.setAttribute(ATTRIBUTE_DESCRIPTION, desc);
				if (type != null && !type.equals("")) {
					pn.setAttribute(ATTRIBUTE_TYPE, type);
				}
				element.appendChild(pn);
			}
		}
	}

	/**
	 * Used only for the root params, and always sets type and mandatory.
	 */
	private static void _appendParamsEx(JSONObject parent, Document doc, Element element) {
		JSONObject params = (JSONObject) parent.get(JSON_PARAMS);
		if (params != null) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
				JSONObject param = (JSONObject) entry.getValue();
				String val = (String) param.get(ATTRIBUTE_VALUE);
				String desc = (String) param.get(ATTRIBUTE_DESCRIPTION);
				String type = (String) param.get(ATTRIBUTE_TYPE);
				Object mand = param.get(ATTRIBUTE_MANDATORY);
				// mandatory may arrive as a Boolean from getJsonObject or as a string; both become
				// attribute text.
				String mandatory = mand instanceof Boolean ? Boolean.toString((Boolean) mand) : (String) mand;

				Element pn = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_PARAM);
				pn.setAttribute(ATTRIBUTE_NAME, (String) entry.getKey());
				pn.setAttribute(ATTRIBUTE_VALUE, val);
				pn.setAttribute(ATTRIBUTE_DESCRIPTION, desc);
				pn.setAttribute(ATTRIBUTE_TYPE, type);
				pn.setAttribute(ATTRIBUTE_MANDATORY, mandatory);
				element.appendChild(pn);
			}
		}
	}

	/**
	 * Builds a wrapper element with one child per array entry, each child taking that entry's
	 * scalar values as attributes.
	 */
	private static Element _createElementFromJsonAsIs(JSONArray jsonArray, Document doc, String name, String childName, String[] exceptAttrName) {
		Element element = doc.createElementNS("http://relm.ibm.com/view/0.9/", name);
		for (Object jsonO : jsonArray) {
			Element propElement = doc.createElementNS("http://relm.ibm.com/view/0.9/", childName);
			_addAttributeAsIs(propElement, (JSONObject) jsonO, exceptAttrName);
			element.appendChild(propElement);
		}
		return element;
	}

	/**
	 * Sorts the exclusion array in place, which changes the caller's array, because binarySearch
	 * needs sorted input. Only String and Boolean values are written, and empty strings are
	 * skipped. For example, {id:"r1", visible:true, count:3, label:""} gives id="r1"
	 * visible="true".
	 */
	private static void _addAttributeAsIs(Element element, JSONObject jsonObject, String[] exceptAttrNames) {
		if (exceptAttrNames != null) {
			// binary search
			Arrays.sort(exceptAttrNames);
		}
		for (Object key : jsonObject.keySet()) {
			if (!(key instanceof String)) {
				continue;
			}
			String attrName = (String) key;
			if (exceptAttrNames != null && Arrays.binarySearch(exceptAttrNames, key) >= 0) {
				continue;
			}
			Object attrVal = jsonObject.get(attrName);
			if (attrVal instanceof Boolean) {
				attrVal = Boolean.toString((Boolean) attrVal);
			}
			if (attrVal instanceof String) {
				if (((String) attrVal).length() > 0) {
					element.setAttribute(attrName, (String) attrVal);
				}
			}
		}
	}

	/**
	 * Inverse of _getComponent: the type attribute plus param children without mandatory.
	 */
	private static Element _createComponent(JSONObject componentObject, Document doc) {
		Element component = doc.createElementNS("http://relm.ibm.com/view/0.9/", XML_COMPONENT);
		component.setAttribute(ATTRIBUTE_TYPE, (String) componentObject.get(ATTRIBUTE_TYPE));
		_appendParams(componentObject, doc, component);
		return component;
	}
}
