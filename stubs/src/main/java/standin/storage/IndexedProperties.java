// Stand-in for the team server's indexer as far as it adds to what a resource says: the server's own statements about
// every indexed resource (creator, created, modified, ETag, the storage area it is part of) and the statements the
// index specifications of a storage area (RDF/XML of type application/net.jazz.foundation.indexer+xml) draw from the
// area's XML resources: each anchor XPath node's object node becomes <namespace + its name> with its text.
package standin.storage;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class IndexedProperties {

	static final String INDEX_SPECIFICATION_TYPE = "application/net.jazz.foundation.indexer+xml"; //$NON-NLS-1$
	static final String ETAG = StorageService.FOUNDATION + "etag"; //$NON-NLS-1$
	private static final Node NAMESPACE = NodeFactory.createURI(StorageService.FOUNDATION + "namespace"); //$NON-NLS-1$
	private static final Node INDEX = NodeFactory.createURI(StorageService.FOUNDATION + "index"); //$NON-NLS-1$
	private static final Node ANCHOR = NodeFactory.createURI(StorageService.FOUNDATION + "anchor"); //$NON-NLS-1$
	private static final Node OBJECT = NodeFactory.createURI(StorageService.FOUNDATION + "object"); //$NON-NLS-1$

	private IndexedProperties() {
	}

	/**
	 * Adds the server's statements about the resource, each only where the resource states none with that predicate.
	 *
	 * @param creator the URI of the user who created the resource, or null
	 */
	static void addServerProperties(Graph graph, String uri, String area, String creator, long created, long modified, String etag) {
		Node resource = NodeFactory.createURI(uri);
		addUnlessStated(graph, resource, DCTerms.isPartOf.asNode(), NodeFactory.createURI(area));
		if (creator != null) {
			addUnlessStated(graph, resource, DCTerms.creator.asNode(), NodeFactory.createURI(creator));
		}
		addUnlessStated(graph, resource, DCTerms.created.asNode(), dateTime(created));
		addUnlessStated(graph, resource, DCTerms.modified.asNode(), dateTime(modified));
		addUnlessStated(graph, resource, NodeFactory.createURI(ETAG), NodeFactory.createLiteral(etag));
	}

	private static void addUnlessStated(Graph graph, Node subject, Node predicate, Node object) {
		if (!graph.find(subject, predicate, Node.ANY).hasNext()) {
			graph.add(Triple.create(subject, predicate, object));
		}
	}

	private static Node dateTime(long millis) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		calendar.setTimeInMillis(millis);
		return NodeFactory.createLiteral(new XSDDateTime(calendar).toString(), XSDDatatype.XSDdateTime);
	}

	/**
	 * The statements the specifications draw from an XML resource: its root element's name as its type, and for each
	 * node an anchor selects, each node the object XPath selects from there as namespace + node name with its text (a
	 * resource when the text is an absolute http URI). Names are matched as written (no namespace processing).
	 *
	 * @return the graph, or null when the body is no XML
	 */
	static Graph fromXml(byte[] body, String uri, List<Graph> specifications) {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			return null;
		}
		Graph graph = Factory.createGraphMem();
		Node resource = NodeFactory.createURI(uri);
		Element root = document.getDocumentElement();
		String rootName = root.getNodeName();
		int colon = rootName.indexOf(':');
		String rootNamespace = root.getAttribute(colon < 0 ? "xmlns" : "xmlns:" + rootName.substring(0, colon)); //$NON-NLS-1$ //$NON-NLS-2$
		if (!rootNamespace.isEmpty()) {
			graph.add(Triple.create(resource, RDF.type.asNode(), NodeFactory.createURI(rootNamespace + rootName.substring(colon + 1))));
		}
		XPath xpath = XPathFactory.newInstance().newXPath();
		for (Graph specification : specifications) {
			for (Triple namespace : specification.find(Node.ANY, NAMESPACE, Node.ANY).toList()) {
				for (Triple index : specification.find(namespace.getSubject(), INDEX, Node.ANY).toList()) {
					for (Triple anchor : specification.find(index.getObject(), ANCHOR, Node.ANY).toList()) {
						List<Triple> objects = specification.find(index.getObject(), OBJECT, Node.ANY).toList();
						String object = objects.isEmpty() ? "." : objects.get(0).getObject().getLiteralLexicalForm(); //$NON-NLS-1$
						addIndexed(graph, resource, namespace.getObject().getLiteralLexicalForm(), document,
								anchor.getObject().getLiteralLexicalForm(), object, xpath);
					}
				}
			}
		}
		return graph;
	}

	private static void addIndexed(Graph graph, Node resource, String namespace, Document document, String anchor, String object, XPath xpath) {
		try {
			NodeList anchors = (NodeList) xpath.evaluate(anchor, document, XPathConstants.NODESET);
			for (int i = 0; i < anchors.getLength(); i++) {
				NodeList objects = (NodeList) xpath.evaluate(object, anchors.item(i), XPathConstants.NODESET);
				for (int j = 0; j < objects.getLength(); j++) {
					org.w3c.dom.Node node = objects.item(j);
					String name = node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
					String text = node.getTextContent().trim();
					Node value = text.matches("https?://\\S+") ? NodeFactory.createURI(text) : NodeFactory.createLiteral(text); //$NON-NLS-1$
					graph.add(Triple.create(resource, NodeFactory.createURI(namespace + name), value));
				}
			}
		} catch (XPathExpressionException e) {
			// an anchor or object that is no XPath selects nothing
		}
	}
}
