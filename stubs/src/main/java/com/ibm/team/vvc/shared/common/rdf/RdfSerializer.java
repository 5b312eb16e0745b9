// Stand-in for the versioning service's RDF serializer: turns a model object into a Jena model and loads it back.
package com.ibm.team.vvc.shared.common.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.vvc.shared.core.models.AbstractModel;

import java.io.InputStream;

public class RdfSerializer {

	/** The object's state about its URI, or about the empty (request-relative) URI while it has none. */
	public static Model serialize(AbstractModel object) {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("vvc", AbstractModel.VVC_NAMESPACE); //$NON-NLS-1$
		model.setNsPrefix("dcterms", AbstractModel.DCTERMS_NAMESPACE); //$NON-NLS-1$
		Resource subject = model.createResource(object.getUri() == null ? "" : object.getUri()); //$NON-NLS-1$
		subject.addProperty(RDF.type, model.createResource(AbstractModel.VVC_NAMESPACE + object.getRdfTypeName()));
		object.writeTo(subject);
		return model;
	}

	/** Callers that hold the model object as an Object; it must be an AbstractModel. */
	public static Model serialize(Object object) {
		return serialize((AbstractModel) object);
	}

	/**
	 * Loads the statements about the object's URI; when the model has none, those about the subject typed with
	 * the object's rdf:type.
	 */
	public static void load(AbstractModel object, Model model) {
		Resource subject = null;
		if (object.getUri() != null && model.contains(model.createResource(object.getUri()), null)) {
			subject = model.createResource(object.getUri());
		} else {
			ResIterator typed = model.listSubjectsWithProperty(RDF.type,
					model.createResource(AbstractModel.VVC_NAMESPACE + object.getRdfTypeName()));
			if (typed.hasNext()) {
				subject = typed.next();
			}
			typed.close();
		}
		if (subject == null) {
			throw new IllegalArgumentException("The RDF holds no " + object.getRdfTypeName()); //$NON-NLS-1$
		}
		object.readFrom(subject);
	}

	/** Loads RDF/XML content, resolving relative URIs against the object's URI. */
	public static void load(AbstractModel object, InputStream content) {
		Model model = ModelFactory.createDefaultModel();
		model.read(content, object.getUri() == null ? "" : object.getUri(), "RDF/XML"); //$NON-NLS-1$ //$NON-NLS-2$
		load(object, model);
	}
}
