package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.internal.AbstractRdfResource;
import com.ibm.relm.productdefapi.internal.IResourceService;

/**
 * Class that represents a reference to a RELM user, typically used for
 * information such as a checkin/checkout user or activity comment authors.
 */
public class UserResource extends AbstractRdfResource {

	public UserResource(IResourceService<UserResource> resourceService, Model rdfModel) {
		// The resource is created with the FOAF Person type, and every getter below reads a FOAF
		// property of it.
		super(resourceService, RdfConstants.FOAF_RDF_TYPE_PERSON, rdfModel);
	}

	/**
	 * @return Name of this user, or {@code null}.
	 */
	public String getUserName() throws ProductDefinitionException{
		Literal literal = getObjectLiteral(RdfConstants.FOAF_NAME, false);
		// A missing name literal comes back as null rather than as an exception.
		return (literal == null) ? null : literal.getString();
	}
	
	/**
	 * @return User's nickname, or {@code null}.
	 */
	public String getUserNickname() throws ProductDefinitionException{
		Literal literal = getObjectLiteral(RdfConstants.FOAF_NICKNAME, false);
		return (literal == null) ? null : literal.getString();
	}

	/**
	 * @return RDF mailbox object for this user, or {@code null}.
	 */
	public Uri getUserMailbox() throws ProductDefinitionException{
		return getObjectUri(RdfConstants.FOAF_MBOX, false);
	}
	
	/**
	 * @return RDF image object for this user, or {@code null}.
	 */
	public Uri getUserImage() throws ProductDefinitionException{
		return getObjectUri(RdfConstants.FOAF_IMG, false);
	}

	/**
	 * All three snapshot hooks always throw, so any versioning path that snapshots state cannot
	 * take a UserResource.
	 */
	@Override
	protected void snapshotState(Object revision) {
		throw new UnsupportedOperationException("state snapshots are not supported for UserResource");		
	}

	@Override
	protected void restoreStateFromSnapshot(Object revision) {
		throw new UnsupportedOperationException("state snapshots are not supported for UserResource");		
	}

	@Override
	protected void removeSnapshotState(Object revision) {
		throw new UnsupportedOperationException("state snapshots are not supported for UserResource");		
	}

}
