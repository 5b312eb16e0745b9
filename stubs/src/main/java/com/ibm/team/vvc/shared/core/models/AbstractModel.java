// Stand-in for the versioning service's model base: a resource with URI, ETag and modification date that reads/writes its state as RDF.
package com.ibm.team.vvc.shared.core.models;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.vvc.shared.common.rdf.RdfSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/**
 * Subclasses name their rdf:type in the vvc namespace and copy their fields to and from the statements of
 * their subject.
 */
public abstract class AbstractModel {

	public static final String VVC_NAMESPACE = "http://jazz.net/ns/vvc#"; //$NON-NLS-1$
	public static final String DCTERMS_NAMESPACE = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	protected static final Property DCTERMS_TITLE = ResourceFactory.createProperty(DCTERMS_NAMESPACE, "title"); //$NON-NLS-1$
	protected static final Property DCTERMS_DESCRIPTION = ResourceFactory.createProperty(DCTERMS_NAMESPACE, "description"); //$NON-NLS-1$

	private String uri;
	private String eTag;
	private Date lastModified;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getETag() {
		return eTag;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/** The local name of this model's rdf:type in the vvc namespace. */
	public abstract String getRdfTypeName();

	/** Adds this model's state as statements about the subject. */
	public abstract void writeTo(Resource subject);

	/** Replaces this model's state by the statements about the subject. */
	public abstract void readFrom(Resource subject);

	/** This model as RDF/XML. */
	public HttpEntity serializeToEntity() {
		Model model = RdfSerializer.serialize(this);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RDFWriter writer = model.getWriter("RDF/XML"); //$NON-NLS-1$
		writer.setProperty("allowBadURIs", Boolean.TRUE); //$NON-NLS-1$
		writer.write(model, out, uri);
		return new ByteArrayEntity(out.toByteArray(), ContentType.create("application/rdf+xml")); //$NON-NLS-1$
	}

	/** Loads this model from an RDF/XML entity. */
	public void deserializeFromEntity(HttpEntity entity) {
		try {
			RdfSerializer.load(this, entity.getContent());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected static Property vvc(String localName) {
		return ResourceFactory.createProperty(VVC_NAMESPACE, localName);
	}

	protected static void addLiteral(Resource subject, Property property, String value) {
		if (value != null) {
			subject.addProperty(property, value);
		}
	}

	protected static void addResource(Resource subject, Property property, String uri) {
		if (uri != null) {
			subject.addProperty(property, subject.getModel().createResource(uri));
		}
	}

	protected static String getString(Resource subject, Property property) {
		Statement statement = subject.getProperty(property);
		if (statement == null) {
			return null;
		}
		RDFNode object = statement.getObject();
		return object.isURIResource() ? object.asResource().getURI() : object.isLiteral() ? ((Literal) object).getLexicalForm() : null;
	}
}
