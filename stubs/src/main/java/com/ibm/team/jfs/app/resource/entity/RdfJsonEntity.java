// Stand-in for the application server's RDF entity with JSON support: reads RDF from a message in its own syntax and writes it in the requested one.
package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.app.http.util.MediaRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * The content type given to a constructor is the syntax this entity is written in. A message's body is read in
 * the syntax of its own Content-Type header, or in the given type when it has none.
 */
public class RdfJsonEntity extends AbstractRdfEntity {

	public static final List<MediaRange> SUPPORTED_MEDIA_RANGES;

	static {
		List<MediaRange> ranges = new ArrayList<MediaRange>();
		ranges.add(new MediaRange("application/rdf+xml", null, Float.valueOf(1.0f), null)); //$NON-NLS-1$
		ranges.add(new MediaRange("application/xml", null, Float.valueOf(0.8f), null)); //$NON-NLS-1$
		ranges.add(new MediaRange("text/turtle", null, Float.valueOf(0.8f), null)); //$NON-NLS-1$
		ranges.add(new MediaRange("application/x-turtle", null, Float.valueOf(0.8f), null)); //$NON-NLS-1$
		ranges.add(new MediaRange("application/n-triples", null, Float.valueOf(0.7f), null)); //$NON-NLS-1$
		ranges.add(new MediaRange("application/rdf+json", null, Float.valueOf(0.7f), null)); //$NON-NLS-1$
		ranges.add(new MediaRange("application/json", null, Float.valueOf(0.7f), null)); //$NON-NLS-1$
		SUPPORTED_MEDIA_RANGES = Collections.unmodifiableList(ranges);
	}

	/** Writes the model in the content type; the namespace prefixes, when given, are added to the model. */
	public RdfJsonEntity(Model model, String baseUri, String contentType, Map<String, String> namespacePrefixes) throws IOException {
		super(model, baseUri, contentType);
		if (namespacePrefixes != null) {
			model.setNsPrefixes(namespacePrefixes);
		}
	}

	public RdfJsonEntity(RDFEntity entity, String contentType) throws IOException {
		super(entity.getModel(), null, contentType);
	}

	public RdfJsonEntity(HttpEntity entity, String contentType) throws IOException {
		super(entity, null, contentType);
	}

	public RdfJsonEntity(HttpEntity entity, String baseUri, String contentType) throws IOException {
		super(entity, baseUri, contentType);
	}

	public RdfJsonEntity(HttpRequest request, String contentType) throws IOException {
		this(request, null, contentType);
	}

	public RdfJsonEntity(HttpRequest request, String baseUri, String contentType) throws IOException {
		super(request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null, baseUri,
				contentType);
	}

	public RdfJsonEntity(HttpResponse response, String contentType) throws IOException {
		super(response.getEntity(), null, contentType);
	}
}
