// Stand-in for the application server's query results factory: parses a page of SPARQL results (W3C XML or JSON) with its links.
package com.ibm.team.jfs.app.query.results;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A page is either SPARQL results XML, whose head may hold {@code <link rel="next" href="..."/>}, or SPARQL
 * results JSON, whose {@code head.link} may hold {@code {"rel": "next", "href": "..."}} objects. Both query
 * types use the same format.
 */
public class QueryResultsFactory {

	private static final String XML_LANG_NAMESPACE = "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$

	public static IQueryResults getQueryResults(IQueryResults.QueryType queryType, InputStream content) throws IOException {
		return getQueryResults(queryType, new InputStreamReader(content, StandardCharsets.UTF_8));
	}

	public static IQueryResults getQueryResults(IQueryResults.QueryType queryType, Reader content) throws IOException {
		if (queryType == null) {
			throw new IllegalArgumentException("null queryType"); //$NON-NLS-1$
		}
		BufferedReader reader = new BufferedReader(content);
		reader.mark(1);
		int first = reader.read();
		while (first != -1 && Character.isWhitespace(first)) {
			reader.mark(1);
			first = reader.read();
		}
		reader.reset();
		Page page = new Page();
		if (first == '{') {
			parseJson(reader, page);
		} else if (first != -1) {
			parseXml(reader, page);
		}
		return page;
	}

	private static void parseJson(Reader reader, Page page) throws IOException {
		JsonNode root = new ObjectMapper().readTree(reader);
		for (JsonNode link : root.path("head").path("link")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (link.has("rel") && link.has("href")) { //$NON-NLS-1$ //$NON-NLS-2$
				page.links.put(link.get("rel").asText().toLowerCase(Locale.ENGLISH), link.get("href").asText()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		for (JsonNode row : root.path("results").path("bindings")) { //$NON-NLS-1$ //$NON-NLS-2$
			QueryResult result = new QueryResult();
			Iterator<Map.Entry<String, JsonNode>> fields = row.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				JsonNode term = field.getValue();
				String type = term.path("type").asText(); //$NON-NLS-1$
				QueryResult.BindingType bindingType = "uri".equals(type) ? QueryResult.BindingType.URI //$NON-NLS-1$
						: "bnode".equals(type) ? QueryResult.BindingType.BNODE : QueryResult.BindingType.LITERAL; //$NON-NLS-1$
				result.addBinding(new QueryResult.Binding(field.getKey(), bindingType, term.path("value").asText(), //$NON-NLS-1$
						term.has("datatype") ? term.get("datatype").asText() : null, //$NON-NLS-1$ //$NON-NLS-2$
						term.has("xml:lang") ? term.get("xml:lang").asText() : null)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			page.results.add(result);
		}
	}

	private static void parseXml(Reader reader, Page page) throws IOException {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			XMLStreamReader xml = factory.createXMLStreamReader(reader);
			QueryResult result = null;
			QueryResult.Binding binding = null;
			while (xml.hasNext()) {
				if (xml.next() != XMLStreamConstants.START_ELEMENT) {
					continue;
				}
				String element = xml.getLocalName();
				if ("link".equals(element)) { //$NON-NLS-1$
					String rel = xml.getAttributeValue(null, "rel"); //$NON-NLS-1$
					String href = xml.getAttributeValue(null, "href"); //$NON-NLS-1$
					if (rel != null && href != null) {
						page.links.put(rel.toLowerCase(Locale.ENGLISH), href);
					}
				} else if ("result".equals(element)) { //$NON-NLS-1$
					result = new QueryResult();
					page.results.add(result);
				} else if ("binding".equals(element) && result != null) { //$NON-NLS-1$
					binding = new QueryResult.Binding(xml.getAttributeValue(null, "name")); //$NON-NLS-1$
				} else if (binding != null && ("uri".equals(element) || "literal".equals(element) || "bnode".equals(element))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					binding.setType("uri".equals(element) ? QueryResult.BindingType.URI //$NON-NLS-1$
							: "bnode".equals(element) ? QueryResult.BindingType.BNODE : QueryResult.BindingType.LITERAL); //$NON-NLS-1$
					binding.setDataType(xml.getAttributeValue(null, "datatype")); //$NON-NLS-1$
					binding.setLang(xml.getAttributeValue(XML_LANG_NAMESPACE, "lang")); //$NON-NLS-1$
					binding.setValue(xml.getElementText());
					result.addBinding(binding);
					binding = null;
				}
			}
			xml.close();
		} catch (XMLStreamException e) {
			throw new IOException("Malformed SPARQL results XML", e); //$NON-NLS-1$
		}
	}

	private static class Page implements IQueryResults {
		private List<QueryResult> results = new ArrayList<QueryResult>();
		private final Map<String, String> links = new LinkedHashMap<String, String>();

		@Override
		public Iterator<QueryResult> iterator() {
			return results.iterator();
		}

		@Override
		public int getTotalResults() {
			return results.size();
		}

		@Override
		public String getLink(LinkType linkType) {
			return links.get(linkType.name().toLowerCase(Locale.ENGLISH));
		}

		@Override
		public void terminate() {
			results = new ArrayList<QueryResult>();
		}
	}
}
