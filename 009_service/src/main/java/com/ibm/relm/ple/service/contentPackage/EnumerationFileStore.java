/*
 * Loads enumerations from one XML file in a configuration folder when the store is built,
 * preferring a custom file over a sample file and never reading both. An enumeration element whose
 * type is "local" becomes an EnumerationResource, with its labelled members in document order,
 * kept in a map sorted by label. Any other type only records the enumeration's uri in a set of
 * external enumerations. EnumerationPackageSource writes this same layout, so an exported package
 * loads back here.
 */
package com.ibm.relm.ple.service.contentPackage;

import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.EnumerationMember;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.xml.util.XmlDocument;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EnumerationFileStore {

	private static final String SAMPLE_FILE_NAME = "sample.enumeration";
	private static final String CUSTOM_FILE_NAME = "custom.enumeration";

	private static final Logger logger = Logger.getLogger(EnumerationFileStore.class);

	/**
	 * Sorted by label; a later local enumeration with the same label replaces the earlier one.
	 */
	private final TreeMap<String, EnumerationResource> _enumerationMap = new TreeMap<String, EnumerationResource>();
	/**
	 * External enumerations are kept only as URIs; a repeated URI is stored once.
	 */
	private final Set<Uri> _externalEnums = new HashSet<Uri>();

	public EnumerationFileStore(String packageName, File configFolder) {
		load(packageName, configFolder);
	}

	/**
	 * Returns the <i>local</i> enumerations, keyed by label.
	 * 
	 * @return An unmodifiable map of local enumerations.
	 */
	public Map<String, EnumerationResource> getEnumerations(HttpRequest request, HttpResponse response) {
		// The request and response are not used; the same read-only view is returned for any
		// request.
		return Collections.unmodifiableMap(_enumerationMap);
	}

	private void load(String packageName, File configFolder) {
		// A null folder leaves both collections empty.
		if (configFolder == null) {
			return;
		}

		synchronized (_enumerationMap) {
			File f = new File(configFolder, CUSTOM_FILE_NAME);
			// The custom file wins even when it yields nothing; the sample is then skipped.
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
			// With neither file present, only a debug message is logged.
			logger.debug(new StringBuilder("No ").append(SAMPLE_FILE_NAME).append(" file in ")
					.append(configFolder.toString()).append(File.separator).append(packageName).toString());
		}
	}

	private void addFile(File f) {
		try {
			DocumentBuilder builder = XmlDocument.createNewBuilder();
			Document doc = builder.parse(f);
			XmlDocument xml = new XmlDocument(doc);
			NodeList nl = xml.query("//enumeration");
			for (int i = 0; i < nl.getLength(); ++i) {
				Node e = nl.item(i);
				NodeList nls = xml.query(e, "type");
				// An enumeration with no type element is skipped entirely.
				if (nls.getLength() > 0) {
					String type = nls.item(0).getTextContent();
					// Only the exact text "local" counts as local; "external" or any other type
					// text takes the external branch.
					if (type.equals("local")) {
						nls = xml.query(e, "label");
						// A local enumeration without a label is skipped.
						if (nls.getLength() > 0) {
							String label = nls.item(0).getTextContent();
							nls = xml.query(e, "members");
							EnumerationResource enumeration = new EnumerationResource(label);
							addEnumerationMembers(xml, nls.item(0), enumeration);
							_addLocalEnumeration(label, enumeration);
						}
					} else {
						nls = xml.query(e, "uri");
						// Only the first uri element is used.
						Uri uri = new Uri(nls.item(0).getTextContent());
						_addExternalEnumeration(uri);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			logger.error("Failed to load enumerations.", e);
		} catch (SAXException e) {
			logger.error("Failed to load enumerations.", e);
		} catch (IOException e) {
			logger.error("Failed to load enumerations.", e);
		} catch (ProductDefinitionException e) {
			logger.error("Failed to load enumerations.", e);
			// Unlike the parse errors, a product-definition error is also rethrown as a message
			// box, so the constructor fails.
			throw ExceptionMap.asMessageBoxException(e);
		}
	}

	private void addEnumerationMembers(XmlDocument xml, Node membersNode, EnumerationResource enumeration)
			throws ProductDefinitionException {

		NodeList memberNodes = xml.query(membersNode, "member");
		// Positions count only the members actually added, so skipped entries leave no gaps:
		// members A, one without a label, and B get positions 0 and 1.
		int position = 0;
		for (int i = 0; i < memberNodes.getLength(); i++) {
			Node memberNode = memberNodes.item(i);
			EnumerationMember member = _extractEnumMemberFromNode(xml, memberNode);
			// Members are added in document order, so the order written by the
			// exporter is kept.
			if (member != null) {
				enumeration.addMember(position++, member);
			}
		}

	}

	private EnumerationMember _extractEnumMemberFromNode(XmlDocument xml, Node memberNode)
			throws ProductDefinitionException {

		// Stays null unless the member has a label element. The substitution element is left out
		// for a member without one.
		EnumerationMember member = null;
		NodeList nl = xml.query(memberNode, "label");
		if (nl.getLength() > 0) {
			String label = nl.item(0).getTextContent();
			member = new EnumerationMember(label);
			nl = xml.query(memberNode, "substitution");
			if (nl.getLength() > 0) {
				String substitution = nl.item(0).getTextContent();
				member.setSubstitution(substitution);
			}
		}

		return member;

	}

	/**
	 * Adds the given local enumeration to the file store.
	 */
	private void _addLocalEnumeration(String name, EnumerationResource enumeration) {
		_enumerationMap.put(name, enumeration);
	}

	/**
	 * Adds the given external enumeration to the file store.
	 */
	private void _addExternalEnumeration(Uri uri) {
		_externalEnums.add(uri);
	}

	/**
	 * The set itself is returned, not a read-only view, so changes a caller makes to it change the
	 * store.
	 */
	public Set<Uri> getExternalEnums() {
		return _externalEnums;
	}

}
