package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Resource pointed at by the TRS resource's base property. It references a set of members that composes the base. The set can be larger than a page. In this case, the nextPage property points to a
 * TRS Base resource containing more members.
 */
class TrsBaseResource extends AbstractPdRdfIdResource implements IPublicModel {

	/**
	 * Constructor used when creating a tracked resource set base
	 */
	TrsBaseResource() {
		// The subject is the relative empty URI. getPublicModel resolves it against the TRS base
		// concept URI.
		super(RdfConstants.TRS_RDF_TYPE_BASE, Uri.EMPTY, RdfConstants.PD_EXT_COUNTER_TRS_BASE, "trsBase_", ModelFactory.createDefaultModel());
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.TRS_RDF_TYPE_BASE);
		// Both properties are stored as rdf:nil rather than left absent.
		setCutoffEvent(null);
		setNextPage(null);
	}

	/**
	 * Returns the URIs in the base
	 * 
	 * @return base URIs
	 * @throws ProductDefinitionException
	 */
	Set<Uri> getMembers() throws ProductDefinitionException {
		// Copying into a set drops duplicates and keeps caller changes out of the model.
		return new HashSet<Uri>(getObjectUris(RdfConstants.RDFS_MEMBER, false));
	}

	/**
	 * Add a member to the base
	 * 
	 * @param memberUri
	 */
	void addMember(Uri memberUri) {
		addStatementForObjectUri(RdfConstants.RDFS_MEMBER, memberUri);
	}

	/**
	 * Remove a member from the base
	 * 
	 * @param memberUri
	 */
	void removeMember(Uri memberUri) {
		// This removes only this exact member statement. An absent member leaves the model
		// unchanged.
		getModel().remove(Uri.EMPTY.asResource(), RdfConstants.RDFS_MEMBER.asProperty(), memberUri.asResource());

	}

	/**
	 * Returns cutoff event change uri
	 * 
	 * @return URI or null if cutoff event is not set
	 * @throws ProductDefinitionException
	 */
	Uri getCutoffEvent() throws ProductDefinitionException {
		Uri uri = getObjectUri(RdfConstants.TRS_CUTOFF_EVENT, false);
		// rdf:nil and an absent property both read as null.
		if ((uri != null) && uri.equals(RdfConstants.RDF_NIL)) {
			uri = null;
		}
		return uri;
	}

	/**
	 * Set the cutoff event
	 * 
	 * @param cutoffChangeUri uri of cutoff change or null if cutoff event has not been set
	 */
	void setCutoffEvent(Uri cutoffChangeUri) {
		removeStatements(RdfConstants.TRS_CUTOFF_EVENT);
		// Null is stored as rdf:nil, so the property is never absent after this call.
		addStatementForObjectUri(RdfConstants.TRS_CUTOFF_EVENT, (cutoffChangeUri == null) ? RdfConstants.RDF_NIL : cutoffChangeUri);
	}

	/**
	 * Get next page property
	 * 
	 * @return URI of next page or null if there is no next page.
	 * @throws ProductDefinitionException
	 */
	Uri getNextPage() throws ProductDefinitionException {
		Uri nextPageUri = getObjectUri(RdfConstants.TRS_NEXT_PAGE, false);
		if ((nextPageUri != null) && (!nextPageUri.equals(RdfConstants.RDF_NIL))) {
			return nextPageUri;
		}
		return null;
	}

	/**
	 * Set next page property
	 * 
	 * @param nextPageUri URI of next page or null if there is no next page.
	 */
	void setNextPage(Uri nextPageUri) {
		removeStatements(RdfConstants.TRS_NEXT_PAGE);
		if (nextPageUri == null) {
			addStatementForObjectUri(RdfConstants.TRS_NEXT_PAGE, RdfConstants.RDF_NIL);
		}
		else {
			addStatementForObjectUri(RdfConstants.TRS_NEXT_PAGE, nextPageUri);
		}
	}

	/**
	 * @see com.ibm.relm.productdefapi.internal.IPublicModel#getPublicModel()
	 */
	@Override
	public Model getPublicModel() throws ProductDefinitionException {
		Model model = getCopyOfModel();
		Uri nextPageUri = getNextPage();
		if (nextPageUri == null) {
			// The public model always shows a next page, with rdf:nil on the last page.
			nextPageUri = RdfConstants.RDF_NIL;
		}
		// Move the next page property to the frontside URI and make the model's URIs absolute against the TRS base concept URI
		ModelUtils.removeStatements(model, Uri.EMPTY.asResource(), RdfConstants.TRS_NEXT_PAGE.asProperty());
		model.add(getFrontsideUri().asResource(), RdfConstants.TRS_NEXT_PAGE.asProperty(), nextPageUri.asResource());
		// Conversion comes last because the removal above matches the relative empty subject,
		// which this step rewrites.
		model = ModelUtils.convertModelToAbsoluteUris(model, TrackedResourceSetResource.getTrsBaseConceptUri());
		return model;
	}

}
