package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Referencable {@code Uri}s for {@code ExternalEnumeration}s are gathered together in this resource, which is
 * referenced by {@code EnumerationUtils.getUriForExternalEnumerations()}, and associated members can be accessed via
 *
 * {@link ExternalEnumerationsResource#getExternalEnumerationUris()}
 */
class ExternalEnumerationsResource extends AbstractPdRdfResource
{
	/**
	 * Creates an instance.
	 */
	ExternalEnumerationsResource()
	{
		super(RdfConstants.PD_EXT_RDF_TYPE_EXTERNAL_ENUMERATIONS, Uri.EMPTY, ModelFactory.createDefaultModel());
		// The rdf:type triple marks this resource as the external-enumerations container.
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_EXTERNAL_ENUMERATIONS);
	}

	/**
	 * @return the current set of member External Enumeration Uris. May not be {@code null}.
	 * @throws ProductDefinitionException
	 *             if this resource does not contain a valid value; may be a
	 *             {@link ProductDefinitionInternalException} instance
	 */
	Set<Uri> getExternalEnumerationUris() throws ProductDefinitionException
	{
		// A new HashSet is returned, so callers may change it without affecting the model; changes
		// reach the store only through setExternalEnumerationUris.
		return new HashSet<Uri>(getObjectUris(RdfConstants.RDFS_MEMBER, false));
	}

	/**
	 * @param enumerationUris
	 *            the replacement set of member External Enumeration Uris; makes a copy of the set
	 */
	void setExternalEnumerationUris(Collection<Uri> enumerationUris)
	{
		// All existing rdfs:member statements are replaced, so an empty collection removes every
		// member.
		removeStatements(RdfConstants.RDFS_MEMBER);
		for(Uri uri : enumerationUris)
			addStatementForObjectUri(RdfConstants.RDFS_MEMBER, uri);
	}
}
