/*
 * Loads every ".xml" file directly inside a folder into memory, keyed by view id, and lets callers
 * filter the loaded views by element values. Each file is parsed, and every element is moved into
 * the relm view namespace when the root has none. The name and id come from child elements,
 * falling back to the file name. A numeric suffix makes the id unique, and the scope element is
 * rebuilt from whether owner elements exist. Loading and filtering synchronize on the map, while
 * getViewConfig reads it directly.
 */
package com.ibm.relm.explorer.service.view.config;

import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.team.jfs.app.xml.util.XmlDocument;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileConfigStore {

	/**
	 * A TreeMap, so listConfig returns views in id order.
	 */
	private final TreeMap<String, ViewConfig> configFiles = new TreeMap<String, ViewConfig>();

	/**
	 * A null package name is rejected before anything loads. A null folder leaves the store empty.
	 */
	public FileConfigStore(String packageName, File configFolder) {
		if (packageName == null) {
			throw new IllegalArgumentException(Messages.getClientString("FileConfigStore.packageName")); //$NON-NLS-1$
		}
		load(packageName, configFolder);
	}


	/**
	 * Each query parameter narrows the result of the previous one, so all of them must match. An
	 * empty value keeps views whose first element of that name is absent or empty, and a non-empty
	 * value keeps views whose text contains it. For example, {"scope": "shared"} keeps views whose
	 * scope text contains "shared". With a null map, the live values view of the map is returned.
	 */
	public Collection<ViewConfig> listConfig(HashMap<String, String> queryParams) {

		synchronized (configFiles) {
			Collection<ViewConfig> configs = configFiles.values();

			if (queryParams != null) {
				for (Map.Entry<String, String> entry : queryParams.entrySet()) {
					String paramName = entry.getKey();
					String paramValue = entry.getValue();

					Collection<ViewConfig> filterdConfigs = new Vector<ViewConfig>();
					for (ViewConfig c : configs) {
						String configValue = c.getValue(paramName, 0);
						if (paramValue.length() == 0 && (configValue == null || configValue.length() == 0)) {
							filterdConfigs.add(c);
						} else if (paramValue.length() > 0 && configValue != null && configValue.contains(paramValue)) {
							filterdConfigs.add(c);
						}
					}
					configs = filterdConfigs;
				}
			}
			return configs; 
		}
	}

	public ViewConfig getViewConfig(String key) {
		return configFiles.get(key);
	}
	
	private void load(String packageName, File configFolder) {

		if (configFolder == null)
			return;

		synchronized (configFiles) {
			// Clearing first lets a repeated load replace the previous contents instead of merging
			// with them.
			if (!configFiles.isEmpty())
				configFiles.clear();

			// listFiles returns null when the folder is not a directory or cannot be read.
			File[] files = configFolder.listFiles();
			if (files == null)
				return;

			// load seed files from folder
			for (File f : files) {
				if (f.isFile()) {
					String absolutePath = f.getAbsolutePath();
					// The suffix test is case-sensitive, so "view.XML" is skipped.
					if (!absolutePath.endsWith(".xml")) {
						continue;
					}	
					addFile(f);
				}
			}

		}
	}


	private void addFile(File f) {

		// A parse or I/O failure prints its stack trace and skips only this file; the rest of the
		// folder still loads.
		try {
			DocumentBuilder builder = XmlDocument.createNewBuilder();
			Document doc = builder.parse(f);

			// add namespace for nodes, which has no namespace
			Element root = doc.getDocumentElement();
			if (root != null) {
				// Without this renaming, the "relmview:" queries below would find nothing in files
				// written without a namespace.
				if (root.getNamespaceURI() == null) {
					renameNamespaceRecursive(doc, root, "http://relm.ibm.com/view/0.9/");
				}
			}

			XmlDocument xml = new XmlDocument(doc, new XmlDocument.NamespaceMap("relmview", "http://relm.ibm.com/view/0.9/"));

			NodeList nl = xml.query("relmview:view");
			// Files whose root is not a view element are ignored.
			if (nl.getLength() <= 0)
				return;

			Node view = nl.item(0);

			String name = f.getName();	
			String resourceName = name;

			nl = getNodeList(xml, "name");
			if (nl.getLength() > 0) {
				name = nl.item(0).getTextContent();
			}

			String id = name;
			nl = getNodeList(xml, "id");
			if (nl.getLength() > 0) {
				id = nl.item(0).getTextContent();
			}

			// Duplicate ids get a suffix. If "v" is taken, the id becomes "v1", or "v2" when "v1"
			// is also taken.
			id = findNewId(id);

			//set scope and remove owner
			nl = getNodeList(xml, "scope");
			if (nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					view.removeChild(nl.item(i));
				}
			}

			Node scopeNode = doc.createElement("scope");
			nl = getNodeList(xml, "owner");
			if (nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					view.removeChild(nl.item(i));
				}
				scopeNode.setTextContent("personal");
			} else {
				scopeNode.setTextContent("shared");
			}
			view.insertBefore(scopeNode, view.getFirstChild());

			ViewConfig config = new ViewConfig(id, name, xml, resourceName);
			configFiles.put(id, config);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 

	}


	private NodeList getNodeList(XmlDocument doc, String localname) {
		return doc.query("/relmview:view/relmview:" + localname);
	}

	private void renameNamespaceRecursive(Document doc, org.w3c.dom.Node node, String namespace) {
		if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {  
			doc.renameNode(node, namespace, node.getLocalName());
		}
		org.w3c.dom.NodeList list = node.getChildNodes();
		for(int i = 0; i < list.getLength(); i++) {
			org.w3c.dom.Node child = list.item(i);
			renameNamespaceRecursive(doc, child, namespace);
		}	
	}


	/**
	 * Tries id, then id+1, id+2 and so on until a key is free in the map; an unused id comes back
	 * unchanged.
	 */
	private String findNewId(String id) {

		if (configFiles.containsKey(id)) {
			int i = 1;
			while (configFiles.containsKey(id + i)) {
				i++;
			}
			id = id + i;
		}
		return id;
	}

}
