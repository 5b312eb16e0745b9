package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.StatusLine;

/**
 * OntologyResource is the class for product-definition ontology resources.
 *
 */
class OntologyResource extends AbstractPdRdfResource implements Auditable, IPublicModel {

	/** Name of the built-in ontology resource. */
    private static final String BUILT_IN_RESOURCE_NAME = "Ontology";

    /**
     * Creates an ontology-resource object with no content.
     */
	OntologyResource() {
		// The model is given its own rdf:type owl:Ontology statement so that even an empty
		// ontology declares itself as one.
		super(RdfConstants.OWL_RDF_TYPE_ONTOLOGY, Uri.EMPTY, ModelFactory.createDefaultModel());
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.OWL_RDF_TYPE_ONTOLOGY);
	}

	/**
	 * Returns the set of property predicates defined in the ontology.
	 * @return the set of property predicates
	 */
	Set<Uri> getPropertyPredicates() {
		Model model = getModel();
		Set<Uri> predicates = new HashSet<Uri>();
		// Only subjects typed rdf:Property are returned. Predicates stated with another type are
		// skipped, and an empty model gives an empty set.
		StmtIterator iterator = model.listStatements(null, RdfConstants.RDF_TYPE.asProperty(),
				RdfConstants.RDF_PROPERTY.asResource());
        while (iterator.hasNext()) {
        	predicates.add(new Uri(((Statement) iterator.next()).getSubject().getURI()));
        }
        return predicates;
	}

	/**
	 * Returns the OntologyProperty object for the specified property predicate.
	 * @param predicate  predicate URI
	 * @return the OntologyProperty object for the specified property concept
	 * or null if the specified URI is not defined in the ontology
	 */
	OntologyProperty getProperty(Uri predicate) throws ProductDefinitionException {

		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}

		// Check that the URI is defined in the ontology.
		Uri propertyType = getObjectUri(
				predicate.asResource(), RdfConstants.RDF_TYPE.asProperty(), false);
		// A predicate with no rdf:type statement counts as undefined and yields null, not an
		// exception.
		if (propertyType == null) {
			return null;
		}

		// Get the other values from the ontology.
		String label = getObjectLiteralString(predicate, RdfConstants.RDFS_LABEL, true);
		Uri definedByOntology = getObjectUri(predicate.asResource(),
				RdfConstants.RDFS_IS_DEFINED_BY.asProperty(), false);
		return new OntologyProperty(predicate, label, definedByOntology);
	}

	/**
	 * Returns a map from each property predicate URI to an OntologyProperty
	 * object for all property predicates in the ontology.
	 * @return a map from each property predicate URI to an OntologyProperty object
	 * for all property predicates in the ontology
	 */
	Map<Uri, OntologyProperty> getProperties() throws ProductDefinitionException {
		Map<Uri, OntologyProperty> properties = new HashMap<Uri, OntologyProperty>();
		for (Uri predicate : getPropertyPredicates()) {
			OntologyProperty property = getProperty(predicate);
			properties.put(predicate, property);
		}
		return properties;
	}

	/**
	 * Adds the specified OntologyProperty object to the ontology.  If the ontology
	 * already has property with the same predicate URI, the previous occurrence
	 * is removed.
	 * @param property  OntologyProperty object for a new ontology property
	 */
	void addProperty(OntologyProperty property) {

		if (property == null) {
			throw new NullPointerException("null property");
		}

		// Removing first makes this a replace. Without it, a second label and isDefinedBy
		// statement would sit beside the old ones.
		removeProperty(property);

		Uri propertyPredicate = property.getPredicate();
		addStatementForObjectUri(propertyPredicate, RdfConstants.RDF_TYPE, RdfConstants.RDF_PROPERTY);
		addStatementForObjectLiteral(propertyPredicate, RdfConstants.RDFS_LABEL, property.getLabel());

		Uri definedByOntology = property.getDefinedByOntology();
		// A property with no defining ontology is attributed to this ontology's own frontside URI.
		if (definedByOntology == null) {
			definedByOntology = getFrontsideUri();
		}
		addStatementForObjectUri(propertyPredicate,
				RdfConstants.RDFS_IS_DEFINED_BY, definedByOntology);
	}

	/**
	 * Removes the OntologyProperty object from the ontology.
	 * @param property  OntologyProperty object to be removed
	 */
	void removeProperty(OntologyProperty property) {
		if (property == null) {
			throw new NullPointerException("null property");
		}
		removeProperty(property.getPredicate());
	}

	/**
	 * Removes the property with the specified predicate URI from the ontology.
	 * @param propertyPredicate  URI of the property to be removed
	 */
	void removeProperty(Uri propertyPredicate) {
		Model model = getModel();
		// Removes every statement whose subject is the predicate, not just type, label and
		// isDefinedBy. Statements that use it as an object remain.
		model.removeAll(propertyPredicate.asResource(), null, null);
	}

	@Override
	public TrsChangeBuilder getTrsChangeBuilder() {
		return new BasicTrsChangeBuilder(BUILT_IN_RESOURCE_NAME);
	}

	@Override
	public boolean isModelComparisonEnabled() {
		return false;
	}

	@Override
	public Model getPublicModel() throws ProductDefinitionException {
		return getComparisonModel();
	}

	@Override
	public boolean isAuditEnabled() {
		return false;
	}

	@Override
	public void addToAuditForCreate(TrsChangeResource trsChange) {
	}

	@Override
	public void addToAuditForModify(TrsChangeResource trsChanget) {
	}

	@Override
	public void addToAuditForDelete(TrsChangeResource trsChanget) {
	}

	/**
	 * Returns the resource URI of the built-in ontology resource.
	 * @return the resource URI of the built-in ontology resource
	 */
	static Uri getBuiltInOntologyResourceUri() throws ProductDefinitionException {
		return ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri(BUILT_IN_RESOURCE_NAME);
	}

	/**
	 * Returns the built-in ontology from storage.  Creates the ontology if it
	 * does not already exist.
	 * @return the built-in ontology
	 */
	static OntologyResource getBuiltInOntologyResource() throws ProductDefinitionException {
		// Read first. Only a 404 falls through to creation; every other failure, or one without a
		// status line, is rethrown.
		try {
			Uri uri = getBuiltInOntologyResourceUri();
			return ResourceUtils.getResource(uri, OntologyResource.class);
		}
		catch (ProductDefinitionException exception) {
			StatusLine statusLine = exception.getStatusLineForFirstInternalError();
			if ((statusLine != null) && (statusLine.getStatusCode() == 404)) {}
			else {
				throw exception;
			}
		}
		ResourceTransaction transaction = new ResourceTransaction("create ontology");
		OntologyResource ontology = new OntologyResource();
		ontology.setCreated();
		ontology.setResourceNameForCreate(BUILT_IN_RESOURCE_NAME);
		// Audit is disabled before the create request, so no audit entries are produced for the
		// built-in ontology.
		ontology.disableAudit();
		try {
			AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
			ProductDefinitionUtils.executeResourceRequest(
					new CreateResourceRequest(ontology, transaction, auditListener));
			// Audit resources are written into the same transaction before the commit.
			auditListener.writeAuditResources(transaction);
			transaction.commit();
			new PdError(ErrorDefinition.BUILT_IN_RESOURCE_CREATED, BUILT_IN_RESOURCE_NAME).log();
			return ontology;
		}
		catch (ResourceTransaction.CommitFailedException commitFailedException) {
			// If rollbackAndAbort returns, control falls through to the final re-read below.
			transaction.rollbackAndAbort(commitFailedException, 0);
		}
		catch (ProductDefinitionException requestException) {
			transaction.rollbackAndAbort(requestException);
			StatusLine statusLine = requestException.getStatusLineForFirstInternalError();
			// A 409 means another caller created the ontology first, so that stored copy is read
			// instead.
			if ((statusLine != null) && (statusLine.getStatusCode() == 409)) {}  // resource already exists
			else {
				throw requestException;
			}
		}
		// Reached only after a failed commit or a 409; returns whatever is in storage now.
		Uri uri = getBuiltInOntologyResourceUri();
		return ResourceUtils.getResource(uri, OntologyResource.class);
	}

	/**
	 * Updates the built-in ontology by adding OntologyProperty objects for the
	 * specified auto-generated property predicates.
	 * @param predicates  predicate URIs of auto-generated properties that might
	 * not yet be in the ontology
	 */
	static void addSystemGeneratedProperties(Set<Uri> predicates)
			throws ProductDefinitionException {

		// Get the auto-generated predicates.
		List<OntologyProperty> properties = new ArrayList<OntologyProperty>();
		PropertyUtils propertyUtils = new PropertyUtils(false);
		for (Uri predicate : predicates) {
			if (PropertyUtils.isAutoGeneratedPredicate(predicate)) {
				properties.add(new OntologyProperty(
						predicate, propertyUtils.getPropertyNameFromPredicate(predicate)));
			}
		}
		if (properties.isEmpty()) {
			return;
		}

		// Update the ontology, with retry logic.
		int maxAttempts = ProductDefinitionProperties.getIfMatchMaximumAttempts();
		int attempt = 0;
		// Optimistic update: each attempt re-reads the ontology, so additions are applied to the
		// latest stored copy. With maxAttempts of zero or less, the loop never runs and the
		// contention error is thrown.
		while (attempt < maxAttempts) {
			OntologyResource ontology = getBuiltInOntologyResource();
			Set<Uri> existingPropertyPredicates = ontology.getPropertyPredicates();
			boolean ontologyModified = false;
			for (OntologyProperty property : properties) {
				if (!existingPropertyPredicates.contains(property.getPredicate())) {
					ontology.addProperty(property);
					ontologyModified = true;
				}
			}
			// When every predicate is already present, nothing is written.
			if (!ontologyModified) {
				return;
			}
			try {
				ontology.disableAudit();
				AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
				ProductDefinitionUtils.executeResourceRequest(
						new UpdateResourceRequest(ontology, null, auditListener));
				auditListener.writeAuditResources(null);
				return;  // update successful
			}
			catch (ProductDefinitionException exception) {
				StatusLine statusLine = exception.getStatusLineForFirstInternalError();
				if ((statusLine != null) && (statusLine.getStatusCode() == 412)) {
					// Only 412 is retried. For example, with maxAttempts 3, three 412s in a row
					// end in the contention error below.
					++attempt;  // precondition failed
				}
				else {
					throw exception;  // some other error
				}
			}
		}

		// Failed after reaching the maximum number of attempts.
		List<PdError> errorList = Arrays.asList(
				new PdError(ErrorDefinition.RESOURCE_CONTENTION),
				new PdError(ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE,
						Arrays.<Serializable>asList(getBuiltInOntologyResourceUri(), Integer.valueOf(maxAttempts))));
		throw new ProductDefinitionInternalException(errorList);
	}

	/**
	 * Updates the built-in ontology by adding OntologyProperty objects for the
	 * auto-generated property predicates that are found in the specified resource.
	 * @param resource  versioned resource whose user properties are checked
	 */
	static void addSystemGeneratedProperties(AbstractVersionedResource resource)
			throws ProductDefinitionException {
		// Only the keys of the user properties are checked; their values are ignored.
		Set<Uri> predicates = resource.getUserProperties().keySet();
		addSystemGeneratedProperties(predicates);
	}

}
