/*
 * Wraps one parsed view document together with its id, display name and resource name. setDoc
 * binds the "relmview" prefix, which every "/relmview:view/relmview:<key>" query here depends on,
 * and clears the cached JSON. getJsonString computes that JSON once and reuses it until the next
 * setDoc; removeViewNodes changes the document without clearing it. When the constructor receives
 * a null id or name, it falls back to the document's own id and name elements. The remaining
 * helpers read child text or attributes, serialize the document to XML, or convert it to RDF
 * through ViewConfigRDFUtil.
 */
package com.ibm.relm.explorer.service.view.config;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.explorer.service.internal.XMLUtil;
import com.ibm.team.jfs.app.xml.util.XmlDocument;

import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewConfig {
	
	private String id;
	private String name;
	private XmlDocument doc;
	private String resourceName;
	private String jsonString;

	public ViewConfig(String id, String name, XmlDocument doc, String resourceName) {
		this.id = id;
		this.name = name;
		this.resourceName = resourceName;
		// setDoc must run before the fallbacks below, because getNodeList needs the namespace
		// context it installs.
		setDoc(doc);
		
		if (this.id == null) {
			NodeList nl = getNodeList("id");
			if (nl.getLength() > 0) {
				this.id = nl.item(0).getTextContent();
			}
		}
		if (this.name == null) {
			NodeList nl = getNodeList("name");
			if (nl.getLength() > 0) {
				this.name = nl.item(0).getTextContent();
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getResourceName() {
		return resourceName;
	}
	
	public NodeList getNodeList(String key) {
		return doc.query("/relmview:view/relmview:" + key);
	}

	public void setDoc(XmlDocument doc) {
		this.doc = doc;
		doc.setContext(new XmlDocument.NamespaceMap("relmview", "http://relm.ibm.com/view/0.9/"));
		jsonString = null;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * Returns the queryParams attribute of the first layout element that has one, or null when
	 * none does.
	 */
	public String getQueryParams() {
		NodeList nodeList = getNodeList("layout");
		for (int i = 0; i < nodeList.getLength(); i++) {

			org.w3c.dom.Node node = nodeList.item(i);
			NamedNodeMap map = node.getAttributes();

			if (map != null) {
				Node attributeNode = map.getNamedItem("queryParams");
				if (attributeNode != null) {
					return attributeNode.getNodeValue();
				}
			}

		}
		return null;
	}

	/**
	 * Returns the text of the first key element whose attributeName attribute equals
	 * attributeValue exactly, or null.
	 */
	public String getValue(String key, String attributeName, String attributeValue) {
		NodeList nodeList = getNodeList(key);
		for (int i = 0; i < nodeList.getLength(); i++) {

			org.w3c.dom.Node node = nodeList.item(i);
			NamedNodeMap map = node.getAttributes();

			if (map != null) {
				Node attributeNode = map.getNamedItem(attributeName);
				if (attributeNode != null && attributeNode.getNodeValue().equals(attributeValue)) {
					return node.getTextContent();
				}
			}

		}
		return null;
	}
	


	/**
	 * An index at or past the number of matching elements yields null; 0 reads the first match.
	 */
	public String getValue(String key, int index) {
		NodeList nl = getNodeList(key);
		if (nl.getLength() > index) {
			return nl.item(index).getTextContent();
		}
		return null;

	}

	public XmlDocument getDoc() {
		return doc;
	}

	/**
	 * The view as an RDF model in the view vocabulary, built from the document by ViewConfigRDFUtil.
	 */
	public Model getRDFModel() throws IOException {
		// Wraps RelmException in an IOException so the method fits this signature.
		try {
			return ViewConfigRDFUtil.getModel(doc);
		} catch (RelmException e) {
			throw new IOException(e);
		}
	}
		
	public Node getViewNode() {
		NodeList nl = getDoc().query("relmview:view");
		if (nl.getLength() > 0) {
			return nl.item(0);
		}
		return null;
		
	}
	
	public String getXmlString(String encoding) throws RelmException {
		return _getXmlString(doc.root, encoding, true);
	}
	
	static String _getXmlString(org.w3c.dom.Node node, String encoding, boolean xmlheader) throws RelmException {
		StringWriter writer = new StringWriter();
		XMLUtil.saveDocument(node, writer, xmlheader);
		return writer.toString();
	}
	
	public String getJsonString() throws RelmException {
		if (jsonString == null) {
			jsonString = ViewConfigJsonUtil.getJsonString(doc);
		}
		return jsonString;
	}
	
	
	/**
	 * Removes every direct child of the view element with this tag. Nothing happens when there is
	 * none.
	 */
	public void removeViewNodes(String tagName) {		
		NodeList nl = getNodeList(tagName);
		if (nl.getLength() > 0) {		
			Node view = getViewNode();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				view.removeChild(n);
			}
		}
	}
	
}
