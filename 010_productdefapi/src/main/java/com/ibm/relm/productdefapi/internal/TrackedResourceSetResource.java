package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Resource that internally represents a tracked resource set. The tracked_resource_set resource is a well known built-in, so the content of the model is constructed
 * at time of creation.
 */
public class TrackedResourceSetResource extends AbstractPdRdfResource implements IPublicModel {

	/** Name assigned to the built in tracked resource set resource */
	static final String BUILT_IN_TRACKED_RESOURCE_SET_RESOURCE_NAME = "tracked_resource_set";

	/** Predicate used for the oldest change log property */
	static final Uri PD_EXT_OLDEST_CHANGE_LOG = new Qname("pd_ext", "oldestChangeLog");

	/**
	 * Constructor used when creating a TRS
	 * 
	 * @throws ProductDefinitionException
	 */
	TrackedResourceSetResource() throws ProductDefinitionException {
		// The model starts empty and is filled by the steps below, because this built-in resource
		// has no stored content to read when it is created.
		super(RdfConstants.TRS_RDF_TYPE_TRACKED_RESOURCE_SET, Uri.EMPTY, ModelFactory.createDefaultModel());
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.TRS_RDF_TYPE_TRACKED_RESOURCE_SET);
		// This fixed name is what getBuiltInTrackedResourceSetUri resolves, so every lookup
		// reaches this same resource.
		setResourceNameForCreate(BUILT_IN_TRACKED_RESOURCE_SET_RESOURCE_NAME);

