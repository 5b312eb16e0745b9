// Stand-in for the versioning service's point: a value (enumeration value URI or integer) for each dimension of a configuration space.
package com.ibm.team.vvc.shared.core.models;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.math.BigInteger;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In RDF each dimension is a predicate of the point: the dimension URI relates the point to an enumeration value
 * resource or to an xsd:integer.
 */
public class Point extends AbstractModel {

	private static final String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	private String configurationSpace;
	private final Map<String, Object> dimensionsAndValues = new LinkedHashMap<String, Object>();

	public String getConfigurationSpace() {
		return configurationSpace;
	}

	public void setConfigurationSpace(String configurationSpace) {
		this.configurationSpace = configurationSpace;
	}

	/** Dimension URI to value: a java.net.URI for an enumeration value, a BigInteger for an integer. */
	public Map<String, Object> getDimensionsAndValues() {
		return dimensionsAndValues;
	}

	/** Replaces the values by the given enumeration value URIs. */
	public void setDimensionsAndValues(HashMap<String, String> values) {
		dimensionsAndValues.clear();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			addDimensionValue(entry.getKey(), entry.getValue());
		}
	}

	public void add(Dimension dimension, EnumerationValue value) {
		addDimensionValue(dimension.getUri(), value.getUri());
	}

	public void addDimensionValue(String dimension, String enumerationValue) {
		dimensionsAndValues.put(dimension, URI.create(enumerationValue));
	}

	public void addDimensionValue(String dimension, Integer value) {
		dimensionsAndValues.put(dimension, BigInteger.valueOf(value.longValue()));
	}

	public void addDimensionValue(String dimension, Long value) {
		dimensionsAndValues.put(dimension, BigInteger.valueOf(value.longValue()));
	}

	public void addDimensionValue(String dimension, BigInteger value) {
		dimensionsAndValues.put(dimension, value);
	}

	public void remove(String dimension) {
		dimensionsAndValues.remove(dimension);
	}

	@Override
	public String getRdfTypeName() {
		return "Point"; //$NON-NLS-1$
	}

	@Override
	public void writeTo(Resource subject) {
		addResource(subject, vvc("configurationSpace"), configurationSpace); //$NON-NLS-1$
		for (Map.Entry<String, Object> entry : dimensionsAndValues.entrySet()) {
			Object value = entry.getValue();
			RDFNode node = value instanceof BigInteger ? subject.getModel().createTypedLiteral(value)
					: subject.getModel().createResource(value.toString());
			subject.addProperty(subject.getModel().createProperty(entry.getKey()), node);
		}
	}

	@Override
	public void readFrom(Resource subject) {
		configurationSpace = getString(subject, vvc("configurationSpace")); //$NON-NLS-1$
		dimensionsAndValues.clear();
		for (StmtIterator iterator = subject.listProperties(); iterator.hasNext();) {
			Statement statement = iterator.next();
			String predicate = statement.getPredicate().getURI();
			if (predicate.startsWith(RDF_NAMESPACE) || predicate.startsWith(DCTERMS_NAMESPACE)
					|| predicate.equals(VVC_NAMESPACE + "configurationSpace")) { //$NON-NLS-1$
				continue;
			}
			RDFNode object = statement.getObject();
			if (object.isURIResource()) {
				dimensionsAndValues.put(predicate, URI.create(object.asResource().getURI()));
			} else if (object.isLiteral()) {
				dimensionsAndValues.put(predicate, new BigInteger(((Literal) object).getLexicalForm()));
			}
		}
	}
}
