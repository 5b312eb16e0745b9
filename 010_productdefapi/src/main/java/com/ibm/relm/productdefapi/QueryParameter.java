package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Arrays;

/**
 * A query parameter is a variable value that is not known at the time at which the query is constructed.
 */
public final class QueryParameter {
	public enum ParameterClass {
		/**
		 * A simple single value.
		 */
		SIMPLE,

		/**
		 * A list of values.
		 */
		LIST,

		/**
		 * A value supplied by the system rather than by the client.
		 */
		SYSTEM
	}

	/**
	 * Reading and writing share these constants, so statements written by addToModel use the
	 * predicates the model constructor looks up.
	 */
	private static final Property VARIABLE_NAME_PREDICATE = new Qname("pd_ext", "variableName").asProperty(); //$NON-NLS-1$ //$NON-NLS-2$
	private static final Property PARAMETER_CLASS_PREDICATE = new Qname("pd_ext", "class").asProperty(); //$NON-NLS-1$ //$NON-NLS-2$
	private static final Property TYPE_PREDICATE = new Qname("pd_ext", "type").asProperty(); //$NON-NLS-1$ //$NON-NLS-2$
	private static final Property LABEL_PREDICATE = RdfConstants.DCTERMS_TITLE.asProperty();

	private String variableName;
	private ParameterClass parameterClass;
	private String type;
	private XmlLiteral label;

	/**
	 * Create a new QueryParameter with the given properties.
	 *
	 * @param variableName
	 *            the variable name for the parameter within the generic query
	 * @param parameterClass
	 *            the class of parameter, indicating how it will be used, such as simple or system
	 * @param type
	 *            the type of the value for this parameter
	 * @param label
	 *            the label for display, or null
	 */
	public QueryParameter(String variableName, ParameterClass parameterClass, String type, XmlLiteral label) {
		this.variableName = variableName;
		this.parameterClass = parameterClass;
		this.type = type;
		this.label = label;
	}

	/**
	 * Create a new QueryParameter with the given properties.
	 *
	 * @param variableName
	 *            the variable name for the parameter within the generic query
	 * @param parameterClass
	 *            the class of parameter, indicating how it will be used, such as simple or system
	 * @param type
	 *            the type of the value for this parameter
	 * @param label
	 *            the text of the label for display, or null
	 */
	public QueryParameter(String variableName, ParameterClass parameterClass, String type, String label) {
		// A null label stays null instead of being wrapped, which keeps the "no label" case
		// distinct.
		this(variableName, parameterClass, type, label == null ? null : new XmlLiteral(label, false));
	}

	/**
	 * @param model
	 *            the product definitions model
	 * @param subject
	 *            the subject of node for the query parameter
	 * @throws ProductDefinitionException
	 *             if errors are encountered when loading the parameter
	 */
	public QueryParameter(Model model, Resource subject) throws ProductDefinitionException {
		try {
			// Name, class and type are read as required. The label is read as optional, so a
			// missing title leaves label null.
			variableName = ModelUtils.getLiteralStringForSubjectAndPredicate(model, subject, VARIABLE_NAME_PREDICATE, true);
			String clazz = ModelUtils.getLiteralStringForSubjectAndPredicate(model, subject, PARAMETER_CLASS_PREDICATE, true);
			// Text that matches no enum constant makes valueOf throw IllegalArgumentException,
			// which the catch below reports as invalid RDF content.
			parameterClass = ParameterClass.valueOf(clazz);
			type = ModelUtils.getLiteralStringForSubjectAndPredicate(model, subject, TYPE_PREDICATE, true);
			Literal labelLiteral = ModelUtils.getLiteralForSubjectAndPredicate(model, subject, LABEL_PREDICATE, false);
			if (labelLiteral != null) {
				label = new XmlLiteral(labelLiteral);
			}
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(subject.toString())));
		} catch (IllegalArgumentException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
					new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, exception.getMessage())));
		}
	}

	/**
	 * Add statements for the predicates corresponding to the properties to the provided model for the given subject.
	 *
	 * @param model
	 *            the model to add the statements to
	 * @param subject
	 *            the subject for the statements
	 */
	public void addToModel(Model model, Resource subject) {
		model.add(subject, VARIABLE_NAME_PREDICATE, variableName);
		// The class is stored as the enum name so the reading constructor's valueOf can restore
		// it.
		model.add(subject, PARAMETER_CLASS_PREDICATE, parameterClass.name());
		model.add(subject, TYPE_PREDICATE, type);
		// An absent label writes no statement, matching the optional read in the model
		// constructor.
		if (label != null) {
			model.add(subject, LABEL_PREDICATE, label.getLiteral());
		}
	}

	/**
	 * @return the variable name for the parameter within the generic query
	 */
	public String getVariableName() {
		return variableName;
	}

	/**
	 * @return the class of parameter, indicating how the parameter will be used
	 */
	public ParameterClass getParameterClass() {
		return parameterClass;
	}

	/**
	 * @return the type of the value for this parameter
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the label for display, or null
	 */
	public XmlLiteral getLabel() {
		return label;
	}

	/**
	 * Determine whether two instances represent the exact same parameter, down to the label.
	 *
	 * @param parameter
	 *            the query parameter to compare
	 *
	 * @return true if the instances are exactly equal, including the label
	 */
	public boolean exactlyEquals(QueryParameter parameter) {
		// Precondition: the argument and both objects' name, class and type must be non-null. The
		// first two constructors do not check these, and only the label is allowed to be null.
		if (this.variableName.equals(parameter.variableName) && this.parameterClass.equals(parameter.parameterClass)
				&& this.type.equals(parameter.type)) {
			if (this.label == null) {
				if (parameter.label == null) {
					return true;
				}
				return false;
			}
			return this.label.equals(parameter.label);
		}
		return false;
	}

	@Override
	public boolean equals(Object otherObject) {
		// Identity rests on variableName alone. Two parameters with the same name but a different
		// class, type or label are equal here and collide as set or map keys. Use exactlyEquals
		// for a full comparison.
		if (otherObject instanceof QueryParameter) {
			return variableName.equals(((QueryParameter) otherObject).variableName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only variableName to stay consistent with equals.
		return variableName.hashCode();
	}

	@Override
	public String toString() {
		return variableName;
	}
}
