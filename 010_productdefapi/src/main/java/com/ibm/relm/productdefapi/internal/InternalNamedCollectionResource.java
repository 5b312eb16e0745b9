package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents an internal named collection RDF resource.
 * It provides the methods for getting and setting values for a named collection
 *
 */
public class InternalNamedCollectionResource extends AbstractPdRdfResource {

	static final String RESOURCE_NAME_PREFIX = "collection_";

	/**
	 * addDirectMember accepts only these predicates, and removeMembers and getMembers scan every
	 * one of them.
	 */
	static final Set<Uri> VALID_MEMBER_PREDICATES = new HashSet<Uri>(Arrays.asList(RdfConstants.PD_EXT_ITEM_VERSION, RdfConstants.PD_ITEM, RdfConstants.PD_EXT_BRANCH, RdfConstants.PD_CONFIGURATION_VERSION));

	/* Used by fillResourceCache() to cache resources retrieved for the collection's members. */
	private ResourceCache resourceCache;

	/**
	 * Create a new persisted named collection resource
	 */
	protected InternalNamedCollectionResource() {
		super(RdfConstants.PD_EXT_RDF_TYPE_NAMED_COLLECTION,
				RdfConstants.PD_EXT_NAMED_COLLECTION,
				ModelFactory.createDefaultModel());
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_NAMED_COLLECTION);
	}

	/**
	 * Add this resource into this collection
	 * @throws ProductDefinitionException
	 */
	void addDirectMember(AbstractPdRdfResource resource)
			throws ProductDefinitionException {
		Uri memberPredicate = resource.getPredicateToThisResource();
		Uri memberUri = resource.getFrontsideUri();
		if (!VALID_MEMBER_PREDICATES.contains(memberPredicate)) {
			throw new ProductDefinitionInternalException (new PdError (
					ErrorDefinition.INVALID_RESOURCE_FOR_COLLECTION_MEMBER, memberUri.asUriString()));
		}
		addMember(memberPredicate, memberUri);
	}

	/**
	 * Add this resource into this collection
	 */
	private void addMember(Uri memberPredicate, Uri memberUri) {
		Model model = this.getModel();
		// Re-adding an existing member does nothing, so the original dcterms:created date is kept.
		if (!ModelUtils.statementExists(model, Uri.EMPTY, memberPredicate, memberUri)){
			Map<Uri,RDFNode> reifiedData = new HashMap<Uri,RDFNode>();
			reifiedData.put(RdfConstants.DCTERMS_CREATED, ModelUtils.createTypedLiteralForCurrentDateTime());
			// The reified dcterms:created value is required later, because getMembersWithDateAdded
			// throws when it is missing.
			ModelUtils.addStatementForObjectUriWithReification(model, Uri.EMPTY, memberPredicate, memberUri, reifiedData);
		}
	}

	/**
	 * Add data from this embedded resource into this collection
	 * @throws ProductDefinitionException
	 */
	void addEmbeddedMember(Uri memberUri, AbstractPdRdfResource resource)
			throws ProductDefinitionException {

		Uri rdfType = resource.getRdfTypeForEmbeddedResourceAbsoluteUri(memberUri);
		// Only embedded branches are accepted; a null or any other type is rejected.
		if (rdfType != null && rdfType.equals(RdfConstants.PD_EXT_RDF_TYPE_BRANCH)){
			addMember(RdfConstants.PD_EXT_BRANCH, memberUri);
		} else {
			throw new ProductDefinitionInternalException (new PdError (
					ErrorDefinition.INVALID_RESOURCE_FOR_COLLECTION_MEMBER, memberUri.asUriString()));
		}
	}

	/**
	 * Remove members from this collection
	 */
	void removeMembers(Collection<Uri> removeMemberUris) {
		Model model = this.getModel();
		for (Uri removeMemberUri : removeMemberUris) {
			for (Uri memberPredicate : VALID_MEMBER_PREDICATES) {
				// A URI is removed under every member predicate together with its reification.
				// URIs that are not members are ignored.
				if (ModelUtils.statementExists(model, Uri.EMPTY, memberPredicate, removeMemberUri)){
					ModelUtils.removeStatementForObjectUriWithReification(model, Uri.EMPTY, memberPredicate, removeMemberUri);
				}
			}
		}
	}

	private Set<Uri> getMembers(Uri predicate) throws ProductDefinitionException {
		return new HashSet<Uri>(getObjectUris(predicate, false));
	}

	private Map<Uri,Date> getMembersWithDateAdded(Uri predicate) throws ProductDefinitionException {
		Map<Uri,Date> membersAndCreateTime = new HashMap<Uri,Date>();
		Model model = this.getModel();
		for (Uri memberUri : getMembers(predicate)) {
			Map<Uri, RDFNode> reifiedData = ModelUtils.getReifiedDataForStatementWithObjectUri(model, Uri.EMPTY, predicate, memberUri);
			// A member without a creation date is an internal error rather than being skipped.
			if (!reifiedData.containsKey(RdfConstants.DCTERMS_CREATED)) {
				throw new ProductDefinitionInternalException (new PdError (
						ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "Collection member is missing reified statement for dcterms:created"));
			}
			Literal literal = reifiedData.get(RdfConstants.DCTERMS_CREATED).asLiteral();
			try {
				membersAndCreateTime.put(memberUri, ModelUtils.getDateFromLiteral(literal));
			} catch (ModelUtils.IncorrectDataTypeException e) {
				throw new ProductDefinitionInternalException(e.getError(getFrontsideUriForErrorReporting(), Uri.EMPTY, predicate));
			}
		}
		return membersAndCreateTime;
	}

	/**
	 * Get the item version uris belonging to this collection
	 * @throws ProductDefinitionException
	 */
	public Set<Uri> getItemVersionMembers()
			throws ProductDefinitionException {
		return getMembers(RdfConstants.PD_EXT_ITEM_VERSION);
	}

	/**
	 * Get the item version uris belonging to this collection and the dates they were added.
	 * @throws ProductDefinitionException
	 */
	public Map<Uri,Date> getItemVersionMembersWithDateAdded()
			throws ProductDefinitionException{
		return getMembersWithDateAdded(RdfConstants.PD_EXT_ITEM_VERSION);
	}

	/**
	 * Get the item uris belonging to this collection
	 * @throws ProductDefinitionException
	 */
	public Set<Uri> getItemMembers()
			throws ProductDefinitionException {
		return getMembers(RdfConstants.PD_ITEM);
	}

	/**
	 * Get the item uris belonging to this collection and the dates they were added.
	 * @throws ProductDefinitionException
	 */
	public Map<Uri,Date> getItemMembersWithDateAdded()
			throws ProductDefinitionException{
		return getMembersWithDateAdded(RdfConstants.PD_ITEM);
	}

	/**
	 * Get the branch uris belonging to this collection
	 * @throws ProductDefinitionException
	 */
	public Set<Uri> getBranchMembers()
			throws ProductDefinitionException {
		return getMembers(RdfConstants.PD_EXT_BRANCH);
	}

	/**
	 * Get the branch uris belonging to this collection and the dates they were added.
	 * @throws ProductDefinitionException
	 */
	public Map<Uri,Date> getBranchMembersWithDateAdded()
			throws ProductDefinitionException{
		return getMembersWithDateAdded(RdfConstants.PD_EXT_BRANCH);
	}

	/**
	 * Get the configuration uris belonging to this collection
	 * @throws ProductDefinitionException
	 */
	public Set<Uri> getConfigurationMembers()
			throws ProductDefinitionException {
		return getMembers(RdfConstants.PD_CONFIGURATION_VERSION);
	}

	/**
	 * Get the configuration uris belonging to this collection and the dates they were added.
	 * @throws ProductDefinitionException
	 */
	public Map<Uri,Date> getConfigurationMembersWithDateAdded()
			throws ProductDefinitionException{
		return getMembersWithDateAdded(RdfConstants.PD_CONFIGURATION_VERSION);
	}

	/**
	 * Get the tip item version uris belonging to this collection as determined by the collection's branch members
	 * @throws ProductDefinitionException
	 */
	public Set<Uri> getTipItemVersionsForBranchMembers()
			throws ProductDefinitionException {

		Set<Uri> tipItemVersions = new HashSet<Uri>();
		for (Uri branchUri : getBranchMembers()) {
			// fillResourceCache must have run first, because resourceCache is null until it does.
			// Stripping the branch URI's fragment gives the item resource URI, and branches
			// missing from the item are skipped.
			InternalItemResource itemResource = resourceCache.getItemResource(branchUri.withoutFragment());
			Branch branch = itemResource.getBranch(branchUri);
			if (branch != null) {
				tipItemVersions.add(branch.getTipItemVersionUri());
			}
		}
		return tipItemVersions;
	}

	/**
	 * Get the tip item version uris and dates they were added belonging to this collection as determined by
	 * the collection's branch members
	 * @throws ProductDefinitionException
	 */
	public Map<Uri,Date> getTipItemVersionsForBranchMembersWithDateAdded()
			throws ProductDefinitionException {

		Map<Uri,Date> tipItemVersionsWithDateAdded = new HashMap<Uri,Date>();
		for (Map.Entry<Uri,Date> entry : getBranchMembersWithDateAdded().entrySet()) {
			Uri branchUri = entry.getKey();
			InternalItemResource itemResource = resourceCache.getItemResource(branchUri.withoutFragment());
			Branch branch = itemResource.getBranch(branchUri);
			if (branch != null) {
				// If two branches share a tip, only one date survives, and which one depends on
				// HashMap iteration order.
				tipItemVersionsWithDateAdded.put(branch.getTipItemVersionUri(),entry.getValue());
			}
		}
		return tipItemVersionsWithDateAdded;
	}

	/**
	 * Get the uris of all members including branches
	 * @throws ProductDefinitionException
	 */
	public Set<Uri> getMembers()
			throws ProductDefinitionException{
		Set<Uri> members = new HashSet<Uri>();
		for (Uri memberPredicate : VALID_MEMBER_PREDICATES) {
			members.addAll(getMembers(memberPredicate));
		}
		return members;
	}

	/**
	 * Get the storage resource for the members
	 * @return the member uris without their fragments
	 * @throws ProductDefinitionException
	 */
	private Set<Uri> getStorageResourceMembers()
			throws ProductDefinitionException {
		Set<Uri> members = new HashSet<Uri>();
		for (Uri directMember : getMembers()) {
			// Several members inside one storage resource, differing only in fragment, collapse to
			// a single fetch.
			members.add(directMember.withoutFragment());
		}
		return members;
	}

	/**
	 * Get the uris of all members including branches and dates they were added.
	 * @return the member uris belonging to this collection with the dates they were added
	 * @throws ProductDefinitionException
	 */
	public Map<Uri,Date> getMembersWithDateAdded()
			throws ProductDefinitionException
	{
		Map<Uri,Date> membersWithDateAdded = new HashMap<Uri,Date>();
		for (Uri memberPredicate : VALID_MEMBER_PREDICATES) {
			// A URI held under two predicates keeps the date from whichever predicate the HashSet
			// iterates last.
			membersWithDateAdded.putAll(getMembersWithDateAdded(memberPredicate));
		}
		return membersWithDateAdded;
	}

	void fillResourceCache(ResourceCache resourceCache)
			throws ProductDefinitionException {

		this.resourceCache = resourceCache;
		// get all storage resources belonging to this collection
		List<GetResourceRequest> getRequests = GetResourceRequest.getGetResourceRequests(getStorageResourceMembers(), AbstractPdRdfResource.class);
		ProductDefinitionUtils.executeResourceRequests(getRequests);
		Set<Uri> itemVersionUris = new HashSet<Uri>();
		for(GetResourceRequest getRequest : getRequests){
			AbstractPdRdfResource resource = getRequest.getAbstractPdRdfResource();
			// Item versions are not added to the cache here. They are loaded below together with
			// the branch tips, and their display-only properties are filled at that point.
			if (resource instanceof ItemVersionResource){
				// keep note of those that are itemversions
				itemVersionUris.add(resource.getFrontsideUri());
			}
			else {
				// add those that are not itemversions to the resource cache
				resourceCache.addResource(resource);
			}
		}
		// add the tip item versions for all the collection's branches
		for (Uri branchUri : getBranchMembers()) {
			// This relies on the item resources that the loop above added to the cache.
			InternalItemResource itemResource = resourceCache.getItemResource(branchUri.withoutFragment());
			Branch branch = itemResource.getBranch(branchUri);
			if (branch != null) {
				itemVersionUris.add(branch.getTipItemVersionUri());
			}
		}
		// The batch fetch and the property fill are skipped when there are no item versions.
		if (!itemVersionUris.isEmpty()) {
			// Get the itemversions into the resource cache
			// and fill in their cached display-only properties.
			ResourceUtils.getResources(itemVersionUris, ItemVersionResource.class, resourceCache);
			ItemVersionUtils.fillCachedDisplayOnlyProperties(itemVersionUris, ProductDefinitionUtils.getCurrentUser(), resourceCache);
		}
	}
}