		// Initialize other non-collection properties to "empty"
		setMostRecentChangeLog(RdfConstants.RDF_NIL);
		// Starting at zero means getLastTrsOrder returns 0, not null, for a new tracked resource
		// set.
		setLastTrsOrder(BigInteger.ZERO);
	}

	/**
	 * Gets the URI of most recent TRS Change Log Resource. Null indicates the value has not been set; rdf:nil indicates the value is empty.
	 * 
	 * @return URI or null
	 * @throws ProductDefinitionException
	 */
	Uri getMostRecentChangeLog() throws ProductDefinitionException {
		return getObjectUri(RdfConstants.TRS_CHANGELOG, false);
	}

	/**
	 * Sets URI of most recent TRS Change Log Resource
	 * 
	 * @param changeLogUri may be null to indicate no most recent TRS Change Log
	 */
	void setMostRecentChangeLog(Uri changeLogUri) {
		// Removing first keeps at most one value. Passing null leaves the property absent, which
		// getMostRecentChangeLog reports as null (unset), unlike rdf:nil (empty).
		removeStatements(RdfConstants.TRS_CHANGELOG);
		if (changeLogUri != null) {
			addStatementForObjectUri(RdfConstants.TRS_CHANGELOG, changeLogUri);
		}
	}

	/**
	 * Gets last sequential order number assigned to a tracked resource set resource
	 * 
	 * @return last order number or null if property was never set
	 * @throws ProductDefinitionException
	 */
	BigInteger getLastTrsOrder() throws ProductDefinitionException {
		Literal literal = getObjectLiteral(RdfConstants.PD_EXT_LAST_TRS_ORDER, false);
		// An absent literal means the order was never set.
		if (literal == null) {
			return null;
		}
		try {
			return ModelUtils.getBigIntegerFromLiteral(literal);
		} catch (ModelUtils.IncorrectDataTypeException exception) {
			// A stored value that is not an integer is reported as invalid RDF content against the
			// last-order predicate instead of being returned.
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] { new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(getFrontsideUriForErrorReporting(), Uri.EMPTY.asResource(), RdfConstants.PD_EXT_LAST_TRS_ORDER.asProperty()) }));
		}
	}

	/**
	 * Sets last trs order of tracked resource set resource
	 * 
	 * @param order most recent order
	 */
	void setLastTrsOrder(BigInteger order) {
		// Removing first keeps a single order value on the resource.
		removeStatements(RdfConstants.PD_EXT_LAST_TRS_ORDER);
		addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_LAST_TRS_ORDER, order);
	}

	/**
	 * Gets URI of the most recent Base Resource
	 * 
	 * @return URI of the most recent Base Resource or null if the base is not a URI resource
	 * @throws ProductDefinitionException
	 */
	public Uri getLastBase() throws ProductDefinitionException {
		/*
		 * See getPublicModel for use of blank node. If value is a blank node, return null instead of the blank node.
		 */
		RDFNode baseNode = getObjectForSubjectAndPredicate(Uri.EMPTY.asResource(), RdfConstants.TRS_BASE.asProperty(), true);
		// The base starts as a blank node from createBuiltInTrackedResourceSet, so this returns
		// null until setLastBase stores a URI.
		if (baseNode.isURIResource()) {
			return new Uri(baseNode.asResource().getURI());
		}
		else {
			return null;
		}
	}

	/**
	 * Sets URI of most recently created base
	 * 
	 * @param baseUri URI of most recently created base
	 */
	void setLastBase(Uri baseUri) {
		// We recursively remove all attached structures in case this is a replace operation.
		ModelUtils.recursiveRemoveStatements(getModel(), Uri.EMPTY.asResource(), RdfConstants.TRS_BASE.asProperty());
		// The recursive removal above also drops the blank node's cutoff event statement, so only
		// this URI link remains under the base property.
		addStatementForObjectUri(RdfConstants.TRS_BASE, baseUri);
	}

	/**
	 * Gets URI of oldest changelog
	 * 
	 * @return URI of oldest changelog but may be null to indicate it is not set.
	 * @throws ProductDefinitionException
	 */
	Uri getOldestChangeLogUri() throws ProductDefinitionException {
		return getObjectUri(PD_EXT_OLDEST_CHANGE_LOG, false);
	}

	/**
	 * Sets the URI of oldest changelog. Pass null to indicate it is not set.
	 * 
	 * @param oldest oldest changelog or null
	 */
	void setOldestChangeLogUri(Uri oldest) {
		removeStatements(PD_EXT_OLDEST_CHANGE_LOG);
		if (oldest != null) {
			addStatementForObjectUri(PD_EXT_OLDEST_CHANGE_LOG, oldest);
		}
	}

	/**
	 * Creates a tracked resource set resource and writes the resource to Storage.
	 * 
	 * @return newly created instance
	 * @throws ProductDefinitionException
	 */
	public static TrackedResourceSetResource createBuiltInTrackedResourceSet() throws ProductDefinitionException {
		TrackedResourceSetResource trsResource = new TrackedResourceSetResource();
		// The title matches the fixed resource name.
		trsResource.setTitleString(BUILT_IN_TRACKED_RESOURCE_SET_RESOURCE_NAME);
		// Create a blank node for the base property and attach the cutoff event property
		Resource baseBlankNode = trsResource.createBlankNode();
		trsResource.addStatement(Uri.EMPTY, RdfConstants.TRS_BASE.asProperty(), baseBlankNode);
		// rdf:nil marks the cutoff event of the placeholder base as empty.
		trsResource.addStatement(baseBlankNode, RdfConstants.TRS_CUTOFF_EVENT.asProperty(), RdfConstants.RDF_NIL.asResource());
		// Set the changes property to point to rdf:nil
		trsResource.addStatementForObjectUri(RdfConstants.TRS_CHANGES, RdfConstants.RDF_NIL);
		// Persist the TRS
		CreateResourceRequest createRequest = new CreateResourceRequest(trsResource);
		// If persisting fails, the exception propagates and no instance is returned.
		ProductDefinitionUtils.executeResourceRequest(createRequest);
		return trsResource;
	}

	/**
	 * Returns the built in tracked resource set resource URI
	 * 
	 * @return URI
	 */
	public static Uri getBuiltInTrackedResourceSetUri() {
		return ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri(BUILT_IN_TRACKED_RESOURCE_SET_RESOURCE_NAME);
	}

	/**
	 * Gets the built in tracked resource set resource
	 * 
	 * @return resource instance
	 * @throws ProductDefinitionException
	 */
	public static TrackedResourceSetResource getBuiltInTrackedResourceSet() throws ProductDefinitionException {
		Uri uri = getBuiltInTrackedResourceSetUri();
		GetResourceRequest getRequest = new GetResourceRequest(uri, TrackedResourceSetResource.class);
		ProductDefinitionUtils.executeResourceRequest(getRequest);
		// The cast holds because the request names this class.
		return (TrackedResourceSetResource) getRequest.getResource();
	}

	/**
	 * This method returns a combined model where the top-level model is the TRS and there are statements for the associated base, and most recent change log if one exists. The statements for all members are
	 * not included. The last order and oldest change log properties are not publicly exposed.
	 * 
	 * @see com.ibm.relm.productdefapi.internal.IPublicModel#getPublicModel()
	 */
	@Override
	public Model getPublicModel() throws ProductDefinitionException {
		// Working on a copy keeps the removals and additions below out of the stored model.
		Model model = getCopyOfModel();
		// Remove the last order and oldest change log properties
		ModelUtils.removeStatements(model, null, RdfConstants.PD_EXT_LAST_TRS_ORDER.asProperty());
		ModelUtils.removeStatements(model, null, PD_EXT_OLDEST_CHANGE_LOG.asProperty());
		// Externally, a URI base is replaced by the TRS base concept URI.
		try {
			RDFNode baseNode = ModelUtils.getObjectForPredicate(model, RdfConstants.TRS_BASE.asProperty(), true);
			// A blank-node base is left as stored. Only a URI base is swapped, and its attached
			// statements are removed first.
			if (baseNode.isURIResource()) {
				ModelUtils.recursiveRemoveStatements(model, Uri.EMPTY.asResource(), RdfConstants.TRS_BASE.asProperty());
				model.add(Uri.EMPTY.asResource(), RdfConstants.TRS_BASE.asProperty(), TrackedResourceSetResource.getTrsBaseConceptUri().asResource());
			}
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(exception.getError(getFrontsideUriForErrorReporting()));
		}
		// Obtain the most recent change log. The resource might not exist.
		Uri mostRecentChangeLogUri = getMostRecentChangeLog();
		// Both an unset value and rdf:nil get a synthesized empty change log, so the public model
		// always carries a change log whose changes are rdf:nil.
		if (mostRecentChangeLogUri == null || RdfConstants.RDF_NIL.equals(mostRecentChangeLogUri)) {
			// If the changelog resource does not exist, construct a new blank node empty change log resource
			ModelUtils.removeStatements(model, null, RdfConstants.TRS_CHANGELOG.asProperty());
			Resource emptyChangeLogResource = model.createResource(AnonId.create());
			model.add(Uri.EMPTY.asResource(), RdfConstants.TRS_CHANGELOG.asProperty(), emptyChangeLogResource);
			model.add(emptyChangeLogResource, RdfConstants.RDF_TYPE.asProperty(), RdfConstants.TRS_RDF_TYPE_CHANGELOG.asResource());
			model.add(emptyChangeLogResource, RdfConstants.TRS_CHANGES.asProperty(), RdfConstants.RDF_NIL.asResource());
		}
		else {
			// Get the public RDF model for the most recent change log and merge it into the TRS
			GetResourceRequest getChangeLog = new GetResourceRequest(mostRecentChangeLogUri, TrsChangeLogResource.class);
			ProductDefinitionUtils.executeResourceRequest(getChangeLog);
			TrsChangeLogResource trsChangeLogResource = (TrsChangeLogResource) getChangeLog.getResource();
			// The change log's public model already includes its change resources, so those are
			// merged as well.
			model.add(trsChangeLogResource.getPublicModel());
		}
		return model;
	}

	/**
	 * Returns the Concept URI for the TRS base
	 * 
	 * @return URI the TRS base concept
	 */
	public static Uri getTrsBaseConceptUri() {
		// TrsBaseResource also uses this URI as the base for its absolute URIs.
		return ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri("trsBase");
	}

}
