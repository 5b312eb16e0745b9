/*
 * Loads named SPARQL configuration groupings from one XML file in a configuration folder when the
 * store is built, and exposes them read-only, keyed by name. A "custom" file is preferred; the
 * "sample" file is read only when no custom file exists, and never both. Each
 * configurationGrouping element with both a name and a sparql child becomes a SavedQueryResource.
 * The tag and file names are shared with ConfigGroupingPackageSource, which writes this same
 * layout, so an exported package can be read back here.
 */
package com.ibm.relm.ple.service.contentPackage;

import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.team.jfs.app.xml.util.XmlDocument;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigGroupingFileStore {

	/**
	 * Package-visible so the exporter writes exactly the element and file names this reader
	 * queries; renaming one side breaks the round trip.
	 */
	static final String TAG_CONFIG_GROUPING = "configurationGrouping";
	static final String TAG_ROOT_CONFIG_GROUPINGS = "configurationGroupings";
	static final String TAG_SPARQL = "sparql";
	static final String TAG_DESCRIPTION = "description";
	static final String TAG_NAME = "name";
	static final String SAMPLE_FILE_NAME = "sample.configurationgrouping";
	static final String CUSTOM_FILE_NAME = "custom.configurationgrouping";

	private static final Logger logger = Logger.getLogger(ConfigGroupingFileStore.class);

	/**
	 * Sorted by name; a second grouping with the same name replaces the first one in the map.
	 */
	private final TreeMap<String, SavedQueryResource> namesToConfigGroupings = new TreeMap<String, SavedQueryResource>();

	public Map<String, SavedQueryResource> getConfigGroupings() {
		// The map is filled only during construction, so callers see a fixed, read-only set.
		return Collections.unmodifiableMap(namesToConfigGroupings);
	}

	public ConfigGroupingFileStore(String packageName, File configFolder) {
		load(packageName, configFolder);
	}

	private void load(String packageName, File configFolder) {
		// A null folder leaves the store empty and logs nothing.
		if (configFolder == null) {
			return;
		}

		synchronized (namesToConfigGroupings) {
			File f = new File(configFolder, CUSTOM_FILE_NAME);
			// The custom file wins even if it holds no usable groupings; the sample is then not
			// consulted.
			if (f.exists()) {
				logger.debug(new StringBuilder("Load ").append(f.getAbsolutePath()).toString());
				addFile(f);
				return;
			}
			f = new File(configFolder, SAMPLE_FILE_NAME);
			if (f.exists()) {
				logger.debug(new StringBuilder("Load ").append(f.getAbsolutePath()).toString());
				addFile(f);
				return;
			}
			// With neither file present the store stays empty, and only a debug message is logged.
			logger.debug(new StringBuilder("No ").append(SAMPLE_FILE_NAME).append(" file in ")
					.append(configFolder.toString()).append(File.separator).append(packageName)
					.toString());
		}
	}

	private void addFile(File f) {
		try {
			DocumentBuilder builder = XmlDocument.createNewBuilder();
			Document doc = builder.parse(f);
			XmlDocument xml = new XmlDocument(doc);
			// The "//" query matches grouping elements at any depth, not only direct children of
			// the root.
			NodeList nl = xml.query("//" + TAG_CONFIG_GROUPING);
			for (int i = 0; i < nl.getLength(); ++i) {
				Node e = nl.item(i);
				NodeList nls = xml.query(e, TAG_NAME);
				// An element missing a name or a sparql child is skipped without a log entry; a
				// missing description becomes an empty string.
				if (nls.getLength() > 0) {
					String name = nls.item(0).getTextContent();
					nls = xml.query(e, TAG_SPARQL);
					if (nls.getLength() > 0) {
						String sparql = nls.item(0).getTextContent();
						NodeList descriptionNodes = xml.query(e, TAG_DESCRIPTION);
						String description = "";
						if (descriptionNodes.getLength() > 0) {
							description = descriptionNodes.item(0).getTextContent();
						}
						SavedQueryResource savedQuery = new SavedQueryResource(name);
						savedQuery.setDescription(description);
						savedQuery.setQueryString(sparql);
						namesToConfigGroupings.put(name, savedQuery);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			logger.error("Failed to load configuration groupings.", e);
		} catch (SAXException e) {
			logger.error("Failed to load configuration groupings.", e);
		} catch (IOException e) {
			logger.error("Failed to load configuration groupings.", e);
		}
	}

}
