/*
 * Checks the link structure of the home menu and the admin home by parsing them rather than
 * matching raw text. The menu is read as RDF with Jena, and its items are mapped from title to
 * project area URI. The admin home is read as a namespace-aware DOM, and its entries are indexed
 * by title so that an action entry and a plain entry can be compared.
 */
package com.ibm.relm.rootservices.internal.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResIterator;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class DiscoveryLinksTest {

	/**
	 * Namespace of the UI vocabulary whose link, resource, usage, icon and promoted terms are
	 * looked up below.
	 */
	private static final String UI = "http://jazz.net/ns/ui#";

	@Test
	public void eachMenuItemNamesTheProjectAreaItLinks() throws Exception {
		Answer menu = RunningHost.get("relm-home-menu?all=true", "admin", "admin");
		Model model = ModelFactory.createDefaultModel();
		model.read(new StringReader(menu.body), null);

		Map<String, String> projectAreaByTitle = new HashMap<String, String>();
		// Every subject with a link property counts as a menu item. An item with a duplicate title
		// overwrites the earlier one in the map, and an item without a title or resource throws a
		// NullPointerException here.
		for (ResIterator items = model.listSubjectsWithProperty(model.createProperty(UI, "link")); items.hasNext();) {
			Resource item = items.next();
			projectAreaByTitle.put(item.getProperty(model.createProperty("http://purl.org/dc/terms/", "title")).getString(),
					item.getPropertyResourceValue(model.createProperty(UI, "resource")).getURI());
		}
		// Project area URIs are built under the team server's URL, not the application's.
		String projectAreas = RunningHost.host().getJtsUrl() + "/process/project-areas/";
		assertEquals(projectAreas + "relm-sample", projectAreaByTitle.get("RELM Sample"));
		assertEquals(projectAreas + "second", projectAreaByTitle.get("Second Project"));
	}

	@Test
	public void onlyActionEntriesCarryUsageIconAndPromotion() throws Exception {
		Answer home = RunningHost.get("admin-home", "admin", "admin");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the parsed elements carry no namespace, and
		// getElementsByTagNameNS would find no entries.
		factory.setNamespaceAware(true);
		NodeList entries = factory.newDocumentBuilder().parse(new ByteArrayInputStream(home.body.getBytes(StandardCharsets.UTF_8)))
				.getElementsByTagNameNS("http://jazz.net/xmlns/foundation/1.0/", "entry");

		Map<String, Element> entryByTitle = new HashMap<String, Element>();
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			// An entry's title is its first dcterms title element; an entry without one throws a
			// NullPointerException here.
			entryByTitle.put(entry.getElementsByTagNameNS("http://purl.org/dc/terms/", "title").item(0).getTextContent(), entry);
		}
		Element allProjects = entryByTitle.get("All Projects");
		assertNotNull(home.body, allProjects);
		assertEquals("http://jazz.net/ns/ui/usage#action", ((Element) allProjects.getElementsByTagNameNS(UI, "usage").item(0))
				.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		assertEquals(RunningHost.url("web/com.ibm.relm.common.web/icons/allProjectsDashboard.gif"), ((Element) allProjects.getElementsByTagNameNS(UI, "icon").item(0))
				.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		assertEquals("true", allProjects.getElementsByTagNameNS(UI, "promoted").item(0).getTextContent());

		Element users = entryByTitle.get("Users");
		assertNotNull(home.body, users);
		// The wildcard matches every element in the UI namespace, so the Users entry must carry no
		// usage, icon or promoted element at all.
		assertEquals(0, users.getElementsByTagNameNS(UI, "*").getLength());
	}
}
