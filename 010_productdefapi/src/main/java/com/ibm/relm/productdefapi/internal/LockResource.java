package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.UUID;

/**
 * This class represents a lock resource of the RDF type PD_EXT_RDF_TYPE_LOCK, holding a generated lockId.
 */
class LockResource extends AbstractPdRdfResource {

	/**
	 * ID for the lockid associated with this resource.
	 */
	private static final Uri LOCK_ID = new Qname("pd_ext", "lockId");

	/**
	 * The lock entry associated with this resource, if one was set.
	 */
	private ApiResourceLockEntry resourceLockEntry;

	/**
	 * Constructor which creates a lock resource with an auto generated lockId.
	 */
	LockResource() throws ProductDefinitionException {
		// The lock uses the empty relative URI as its subject.
		super(RdfConstants.PD_EXT_RDF_TYPE_LOCK, Uri.EMPTY, ModelFactory.createDefaultModel());

		// Add the RDF type statement to indicate this is a lockid.
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_LOCK);

		setLockId();
	}

	/**
	 * Sets lockId for this resource
	 */
	void setLockId() {
		// Remove any previous lockId
		removeStatements(LOCK_ID);

		// Always generate a new lockId
		String lockId = UUID.randomUUID().toString();

		// The old lockId was removed above, so exactly one lockId statement remains.
		addStatementForObjectLiteral(LOCK_ID, lockId);

		// setCreated runs for every new lockId, including each keepAlive.
		setCreated();
	}

	/**
	 * Returns the lockId associated with this resource.
	 * 
	 * @return the lockId for this resource
	 */
	String getLockId() throws ProductDefinitionException {
		return getObjectLiteral(LOCK_ID, true).getString();
	}

	/**
	 * Sets ApiResourceLockEntry for this resource
	 */
	void setResourceLockEntry(ApiResourceLockEntry resourceLockEntry) {
		this.resourceLockEntry = resourceLockEntry;
	}

	/**
	 * Gets ApiResourceLockEntry for this resource
	 */
	ApiResourceLockEntry getResourceLockEntry() {
		return resourceLockEntry;
	}

	/**
	 * Updates this lock to set a new id in order to "keep alive" the lock.
	 * @throws ProductDefinitionException 
	 */
	void keepAlive() throws ProductDefinitionException {
		// A new id is set locally and then persisted, so any lockId read before this call no
		// longer matches.
		this.setLockId();
		ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(this));
	}

	@Override
	public boolean setIdentifier() {
		// Create an auto generated identifier.
		setIdentifier("relm_" + UUID.randomUUID().toString());
		return true;
	}
}
