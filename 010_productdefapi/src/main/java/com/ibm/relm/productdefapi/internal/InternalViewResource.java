package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.service.TrsAccessControlService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that represents a View in the Product Definition model.
 * <p>
 * Note that this class is meant to only be used internally by this package.
 */
public class InternalViewResource extends AbstractPdRdfIdResource implements Auditable,
		AssociatedItemVersionAuditable, AssociatedPartsAuditable, IPublicModel, Importable, ResourceComparable {

	/** 
	 * The fragment to use for the view version point.  
	 */
	static final String VIEW_VERSION_FRAGMENT = "#version_1";

	
	/**
	 * Cached part audit info for parts added to this view, returned for auditing.
	 */
	private List<PartAuditInfo> cachedAddedPartAuditInfo = new ArrayList<PartAuditInfo>();

	/**
	 * Cached part audit info for parts removed from this view, returned for auditing.
	 */
	private List<PartAuditInfo> cachedRemovedPartAuditInfo = new ArrayList<PartAuditInfo>();

	/**
	 * Creates an empty view together with its view version point.
	 */
	protected InternalViewResource() {
		// The view starts as a mutable RDF model with its own type statement and a version point.
		// The version point is stored under a relative fragment URI.
		super(RdfConstants.PD_RDF_TYPE_VIEW, RdfConstants.PD_VIEW, RdfConstants.PD_VIEW, "view_",
				ModelFactory.createDefaultModel());

		// Mark this resource as a view.
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_RDF_TYPE_VIEW);

		// Allow updates to add parts
		setImmutable(false);

		// Add the view version point and its isVersionOf relationship to this view.
		addStatementForObjectUri(this.getViewVersionRelativeUri(), RdfConstants.RDF_TYPE,
				RdfConstants.PD_RDF_TYPE_VIEW_VERSION);
		// The empty relative URI resolves to this view's own URI, so the version point is recorded
		// as a version of this view.
		addStatementForObjectUri(this.getViewVersionRelativeUri(), RdfConstants.DCTERMS_IS_VERSION_OF, Uri.EMPTY);
	}

	/**
	 * Returns the view's view type
	 * @return view's view type
	 */
	public Uri getViewType() throws ProductDefinitionException {
		// The lookups are tried in order: the primary view type, then the extension property, then
		// the primary again as a required lookup.
		Uri viewType = getObjectUri(RdfConstants.PD_VIEW_TYPE, false);
		if (viewType != null) {
			return viewType;
		}

		// Fall back to the view type stored as an extension property.
		viewType = getObjectUri(RdfConstants.PD_EXT_VIEW_TYPE, false);
		if (viewType != null) {
			return viewType;
		}

		// Neither property was found. The required lookup reports the absence against the primary
		// view type property.
		return getObjectUri(RdfConstants.PD_VIEW_TYPE, true);
	}

	/**
	 * Returns the view's item version.
	 * @return view's item version
	 */
	public Uri getItemVersion() throws ProductDefinitionException {
		// The failure is logged here before rethrowing, so it is recorded even if a caller drops
		// the exception.
		try {
			return getObjectUri(RdfConstants.PD_IS_VIEW_OF, true);
		} catch (ProductDefinitionException e) {
			e.log();
			throw e;
		}
	}

	void setItemVersion(Uri itemVersion) {
		// Old statements are removed first, so a view keeps at most one isViewOf value.
		removeStatements(RdfConstants.PD_IS_VIEW_OF);
		addStatementForObjectUri(RdfConstants.PD_IS_VIEW_OF, itemVersion);
	}

	/**
	 * Returns the public facing absolute URI for the view version point of this view.
	 * @return the public facing absolute URI for the view version point of this view.
	 */
	Uri getViewVersionAbsoluteUri() {
		// For example, "<frontside URI>" becomes "<frontside URI>#version_1", the absolute form of
		// the relative version point URI.
		return new Uri(getFrontsideUri().asUriString() + VIEW_VERSION_FRAGMENT);
	}

	/**
	 * Returns the private facing relative URI for the view version point of this view.
	 * @return the private facing relative URI for the view version point of this view.
	 */
	Uri getViewVersionRelativeUri() {
		// This relative form is the one stored in the model and used as the subject in the
		// constructor.
		return new Uri(VIEW_VERSION_FRAGMENT);
	}

	/**
	 * Returns the view's parts
	 * @return view's parts
	 */
	public Set<Uri> getParts() throws ProductDefinitionException {
		try {
			// Copying into a HashSet collapses duplicate hasPart values. It also lets callers
			// change the result without touching the model.
			return new HashSet<Uri>(getObjectUris(RdfConstants.DCTERMS_HAS_PART, false));
		} catch (ProductDefinitionException e) {
			e.log();
			throw e;
		}
	}

	/**
	 * Remove the specified parts from the view
	 * 
	 * @param partsToRemove
	 * @throws ProductDefinitionException
	 */
	void removeParts(Set<Uri> partsToRemove) throws ProductDefinitionException {
		
		// The surviving parts are read before all hasPart statements are dropped and rebuilt. URIs
		// in partsToRemove that are not in the view are ignored.
		Set<Uri> existingMembers = new HashSet<Uri>(getParts());
		existingMembers.removeAll(partsToRemove);
		removeStatements(RdfConstants.DCTERMS_HAS_PART);
		addParts(existingMembers);
	}
	
	
	/**
	 * Add all the parts to the view
	 * 
	 * @param partUris
	 */
	void addParts(Collection<? extends Uri> partUris) {
		// An empty collection adds nothing.
		for (Uri partUri : partUris) {
			addPart(partUri);
		}
	}

	void addPart(Uri partUri) {
		addStatementForObjectUri(RdfConstants.DCTERMS_HAS_PART, partUri);

	}

	/**
	 * Creates a version point for this view  
	 * @return always null, views have no version point of their own
	 * @throws ProductDefinitionException
	 */
	Uri createVvcPointForView() throws ProductDefinitionException {
		return null;
	}

	/**
	 * See {@link AssociatedItemVersionAuditable#getAuditAssociatedItemVersion()}
	 * 
	 * Returns the item version which should be referenced by this view's audit object
	 */
	@Override
	public Uri getAuditAssociatedItemVersion() throws ProductDefinitionException {
		return getItemVersion();
	}

	/**
	 * Sets cached part audit info
	 * 
	 * @param partAuditInfos
	 */
	void setCachedAddedPartAuditInfo(Collection<PartAuditInfo> partAuditInfos) {
		// This replaces the cached info rather than adding to it, and an empty collection clears
		// it.
		cachedAddedPartAuditInfo.clear();
		cachedAddedPartAuditInfo.addAll(partAuditInfos);
	}

	/**
	 * Sets cached part audit info
	 * 
	 * @param partAuditInfos
	 */
	void setCachedRemovedPartAuditInfo(Collection<PartAuditInfo> partAuditInfos) {
		cachedRemovedPartAuditInfo.clear();
		cachedRemovedPartAuditInfo.addAll(partAuditInfos);
	}

	
	@Override
	public List<PartAuditInfo> getAuditAssociatedAddedPartsInfo() throws ProductDefinitionException {
		// The list is a read-only view of the live cache, so a later setter call changes what
		// earlier callers see.
		return Collections.unmodifiableList(cachedAddedPartAuditInfo);
	}

	@Override
	public List<PartAuditInfo> getAuditAssociatedRemovedPartsInfo() throws ProductDefinitionException {
		return Collections.unmodifiableList(cachedRemovedPartAuditInfo);
	}

	/**
	 * Views are not audited, so no model comparison is kept and nothing is added to their audit
	 * changes.
	 */
	@Override
	public boolean isModelComparisonEnabled() {
		return false;
	}

	@Override
	public void addToAuditForCreate(TrsChangeResource trsChange) {
		// NO-OP
	}

	@Override
	public void addToAuditForModify(TrsChangeResource trsChange) {
		// NO-OP
	}

	@Override
	public void addToAuditForDelete(TrsChangeResource trsChange) {
		// NO-OP
	}

	/**
	 * See {@link Auditable#getTrsChangeBuilder()}.
	 */
	@Override
	public TrsChangeBuilder getTrsChangeBuilder() {
		return new BasicTrsChangeBuilder("View");
	}

	
	@Override
	public Model getPublicModel() throws ProductDefinitionException {
		// The conversion runs on a copy, so the upgrades and removals below never alter this
		// resource's model. setModel replaces the statements the constructor added.
		InternalViewResource convertedView = new InternalViewResource();
		convertedView.setModel(getCopyOfModel());
		convertedView.upgradeCreatorContributorModifiedFor403();
		convertedView.upgradeViewTypeFor403();
		Model publicModel = convertedView.getModel();
		
		Map<String, String> namespaceMap = ProductDefinitionProperties.getNamespacesMap();
		publicModel.setNsPrefix("ldp", namespaceMap.get("ldp"));
		publicModel.setNsPrefix("acp", namespaceMap.get("acp"));
		publicModel.setNsPrefix("xsd", namespaceMap.get("xsd"));
		publicModel.setNsPrefix("rdfs", namespaceMap.get("rdfs"));

		// remove the pd:isViewOf relationship
		ModelUtils.removeStatements(publicModel, Uri.EMPTY.asResource(), RdfConstants.PD_IS_VIEW_OF.asProperty());

		// remove the dcterms:title relationship
		ModelUtils.removeStatements(publicModel, Uri.EMPTY.asResource(), RdfConstants.DCTERMS_TITLE.asProperty());
		
		// Add the LDP container attributes
		publicModel.add(Uri.EMPTY.asResource(), RdfConstants.RDF_TYPE.asProperty(),
				RdfConstants.LDP_AGGREGATE_CONTAINER.asResource());
		// dcterms:hasPart is declared as the membership predicate, so the view's parts are its
		// container members.
		publicModel.add(Uri.EMPTY.asResource(), RdfConstants.LDP_MEMBERSHIP_PREDICATE.asProperty(),
				RdfConstants.DCTERMS_HAS_PART.asResource());
		
		// add access control reference Resource
		Uri viewUri = getFrontsideUri();
		// Access control hangs off the absolute frontside URI, not the empty relative subject used
		// above.
		publicModel.add(viewUri.asResource(), RdfConstants.ACP_ACCESS_CONTROL.asProperty(),
				TrsAccessControlService.getTrsAccessControlUri(viewUri).asResource());

		return publicModel;
	}
	
	/**
	 * This returns true only when an extension view type was found and moved. Afterwards no
	 * extension view type remains.
	 */
	boolean upgradeViewTypeFor403() throws ProductDefinitionException {
		// Move a view type stored as an extension property to the view type property
		Uri viewTypeUri = getObjectUri(RdfConstants.PD_EXT_VIEW_TYPE, false);
		if (viewTypeUri == null) {
			return false;
		}
		removeStatements(RdfConstants.PD_EXT_VIEW_TYPE);
		addStatementForObjectUri(RdfConstants.PD_VIEW_TYPE, viewTypeUri);
		return true;
	}

	public Model getExportSupplementaryModel(ResourceCache resourceCache) throws ProductDefinitionException {

		// create an empty model
		Model model = ModelFactory.createDefaultModel();
		// References are written as the identifiers of the referenced resources.
		// updateReferencesFromExportSupplementaryModel reads these back as GUIDs.
		model.setNsPrefixes(this.getNameSpaces());

		Resource emptySubject = Uri.EMPTY.asResource();

		// Add a statement from the empty subject specifying this is an export supplement
		model.add(emptySubject, RdfConstants.RDF_TYPE.asProperty(),
				RdfConstants.PD_EXT_RDF_TYPE_EXPORT_SUPPLEMENT.asResource());

		// Add the resource id (identifier)
		model.add(emptySubject, RdfConstants.DCTERMS_IDENTIFIER.asProperty(), this.getIdentifier());

		// Add the item version
		ItemVersionResource ownerItemVersion = ResourceUtils.getResourceWithGuid(
				getItemVersion(), ItemVersionResource.class, resourceCache);
		model.add(emptySubject, RdfConstants.PD_EXT_ITEM_VERSION.asProperty(), ownerItemVersion.getIdentifier());

		// Add the parts
		for (Uri partUri : getParts()) {
			PartResource partResource = ResourceUtils.getResourceWithGuid(partUri,
					PartResource.class, resourceCache);
			model.add(emptySubject, RdfConstants.DCTERMS_HAS_PART.asProperty(), partResource.getIdentifier());
		}

		return model;
	}

	@Override
	public void updateReferencesFromExportSupplementaryModel(String resourceName, Model supplementaryModel)
			throws ProductDefinitionException {
		// On import the item version and parts are replaced, not merged. An empty part list leaves
		// the view with no parts.
		try {
			// update item version
			String itemVersionGuid = ModelUtils.getLiteralStringForPredicate(
			// model
					supplementaryModel,
					// predicate
					RdfConstants.PD_EXT_ITEM_VERSION, true);
			// The item version literal is required by the lookup flag.
			setItemVersion(new GuidUri(itemVersionGuid));

			// remove any existing parts
			removeStatements(RdfConstants.DCTERMS_HAS_PART);

			// update to the new parts
			List<String> partGuids = ModelUtils.getLiteralStringsForPredicate( //
					// model
					supplementaryModel,
					// predicate
					RdfConstants.DCTERMS_HAS_PART);
			addParts(GuidUri.getGuidUrisForGuids(partGuids));

		} catch (ModelUtils.BadStatementException e) {
			// The resource name is passed so the error report names the resource being imported.
			throw new ProductDefinitionInternalException(Arrays.asList(
					new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
					e.getError(resourceName)));
		} catch (UnsupportedEncodingException e) {
			throw new ProductDefinitionInternalException(e);
		}
	}

	@Override
	public void checkForImportCompleteness(ResourceCache resourceCache) throws ProductDefinitionException {

		// Check the item version
		Uri itemVersionUri = getItemVersion();
		// The item version is checked before the parts. Only the first missing reference is
		// reported. The error arguments are, in order: identifier, RDF type, missing GUID and
		// missing resource type.
		if (!resourceCache.containsResource(itemVersionUri)) {
			throw new ProductDefinitionUserException(Arrays.asList(
					// general error
					new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID),
					// resource specific error
					new PdError(ErrorDefinition.IMPORT_IS_MISSING_REFERENCED_RESOURCE, Arrays.<Object>asList(
							// resourceName
							this.getIdentifier(),
							// resource type
							this.getRdfType(),
							// missing resource type identifier
							GuidUri.getGuid(itemVersionUri),
							// missing resource type (item)
							RdfConstants.PD_RDF_TYPE_ITEM))));
		}

		// Check the parts
		for (Uri partUri : getParts()) {
			if (!resourceCache.containsResource(partUri)) {
				throw new ProductDefinitionUserException(Arrays.asList(
						// general error
						new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID),
						// resource specific error
						new PdError(ErrorDefinition.IMPORT_IS_MISSING_REFERENCED_RESOURCE, Arrays.<Object>asList(
								// resourceName
								this.getIdentifier(),
								// resource type
								this.getRdfType(),
								// missing resource type identifier
								GuidUri.getGuid(partUri),
								// missing resource type (part)
								RdfConstants.PD_RDF_TYPE_PART))));
			}
		}
	}

	@Override
	public boolean resourceEquivalent(ResourceComparable secondResource, ResourceCache resourceCache)
			throws ProductDefinitionException {
		// A non-view is never equivalent. Parts are not compared, only the owning item and the
		// view type.
		if (!(secondResource instanceof InternalViewResource)) {
			return false;
		}
		ItemVersionResource firstItemVersionResource = resourceCache.getItemVersionResource(getItemVersion());
		InternalViewResource secondViewResource = (InternalViewResource) secondResource;
		ItemVersionResource secondItemVersionResource = resourceCache.getItemVersionResource(secondViewResource
				.getItemVersion());

		// A View is considered equivalent to another view if both belong to versions of the same item and they have
		// the same view type.
		if (firstItemVersionResource.getItemUri().equals(secondItemVersionResource.getItemUri())
				&& this.getViewType().equals(secondViewResource.getViewType())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean resourceEquivalentEquals(ResourceComparable secondResource, ResourceCache resourceCache)
			throws ProductDefinitionException {
		// Equality uses the same rule as equivalence.
		return resourceEquivalent(secondResource, resourceCache);
	}

	@Override
	public Set<Uri> getResourceComparableChildrenUris() throws ProductDefinitionException {
		return this.getParts();
		
	}
}
