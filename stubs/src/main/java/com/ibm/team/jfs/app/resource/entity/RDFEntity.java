// Stand-in for the application server's RDF entity: RDF content (RDF/XML by default) as an HTTP entity, parsed into a Jena model on demand.
package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class RDFEntity extends AbstractRdfEntity {

	public RDFEntity(HttpEntity entity) throws IOException {
		super(entity, null, entity == null || entity.getContentType() == null ? null : entity.getContentType().getValue());
	}

	private RDFEntity(Model model, String baseUri, String contentType) {
		super(model, baseUri, contentType);
	}

	public static RDFEntity createRDFEntity(Model model, String baseUri) throws IOException {
		return new RDFEntity(model, baseUri, RdfFormats.RDF_XML);
	}

	public static RDFEntity createRDFEntity(Model model, String baseUri, String contentType) throws IOException {
		return new RDFEntity(model, baseUri, contentType);
	}

	public static RDFEntity getRDFEntity(HttpResponse response) throws IOException {
		return new RDFEntity(response.getEntity());
	}

	/** The model in the body of the request, in the syntax its Content-Type names. */
	public static Model getModel(HttpRequest request) throws IOException {
		HttpEntity entity = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
		return new RDFEntity(entity).getModel();
	}
}
