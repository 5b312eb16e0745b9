// Stand-in for the application server's XML document wrapper: runs XPath queries (with a prefix map) on a DOM document.
package com.ibm.team.jfs.app.xml.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocument {

	/** The document node. */
	public final Node root;

	private NamespaceContext context;

	public XmlDocument(Document document) {
		this(document, new NamespaceMap());
	}

	public XmlDocument(Document document, NamespaceMap context) {
		this.root = document;
		this.context = context;
	}

	/** @return a namespace-aware document builder */
	public static DocumentBuilder createNewBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	/** Sets the prefixes the XPath queries may use. */
	public void setContext(NamespaceMap context) {
		this.context = context;
	}

	public Node rootElement() {
		return ((Document) root).getDocumentElement();
	}

	/** @return the nodes the XPath selects from the document */
	public NodeList query(String xpath) {
		return query(root, xpath);
	}

	/** @return the nodes the XPath selects from the given node */
	public NodeList query(Node node, String xpath) {
		XPath evaluator = XPathFactory.newInstance().newXPath();
		evaluator.setNamespaceContext(context);
		try {
			return (NodeList) evaluator.evaluate(xpath, node, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Bad XPath " + xpath + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Prefixes and their namespace URIs for XPath queries. */
	public static class NamespaceMap implements NamespaceContext {
		private final Map<String, String> prefixes = new LinkedHashMap<String, String>();

		public NamespaceMap() {
		}

		public NamespaceMap(String prefix, String uri) {
			add(prefix, uri);
		}

		public NamespaceMap add(String prefix, String uri) {
			prefixes.put(prefix, uri);
			return this;
		}

		public String getNamespaceURI(String prefix) {
			String uri = prefixes.get(prefix);
			return uri == null ? XMLConstants.NULL_NS_URI : uri;
		}

		public String getPrefix(String namespaceUri) {
			for (Map.Entry<String, String> entry : prefixes.entrySet()) {
				if (entry.getValue().equals(namespaceUri)) {
					return entry.getKey();
				}
			}
			return null;
		}

		public Iterator<String> getPrefixes(String namespaceUri) {
			List<String> matching = new ArrayList<String>();
			for (Map.Entry<String, String> entry : prefixes.entrySet()) {
				if (entry.getValue().equals(namespaceUri)) {
					matching.add(entry.getKey());
				}
			}
			return matching.iterator();
		}
	}
}
