/*
 * Holds an ontology property as a predicate URI, a label and an optional defining ontology, with
 * equality and hashing based on the predicate alone, so instances differing only in label or
 * ontology collapse together in sets and maps.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;

class OntologyProperty {

	private Uri predicate;
	private String label;
	private Uri definedByOntology;

	/**
	 * Predicate and label must be non-null; definedByOntology may be null, as the two-argument
	 * constructor passes.
	 */
	OntologyProperty(Uri predicate, String label, Uri definedByOntology) {
		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}
		if (label == null) {
			throw new NullPointerException("null label");
		}
		this.predicate = predicate;
		this.label = label;
		this.definedByOntology = definedByOntology;
	}

	OntologyProperty(Uri predicate, String label) {
		this(predicate, label, null);
	}

	Uri getPredicate() {
		return predicate;
	}

	String getLabel() {
		return label;
	}

	Uri getDefinedByOntology() {
		return definedByOntology;
	}

	@Override
	public boolean equals(Object otherObject) {
		if (otherObject instanceof OntologyProperty) {
			OntologyProperty otherProperty = (OntologyProperty) otherObject;
			// Compares only predicates, consistent with hashCode.
			return this.predicate.equals(otherProperty.predicate);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.predicate.hashCode();
	}

	@Override
	public String toString() {
		return new StringBuilder("OntologyProperty(").append(this.predicate).append(", \"").append(this.label)
				.append("\")").toString();
	}
}
