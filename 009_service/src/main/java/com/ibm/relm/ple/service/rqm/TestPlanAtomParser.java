package com.ibm.relm.ple.service.rqm;

import com.ibm.relm.util.New;

import java.io.InputStream;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * De-serialize an Atom feed containing QM test plan entries. This
 * implementation is limited in that it will only retrieve the dcterms
 * <b>identifier</b> requiring the <em>fields</em> parameter be provided. Non QM
 * content will be <em>ignored</em>.
 *
 * This class does not make use of the Team Jazz infrastructure for generated
 * POJOs from the Team Content Service layer, it uses plain infoset parsing
 * using StAX.
 *
 */
class TestPlanAtomParser {

	/**
	 * Single use: the stream is parsed once by parseUris.
	 */
	public TestPlanAtomParser(InputStream xmlInput) {
		this.xmlInput = xmlInput;
	}

	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";

	// Be careful which NS you choose.
	private static final QName TEST_PLAN = new QName(
			"http://jazz.net/xmlns/alm/qm/v0.1/",
			"testplan");
	/**
	 * Matches identifier in the DC elements 1.1 namespace only; same-named elements in other
	 * namespaces are skipped.
	 */
	private static final QName DCTERMS_IDENTIFER = new QName(
			"http://purl.org/dc/elements/1.1/",
			"identifier");
	private static final QName ATOM_FEED = new QName(ATOM_NS, "feed");
	private static final QName ATOM_LINK = new QName(ATOM_NS, "link");

	/** A list of URIs for the test plans. See {@link #parseUris()} */
	private List<String> uris;

	/** The next page URL or <code>null</code> if there is none */
	private String nextPageUrl;

	/** The XML stream to parse */
	private final InputStream xmlInput;

	private XMLStreamReader stream;

	/**
	 * Parse the QM feed fields from the document and return the identifier of
	 * the test plan as a string. Unlike many StAX parsers, this routine does
	 * tests plans as a group wrapped up with ancillary information such as the
	 * link to the next page of resources
	 *
	 * This method may be called <em>once</em>
	 */
	public FeedResults parseUris()
			throws XMLStreamException {
		// A non-null list marks a completed or running parse; a second call fails instead of
		// reading an exhausted stream.
		if (uris != null) {
			throw new IllegalStateException(
					"This is a stateful, one-time use class. It cannot be used aagain.");
		}
		uris = New.arrayList();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Do not resolve DTDs or external entities from the remote document
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		stream = factory
				.createXMLStreamReader(xmlInput);
		processAtomFeed();
		return new FeedResults(uris, nextPageUrl);
	}

	private void processAtomFeed()
			throws XMLStreamException {
		// Test plans and links are picked up at any depth; parsing ends at the closing feed
		// element or end of input.
		while (stream.hasNext()) {
			int next = stream.next();
			// Stop grinding if we hit the end of the feed element
			if (next == XMLStreamConstants.END_ELEMENT && stream.getName()
					.equals(ATOM_FEED)) {
				return;
			}
			if (next == XMLStreamConstants.START_ELEMENT) {
				QName startName = stream.getName();
				if (startName.equals(TEST_PLAN)) {
					processTestPlan();
				} else if (startName.equals(ATOM_LINK)) {
					processLink();
				}
			}
		}
	}

	/** Extract the next link from the document */
	private void processLink() throws XMLStreamException {
		// Only rel="next" sets the next page; if several appear, the last one wins. The rest of
		// the link element is then skipped.
		String rel = stream.getAttributeValue(null, "rel");
		if (rel != null && "next".equals(rel)) {
			String href = stream.getAttributeValue(null, "href");
			nextPageUrl = href;
		}
		while (stream.hasNext()) {
			int tag = stream.next();
			if (tag == XMLStreamConstants.END_ELEMENT && stream.getName()
					.equals(ATOM_LINK)) {
				break;
			}
		}
	}

	/** Extract the current identifer from the document */
	private void processTestPlan() throws XMLStreamException {
		// Every identifier inside one testplan element is added, so a plan with two identifiers
		// contributes two entries.
		loop: while (stream.hasNext()) {
			int tag = stream.next();
			if (tag == XMLStreamConstants.END_ELEMENT) {
				QName name = stream.getName();
				if (name.equals(TEST_PLAN)) {
					break loop;
				}
			}
			if (tag == XMLStreamConstants.START_ELEMENT) {
				QName startName = stream.getName();
				if (startName.equals(DCTERMS_IDENTIFER)) {
					processIdentifier();
				}
			}
		}
	}

	/**
	 * Text may arrive as several CHARACTERS or CDATA events, so they are joined until the first
	 * end element; an empty identifier adds "".
	 */
	public void processIdentifier() throws XMLStreamException {
		StringBuilder uri = new StringBuilder();
		loop: while (stream.hasNext()) {
			int tag = stream.next();
			if (tag == XMLStreamConstants.END_ELEMENT) {
				uris.add(uri.toString());
				break loop;
			}
			if (tag == XMLStreamConstants.CHARACTERS
					|| tag == XMLStreamConstants.CDATA) {
				uri.append(stream.getText());
			}
		}
	}

}
