package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Creation change entry to the tracked resource set
 */
class TrsChangeCreationResource extends TrsChangeResource {

	/**
	 * Constructor
	 * 
	 * @throws ProductDefinitionException
	 */
	TrsChangeCreationResource() throws ProductDefinitionException {
		super(RdfConstants.TRS_RDF_TYPE_CREATION);
	}

	/**
	 * Constructor for the change of the given auditable resource
	 * 
	 * @param resource
	 * @throws ProductDefinitionException
	 */
	TrsChangeCreationResource(Auditable resource) throws ProductDefinitionException {
		super(RdfConstants.TRS_RDF_TYPE_CREATION, resource);
	}

	/**
	 * Constructor, which sets the change date, user, URI and RDF type
	 * 
	 * @param createdResourceUri the created resource URI
	 * @param createdResourceType RDF type URI of created resource
	 * @throws ProductDefinitionException
	 */
	TrsChangeCreationResource(Uri createdResourceUri, Uri createdResourceType) throws ProductDefinitionException {
		// No auditable resource is available here, so the common attributes are set directly.
		this();
		// Now set common attributes that are not derived from user's auditable resource
		setChangeDate(new Date());
		setChangeUser(ProductDefinitionUtils.getCurrentUser());
		setChangeUri(createdResourceUri);
		setChangeRdfType(createdResourceType);
	}

	/**
	 * From the change info, generate a list of audit entries from TRS Change Creation
	 * 
	 * @param versionUri TRS version URI
	 * @return list of audit entries
	 * @throws ProductDefinitionException
	 */
	@Override
	List<AuditEntry> getAuditEntries(Uri versionUri) throws ProductDefinitionException {
		Uri rdfTypeOfChangedResource = getChangeRdfType();
		// Only item versions and parts yield audit entries. Any other type gets an empty list.
		if (rdfTypeOfChangedResource.equals(RdfConstants.PD_RDF_TYPE_ITEM_VERSION)) {
			try {
				List<AuditEntry> auditEntries = new ArrayList<AuditEntry>();
				Model model = ModelUtils.createModelFromTriples(getExistingTriples());
				Literal explicitlyUpdated = ModelUtils.getLiteralForPredicate(model, RdfConstants.PD_EXT_EXPLICITLY_UPDATED, false); 
				// A missing flag counts as automatic creation. A true flag means the version was
				// not created automatically.
				boolean createdAutomatically = explicitlyUpdated == null ? true: !explicitlyUpdated.getBoolean();
				auditEntries.add(new AuditEntryItemVersionCreationImpl(this, createdAutomatically));
				// The creation entry comes first, followed by any modification entries.
				auditEntries.addAll(getAuditEntriesForItemVersionModification());
				return auditEntries;
			} catch (ModelUtils.BadStatementException exception) {
				throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] { new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(getFrontsideUriForErrorReporting()) }));
			}
		}
		else if (rdfTypeOfChangedResource.equals(RdfConstants.PD_RDF_TYPE_PART)) {
			return getAuditEntriesForChildren();
		}
		// The empty list is immutable, so callers must not add to it.
		return Collections.emptyList();
	}

}
