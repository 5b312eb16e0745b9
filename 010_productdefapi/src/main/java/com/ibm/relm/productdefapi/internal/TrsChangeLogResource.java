package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Resource that internally represents a tracked resource set change log
 */
class TrsChangeLogResource extends AbstractPdRdfIdResource implements IPublicModel {

	/** Next later change log predicate */
	static final Uri PD_EXT_NEXT_LATER = new Qname("pd_ext", "nextLater");

	/**
	 * Constructor
	 */
	TrsChangeLogResource() {
		super(RdfConstants.TRS_RDF_TYPE_CHANGELOG, RdfConstants.TRS_CHANGELOG, RdfConstants.PD_EXT_COUNTER_TRS_CHANGE_LOG, "changeLog_", ModelFactory.createDefaultModel());
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.TRS_RDF_TYPE_CHANGELOG);
	}

	/**
	 * Gets the internal list of change URIs.
	 * 
	 * @return list of change URIs
	 * @throws ProductDefinitionException
	 */
	List<Uri> getTrsChangeUris() throws ProductDefinitionException {
		try {
			// This reads the RDF list under changes. A malformed list is reported as invalid
			// resource content.
			return ModelUtils.getUrisFromList(getModel(), Uri.EMPTY, RdfConstants.TRS_CHANGES);
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] { new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(getFrontsideUriForErrorReporting()) }));
		}
	}

	/**
	 * Insert a list of change Uris into the model.
	 * 
	 * @param trsChangeUris collection of URIs to insert
	 * @return internal list of Uris
	 * @throws ProductDefinitionException
	 */
	List<Uri> insertTrsChangeUris(Collection<Uri> trsChangeUris) throws ProductDefinitionException {
		if (trsChangeUris == null) {
			// Null and empty input are rejected before the model is touched, so every call inserts
			// at least one URI.
			throw new NullPointerException("null trsChangeUris");
		}
		if (trsChangeUris.isEmpty()) {
			throw new IllegalArgumentException("empty trsChangeUris");
		}
		try {
			return ModelUtils.insertListOfUris(getModel(), Uri.EMPTY, RdfConstants.TRS_CHANGES, trsChangeUris);
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] { new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(getFrontsideUriForErrorReporting()) }));
		}

	}

	/**
	 * Insert a single change URI.
	 * 
	 * @param trsChangeUri change URI to insert
	 * @return internal list of Uris
	 * @throws ProductDefinitionException
	 */
	List<Uri> insertTrsChangeUri(Uri trsChangeUri) throws ProductDefinitionException {
		if (trsChangeUri == null) {
			throw new NullPointerException("null trsChangeUri");
		}
		// Delegating gives the single-URI path the same list handling and error reporting as a
		// batch.
		return insertTrsChangeUris(Collections.singleton(trsChangeUri));
	}

	/**
	 * Removes a single uri from the list
	 * 
	 * @param trsChangeUri uri to remove
	 * @throws ProductDefinitionException
	 */
	void removeTrsChangeUri(Uri trsChangeUri) throws ProductDefinitionException {
		if (trsChangeUri == null) {
			throw new NullPointerException("null trsChangeUri");
		}
		try {
			// A malformed list is reported as invalid resource content.
			ModelUtils.removeObjectFromList(getModel(), Uri.EMPTY.asResource(), RdfConstants.TRS_CHANGES.asProperty(), trsChangeUri.asResource());
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] { new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(getFrontsideUriForErrorReporting()) }));
		}
	}

	/**
	 * Obtain the previous change log
	 * 
	 * @return Change Log resource's URI or null if not set
	 * @throws ProductDefinitionException
	 */
	Uri getPreviousChangeLog() throws ProductDefinitionException {
		return getObjectUri(RdfConstants.TRS_PREVIOUS, false);
	}

	/**
	 * Sets the previous change log resource
	 * 
	 * @param previous URI of previous change log resource
	 */
	void setPreviousChangeLog(Uri previous) {
		removeStatements(RdfConstants.TRS_PREVIOUS);
		// Removing first replaces any earlier previous link.
		addStatementForObjectUri(RdfConstants.TRS_PREVIOUS, previous);
	}

	/**
	 * Gets the Uri of the next later changelog in the sequence of changelogs.
	 * 
	 * @return changelog URI or null if not set
	 * @throws ProductDefinitionException
	 */
	Uri getNextLaterChangeLog() throws ProductDefinitionException {
		return getObjectUri(PD_EXT_NEXT_LATER, false);
	}

	/**
	 * Sets the Uri of the next later changelog in the sequence of changelogs. Use null to remove the property.
	 * 
	 * @param nextLater changelog URI or null to remove property
	 */
	void setNextLaterChangeLog(Uri nextLater) {
		// Null leaves the property absent, which getNextLaterChangeLog reports as null.
		removeStatements(PD_EXT_NEXT_LATER);
		if (nextLater != null) {
			addStatementForObjectUri(PD_EXT_NEXT_LATER, nextLater);
		}
	}

	/**
	 * This method returns a model where the top-level model is the change list and there are statements for each of the change resources within the list of changes. It converts URIs to absolute URIs and
	 * removes the next later property.
	 * 
	 * @see com.ibm.relm.productdefapi.internal.IPublicModel#getPublicModel()
	 */
	@Override
	public Model getPublicModel() throws ProductDefinitionException {
		// Specify the relative base as the frontside URI.
		Model model = ModelUtils.convertModelToAbsoluteUris(getModel(), getFrontsideUri());
		// Remove the next later property
		ModelUtils.removeStatements(model, null, PD_EXT_NEXT_LATER.asProperty());
		// Change URIs are read from the stored model, not the converted one. All changes are
		// fetched in one batch before any are merged.
		List<GetResourceRequest> getRequests = GetResourceRequest.getGetResourceRequests(getTrsChangeUris(), TrsChangeResource.class);
		ProductDefinitionUtils.executeResourceRequests(getRequests);
		for (GetResourceRequest getRequest : getRequests) {
			TrsChangeResource trsChangeResource = (TrsChangeResource) getRequest.getResource();
			// Each change's public model is added into one combined model. Order does not matter,
			// since a Jena model is a set of statements.
			model.add(trsChangeResource.getPublicModel());
		}
		return model;
	}
}
