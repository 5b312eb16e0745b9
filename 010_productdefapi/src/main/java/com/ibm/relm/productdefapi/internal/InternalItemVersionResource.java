package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.service.TrsAccessControlService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class represents an ItemVersion RDF resource.
 * It provides the methods for getting and setting values from the Relm storage API framework for an ItemVersion
 *
 */
public class InternalItemVersionResource extends AbstractVersionedResource implements Auditable, IPublicModel
		{
	/**
	 * matchesUri builds "<storage area frontside URI>/itemVersion_" from this prefix, so changing
	 * it changes which URIs are recognised as item versions.
	 */
	static final String RESOURCE_NAME_PREFIX = "itemVersion_";		//$NON-NLS-1$

	private final List<AuditEntry> cachedAuditEntries = new ArrayList<AuditEntry>();
	private String importConceptGuid = null;

	/**
	 * Create a new persisted ItemVersion resource
	 */
	protected InternalItemVersionResource() {
		// The same URI is passed as both the predicate to this resource and the counter name.
		super(RdfConstants.PD_RDF_TYPE_ITEM_VERSION,
				RdfConstants.PD_EXT_ITEM_VERSION,
				RdfConstants.PD_EXT_ITEM_VERSION,
				RESOURCE_NAME_PREFIX,
				ModelFactory.createDefaultModel());
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_RDF_TYPE_ITEM_VERSION);

		// a new ItemVersion starts out mutable
		setImmutable(false);
	}

	/**
	 * The "expectedRdfType" parameter is meant for subclasses of this class.
	 * For the ItemVersion class itself, the no-argument constructor uses
	 * pd:ItemVersion as the expected RDF Type.
	 *
	 * @param expectedRdfType
	 * @param predicateToThisResource
	 * @param counterName
	 * @param resourceNamePrefix
	 * @param model
	 */
	protected InternalItemVersionResource(Uri expectedRdfType,
										  Uri predicateToThisResource,
										  Uri counterName,
										  String resourceNamePrefix,
										  Model model) {
		// Unlike the no-argument constructor, this adds no rdf:type statement and does not set
		// mutability.
		super(expectedRdfType, predicateToThisResource, counterName, resourceNamePrefix, model);
	}

	public Uri getItemUri() throws ProductDefinitionException {
		return getConceptUri();
	}

	void setItemUri(Uri itemUri) {
		setConceptUri(itemUri);
	}

	public Uri getBranchUri() throws ProductDefinitionException {
		return getObjectUri(RdfConstants.PD_EXT_BRANCH, true);
	}

	void setBranchUri(Uri branch) {
		removeStatements(RdfConstants.PD_EXT_BRANCH);
		addStatementForObjectUri(RdfConstants.PD_EXT_BRANCH, branch);
	}

	/**
	 * @deprecated This method should not be used for getting viewUris.
	 * Note that this method will try to get the views off of the PD_VIEW predicate,
	 * if it can't find any there it will try and retrieve them off the PD_EXT_VIEW predicate.
	 */
	@Deprecated
	public Set<Uri> getViewUris()
			 throws ProductDefinitionException {
		// PD_VIEW takes precedence and the two predicates are never merged; PD_EXT_VIEW is read
		// only when PD_VIEW yields nothing.
		Set<Uri> viewUris = new HashSet<Uri>(getObjectUris(RdfConstants.PD_VIEW, false));
		if (viewUris.isEmpty()) {
			// if no viewUris were in the PD_VIEW predicate, get them from the PD_EXT_VIEW predicate
			viewUris.addAll(getObjectUris(RdfConstants.PD_EXT_VIEW, false));
		}
		return Collections.unmodifiableSet(viewUris);
	}

	/**
	 * @deprecated This method should not be used for saving viewUris.
	 * @param viewUris
	 */
	@Deprecated
	void setViewUris(Collection<? extends Uri> viewUris) {
			// All PD_VIEW statements are replaced, and a null or empty argument leaves none.
			// PD_EXT_VIEW is untouched, so getViewUris then falls back to it.
			removeStatements(RdfConstants.PD_VIEW);

			if (viewUris != null) {
				for(Uri viewUri : viewUris) {
					addStatementForObjectUri(RdfConstants.PD_VIEW, viewUri);
				}
			}
	}

	/**
	 * Note that this method will first try {@link AbstractVersionedResource#getBranchName()},
 	 * if it can't find it there, it will try and retrieve the branch itself and get the name off of the branch.
	 *
	 * @return the branchName
	 */
	@Override
	public String getBranchName() throws ProductDefinitionException {

		String branchName = super.getBranchName();

		// This fallback runs only when no branch name is stored on this version. It loads the item
		// and looks up the branch named by getBranchUri().
		if (branchName == null) {
			// if getBranchName() from super class didn't find a value, try and get the branch object, then the name off the branch
			InternalItemResource item = ResourceUtils.getResource(getItemUri(), ItemResource.class);
			Branch branch = item.getBranch(getBranchUri());
			branchName = branch.getBranchName();
		}

		return branchName;
	}

	/**
	 * @return predecessor URIs in the following order:
	 *  1. the predecessors found by the super class
	 *  if there are any, return them.
	 *  if not:
	 *  2. query dcterms:replaces for ItemVersions
	 */
	@Override
	public Set<Uri> getPredecessorUris()
	    throws ProductDefinitionException {
	    // dcterms:replaces is read only when the superclass finds no predecessors; the two sources
	    // are never merged.
	    Set<Uri> predecessors = super.getPredecessorUris();
		if (predecessors.isEmpty()) {
			predecessors = new HashSet<Uri>(getObjectUris(RdfConstants.DCTERMS_REPLACES, false));
		}
		return predecessors;
	}

	public List<AuditEntry> getCachedAuditEntries() {
		// This is a read-only view of the live list, so a later setCachedAuditEntries call shows
		// through it.
		return Collections.unmodifiableList(cachedAuditEntries);
	}

	/**
	 * The null check comes before clear(), so a null argument leaves the existing entries intact.
	 * Entries are copied into this resource's own list.
	 */
	void setCachedAuditEntries(Collection<AuditEntry> auditEntries) {
		if (auditEntries == null) {
			throw new NullPointerException("null auditEntries");
		}

		cachedAuditEntries.clear();
		cachedAuditEntries.addAll(auditEntries);
	}

	@Override
	public Set<Uri> getAssociatedJazzUsers()
	   throws ProductDefinitionException
	{
		try {
			// This is the union of the superclass users and the users from cached audit entries
			// that are JazzUsersAssociation. Duplicates collapse, and failures are logged and then
			// rethrown.
			Set<Uri> userUris = new HashSet<Uri>();
			userUris.addAll(super.getAssociatedJazzUsers());
			for (AuditEntry auditEntry : getCachedAuditEntries()) {
				if (auditEntry instanceof JazzUsersAssociation)
				{
					userUris.addAll(((JazzUsersAssociation) auditEntry).getAssociatedJazzUsers());
				}
			}
			return userUris;
		} catch (ProductDefinitionException e) {
			e.log();
			throw e;
		}
	}

	void setExplicitlyUpdated() {
		// Removing the old statement first keeps a single flag statement, and the stored value is
		// always true.
		removeStatements(RdfConstants.PD_EXT_EXPLICITLY_UPDATED);
		addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_EXPLICITLY_UPDATED, true);
	}

	public boolean isExplicitlyUpdated()
	    throws ProductDefinitionException {
	    // A missing flag reads as false.
	    Literal literal = getObjectLiteral(RdfConstants.PD_EXT_EXPLICITLY_UPDATED, false);
	    return (literal == null)? false : literal.getBoolean();
	}

	/**
	 * @return A TRS change builder for ItemVersion resources
	 */
	@Override
	public TrsChangeBuilder getTrsChangeBuilder() {
		return new BasicTrsChangeBuilder("ItemVersion"); //$NON-NLS-1$
	}

	/**
	 * Returns the subset of this resource's model that will be exposed publicly
	 * via the TRS feed.  Besides the copied model with internal statements removed, it contains:
	 * 	<ul>
	 * 	<li>itemuri, rdf:type, pd:Item</li>
	 * 	<li>frontsideUri, rdf:type, pd:ItemVersion</li>
	 * 	<li>frontsideUri, dcterms:isVersionOf, itemUri</li>
	 * 	<li>itemUri and frontsideUri, ACP, the TRS access control uri</li>
	 * 	<li>copies of the statements for the configured item subject predicates, with the item as subject</li>
	 * 	</ul>
	 *
	 * @return the public model for this resource
	 * @throws ProductDefinitionException
	 */
	@Override
	public Model getPublicModel() throws ProductDefinitionException {

		// items go in as subject of acp and rdf:type
		Resource itemResource = getItemUri().asResource();
		Resource itemVersionResource = getFrontsideUri().asResource();

		// itemversions get a subset of their statements
		InternalItemVersionResource convertedItemVersion = new InternalItemVersionResource();
		// The work is done on a copy of the model so the edits below never touch this resource's
		// own model.
		convertedItemVersion.setModel(getCopyOfModel());

		Uri itemUri = getItemUri();
		// URIs in the copy are resolved to absolute form against the item URI.
		Model publicModel = ModelUtils.convertModelToAbsoluteUris(convertedItemVersion.getModel(), itemUri);

		Map<String,String> namespaceMap = ProductDefinitionProperties.getNamespacesMap();
		publicModel.setNsPrefix("pd", namespaceMap.get("pd"));
		publicModel.setNsPrefix("acp", namespaceMap.get("acp"));
		publicModel.setNsPrefix("ldp", namespaceMap.get("ldp"));
		publicModel.setNsPrefix("xsd", namespaceMap.get("xsd"));

		// Remove item rdf:type
		ModelUtils.removeStatements(publicModel, getItemUri().asResource(), RdfConstants.RDF_TYPE.asProperty());
		// This removes dcterms:isVersionOf for every subject, and the item's rdf:type is removed
		// above. Exactly one of each is added back below, so the item ends with the single type
		// pd:Item. The version's existing rdf:type statements are kept.
		ModelUtils.removeStatements(publicModel, null, RdfConstants.DCTERMS_IS_VERSION_OF.asProperty());

		// standardize the rdf:type properties
		publicModel.add(itemResource, RdfConstants.RDF_TYPE.asProperty(), RdfConstants.PD_RDF_TYPE_ITEM.asResource());
		publicModel.add(itemVersionResource, RdfConstants.RDF_TYPE.asProperty(), RdfConstants.PD_RDF_TYPE_ITEM_VERSION.asResource());

		// itemversion as subject of version of relationship
		publicModel.add(itemVersionResource, RdfConstants.DCTERMS_IS_VERSION_OF.asProperty(), itemResource);

		// strip out a few of the properties that are only used internally for specific circumstances
		ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_BRANCH.asProperty());
		ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_HISTORY_ROOT.asProperty());
		ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_EXPLICITLY_UPDATED.asProperty());
		// strip out internally used foreign configuration statements
		ModelUtils.removeStatements(publicModel, null, RdfConstants.VVC_FOREIGN_CONFIGURATION.asProperty());

		// strip out reified statements that should not be public
		removeNonTrsExposedReifiedStatements(publicModel);

		// This runs after the stripping above, so statements copied onto the item subject come
		// from the filtered model and removed predicates cannot reappear under the item.
		List<Uri> predicatesForCopiedStatements = ProductDefinitionProperties.getUris("itemversion.copy.predicates.itemSubject");
		for (Uri predicate : predicatesForCopiedStatements) {
			// add any copies of these statements to the publicModel where the subject is replaced with itemUri.asResource()
			ModelUtils.copyStatementsWithNewSubject(publicModel, itemUri, predicate, getFrontsideUri());
		}

		// we need to inject ACPs
		Uri acpUri = TrsAccessControlService.getTrsAccessControlUri(this.getFrontsideUri());
		// Item and version get the same ACP, which is derived from the version's frontside URI.
		publicModel.add(itemResource, RdfConstants.ACP_ACCESS_CONTROL.asProperty(), acpUri.asResource());
		publicModel.add(itemVersionResource, RdfConstants.ACP_ACCESS_CONTROL.asProperty(), acpUri.asResource());

		return publicModel;
	}

	/**
	 * @return true iff the title of an ItemVersion has been renamed.
	 */
	boolean wasRenamed() throws ProductDefinitionException {
		try {
			// Get the model to compare against.
			final Model comparisonModel = getComparisonModel();
			// Without a comparison model there is nothing to compare against.
			if (comparisonModel == null) {
				// With no comparison model the title is treated as unchanged.
				return false;
			}
			final Literal currentTitleLiteral = ModelUtils.getLiteralForPredicate(comparisonModel,RdfConstants.DCTERMS_TITLE, true);
			final Literal newVersionTitleLiteral = ModelUtils.getLiteralForPredicate(getModel(), RdfConstants.DCTERMS_TITLE, true);

			// Make sure the values and types are equal
			final boolean valuesEqual = (currentTitleLiteral.getString().equals(newVersionTitleLiteral.getString()));
			final String currentDatatype = currentTitleLiteral.getDatatypeURI();
			final String newVersionDatatype = newVersionTitleLiteral.getDatatypeURI();

			final boolean datatypesEqual;
			// A rename is a change in lexical value or in datatype, and a null datatype equals
			// only another null. For example, plain "A" against "A"^^xsd:string counts as renamed.
			if (newVersionDatatype == null) {
				datatypesEqual = (currentDatatype == null);
			} else {
				datatypesEqual = (newVersionDatatype.equals(currentDatatype));
			}
			return !(valuesEqual && datatypesEqual);
		} catch(ModelUtils.BadStatementException bse) {
			throw new ProductDefinitionInternalException(bse.getError(getFrontsideUriForErrorReporting()));
		}
	}

	/**
	 * Set the original concept guid for the item.
	 * Used for import case.
	 */
	void setImportConceptGuid(String unencodedImportConceptGuid) {
		importConceptGuid = unencodedImportConceptGuid;
	}

	String getImportConceptGuid() {
		return importConceptGuid;
	}

	@Override
	public boolean isModelComparisonEnabled() {
		return true;
	}

	@Override
	public void addToAuditForCreate(TrsChangeResource trsChange) throws ProductDefinitionException
	{
		// Create, modify and delete all record the same pd:owner link from the audit resource to
		// this version.
		addToAudit(trsChange);
	}

	@Override
	public void addToAuditForModify(TrsChangeResource trsChange) throws ProductDefinitionException
	{
		addToAudit(trsChange);
	}

	@Override
	public void addToAuditForDelete(TrsChangeResource trsChange) throws ProductDefinitionException
	{
		addToAudit(trsChange);
	}

	private void addToAudit(TrsChangeResource trsChange) throws ProductDefinitionException
	{
		// Audit Entry - owner
		Model model = trsChange.getModel();
		model.add(trsChange.getAuditResource(), RdfConstants.PD_OWNER.asProperty(), getFrontsideUri().asResource());
	}

	/**
	 * Determine if the specified URI is an ItemVersionResource URI (i.e. if it starts with
	 * "{STG_depot_url}/itemVersion_".  This does not mean the resource with the URI exists.
	 *
	 * @param uri The uri
	 * @return true if the specified uri starts with "{STG_depot_url}/itemVersion_"
	 */
	static boolean matchesUri(Uri uri) {
		Uri prefixUri = ProductDefinitionUtils.getPdStorageService().getStorageArea().getFrontsideUri().append("/" + InternalItemVersionResource.RESOURCE_NAME_PREFIX);
		// Quoting makes the prefix match literally. With matches(), ".*" turns this into a
		// starts-with test.
		Pattern pattern = Pattern.compile("^" + Pattern.quote(prefixUri.asUriString()) + ".*");
		return pattern.matcher(uri.asUriString()).matches();
	}
}
