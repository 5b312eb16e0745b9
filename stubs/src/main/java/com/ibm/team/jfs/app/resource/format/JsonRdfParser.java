// Stand-in for the application server's RDF/JSON reader: builds a Jena model from parsed RDF/JSON (subject -> predicate -> values).
package com.ibm.team.jfs.app.resource.format;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonRdfParser {

	/** Each value is a map with "type" (uri, bnode or literal), "value" and, for literals, "lang" or "datatype". */
	public Model parse(Map<?, ?> json) {
		Model model = ModelFactory.createDefaultModel();
		Map<String, Resource> blankNodes = new HashMap<String, Resource>();
		for (Map.Entry<?, ?> subjectEntry : json.entrySet()) {
			Resource subject = resource(model, (String) subjectEntry.getKey(), blankNodes);
			for (Map.Entry<?, ?> predicateEntry : ((Map<?, ?>) subjectEntry.getValue()).entrySet()) {
				for (Object value : (List<?>) predicateEntry.getValue()) {
					model.add(subject, model.createProperty((String) predicateEntry.getKey()), node(model, (Map<?, ?>) value, blankNodes));
				}
			}
		}
		return model;
	}

	private static RDFNode node(Model model, Map<?, ?> value, Map<String, Resource> blankNodes) {
		String type = (String) value.get("type"); //$NON-NLS-1$
		String text = String.valueOf(value.get("value")); //$NON-NLS-1$
		if ("uri".equals(type)) { //$NON-NLS-1$
			return model.createResource(text);
		}
		if ("bnode".equals(type)) { //$NON-NLS-1$
			return resource(model, text, blankNodes);
		}
		if (value.get("datatype") != null) { //$NON-NLS-1$
			return model.createTypedLiteral(text, (String) value.get("datatype")); //$NON-NLS-1$
		}
		Object lang = value.get("lang"); //$NON-NLS-1$
		return lang == null ? model.createLiteral(text) : model.createLiteral(text, (String) lang);
	}

	private static Resource resource(Model model, String name, Map<String, Resource> blankNodes) {
		if (!name.startsWith("_:")) { //$NON-NLS-1$
			return model.createResource(name);
		}
		Resource blank = blankNodes.get(name);
		if (blank == null) {
			blank = model.createResource();
			blankNodes.put(name, blank);
		}
		return blank;
	}
}
