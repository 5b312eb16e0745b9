package com.ibm.relm.explorer.service.internal;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * Internal pairing of a query resource URI with its RDF model.
 */
class QueryModel {

	String	uri;
	Model		model;

	/**
	 * Neither argument is checked for null, and both fields stay package-mutable.
	 */
	QueryModel(String uri, Model model) {
		this.uri = uri;
		this.model = model;
	}
}
