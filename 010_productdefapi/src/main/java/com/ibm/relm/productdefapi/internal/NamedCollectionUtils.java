package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.NamedCollectionResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Utilities for manipulating named collections
 */
public final class NamedCollectionUtils {

	/**
	 * Transaction description passed to createResource by both the global and the project-area
	 * create paths.
	 */
	private static final String descriptionForTransaction ="namedCollection";

	private NamedCollectionUtils() {
		// Throwing here also blocks instantiation through reflection, not only through the private
		// modifier.
		throw new UnsupportedOperationException("Do not instantiate.");
	}

	/**
	 * Creates or updates a named collection
	 *
	 * @param collectionName
	 *            the name of the collection resource
	 * @param addMemberUris
	 *            the URIs of the resources to add; cannot be null
	 * @throws ProductDefinitionException
	 */
	static Uri addMembersToNamedCollection(String collectionName, Set<Uri> addMemberUris)
			throws ProductDefinitionException {

		UserPrivateDataUtils.validateName(collectionName);
		if (addMemberUris == null) {
			throw new NullPointerException("null addMemberUris");
		}

		Uri user = ProductDefinitionUtils.getCurrentUser();

		NamedCollectionResource namedCollectionResource = getNamedCollectionCreateIfNecessary(user, collectionName);

		namedCollectionResource.addContributor();
		namedCollectionResource.setModified();

		/**
		 * Build requests for the members and for the resources that contain
		 * the embedded fragments.
		 */
		Map<Uri, GetResourceRequest> requestForUri = new HashMap<Uri, GetResourceRequest>();
		Set<Uri> directMembers = new HashSet<Uri>();
		Set<Uri> embeddedMembers = new HashSet<Uri>();
		for (Uri uri : addMemberUris) {
			// A fragment marks an embedded member that lives inside another resource. A URI
			// without one is a direct member.
			if (uri.getFragment() == null) {
				directMembers.add(uri);
			} else {
				embeddedMembers.add(uri);
			}

			// Every URI maps to the request for its fragment-less document, so a#x, a#y and a all
			// share one request for a.
			Uri uriWithoutFragment = uri.withoutFragment();
			if (!requestForUri.containsKey(uriWithoutFragment)) {
				requestForUri.put(uriWithoutFragment, new GetResourceRequest(uriWithoutFragment,
						AbstractPdRdfResource.class));
			}
			// For a direct member the URI equals its fragment-less form, so this only adds entries
			// for embedded members.
			if (!requestForUri.containsKey(uri)) {
				requestForUri.put(uri, requestForUri.get(uriWithoutFragment));
			}
		}

		/**
		 * Fetch all the members to be added to the collection. Requests shared
		 * by several URIs are executed only once.
		 */
		Set<GetResourceRequest> getRequests = new HashSet<GetResourceRequest>(requestForUri.values());
		// Members are fetched once, before the retry loop. A retry refetches only the collection
		// and reuses these results.
		ProductDefinitionUtils.executeResourceRequests(getRequests);

		int maxAttempts = ProductDefinitionProperties.getIfMatchMaximumAttempts();
		// With maxAttempts 3, attempts 1 to 3 try the update and the fourth pass throws. If
		// maxAttempts is below 1, the collection may already exist but is never updated.
		for (int numberOfAttempts = 1; true; numberOfAttempts++) {
			if (numberOfAttempts > maxAttempts) {
				throw new ProductDefinitionInternalException(Arrays.asList(
						new PdError(ErrorDefinition.RESOURCE_CONTENTION), new PdError(
								ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE, Arrays
										.asList(namedCollectionResource.getFrontsideUriForErrorReporting(),
												maxAttempts))));
			}

			// Add the members
			InternalNamedCollectionResource internalNamedCollectionResource = (InternalNamedCollectionResource) namedCollectionResource;
			for (Uri directMember : directMembers) {
				AbstractPdRdfResource resource = (AbstractPdRdfResource) (requestForUri.get(directMember)
						.getResource());
				// Members are added to whichever collection copy is current. After a refetch they
				// are added again to the fresh copy.
				internalNamedCollectionResource.addDirectMember(resource);
			}

			for (Uri embeddedMember : embeddedMembers) {
				AbstractPdRdfResource resource = (AbstractPdRdfResource) (requestForUri.get(embeddedMember)
						.getResource());
				// The full URI, fragment included, goes with the containing resource so the
				// fragment can be addressed within it.
				internalNamedCollectionResource.addEmbeddedMember(embeddedMember, resource);
			}

			// Update the resource
			try {
				ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(namedCollectionResource));
				return namedCollectionResource.getFrontsideUri();
			} catch (ProductDefinitionException exception) {
				// A 412 means the stored version no longer matches the one this copy was read
				// from. The collection is read again and the changes are reapplied; any other
				// status ends the operation.
				if (exception.getStatusLineForFirstInternalError().getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED) {
					// the If-Match string is incorrect, try again
					namedCollectionResource = getNamedCollectionCreateIfNecessary(user, collectionName);
					namedCollectionResource.addContributor();
					namedCollectionResource.setModified();
				} else {
					throw exception;
				}
			}
		}
	}

	/**
	 * Removes members from a named collection
	 *
	 * @param collectionName
	 *            the name of the collection resource
	 * @param removeMemberUris
	 *            the URIs of the resources to remove; cannot be null or empty
	 * @throws ProductDefinitionException
	 */
	static Uri removeMembersFromNamedCollection(String collectionName, Set<Uri> removeMemberUris)
			throws ProductDefinitionException {

		UserPrivateDataUtils.validateName(collectionName);
		if (removeMemberUris == null) {
			throw new NullPointerException("null removeMemberUris");
		}
		// Unlike adding, which accepts an empty set, removal rejects one.
		if (removeMemberUris.isEmpty()) {
			throw new IllegalArgumentException("empty removeMemberUris");
		}

		Uri user = ProductDefinitionUtils.getCurrentUser();
		// Removal never creates the collection, so a missing collection is an error here.
		NamedCollectionResource namedCollectionResource = getProjectAreaSpecificNamedCollection(user, collectionName);
		if (namedCollectionResource == null) {
			throw new ProductDefinitionInternalException(new PdError(
					ErrorDefinition.NAMED_COLLECTION_FOR_USER_DOES_NOT_EXIST, Arrays.asList(user.asUriString(),
							collectionName)));
		}

		int maxAttempts = ProductDefinitionProperties.getIfMatchMaximumAttempts();
		for (int numberOfAttempts = 1; true; numberOfAttempts++) {
			if (numberOfAttempts > maxAttempts) {
				throw new ProductDefinitionInternalException(Arrays.asList(
						new PdError(ErrorDefinition.RESOURCE_CONTENTION), new PdError(
								ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE, Arrays
										.asList(namedCollectionResource.getFrontsideUriForErrorReporting(),
												maxAttempts))));
			}

			// Inside the loop, so each refetched copy is marked as contributed to and modified
			// before it is written.
			namedCollectionResource.addContributor();
			namedCollectionResource.setModified();

			// Remove the members
			InternalNamedCollectionResource internalNamedCollectionResource = (InternalNamedCollectionResource) namedCollectionResource;
			// Reapplied on every attempt, because a refetch replaces the copy that held the
			// earlier removal.
			internalNamedCollectionResource.removeMembers(removeMemberUris);

			// Update the resource
			try {
				ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(namedCollectionResource));
				return namedCollectionResource.getFrontsideUri();
			} catch (ProductDefinitionException exception) {
				if (exception.getStatusLineForFirstInternalError().getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED) {
					// the If-Match string is incorrect, try again
					namedCollectionResource = getProjectAreaSpecificNamedCollection(user, collectionName);
					if (namedCollectionResource == null) {
						throw new ProductDefinitionInternalException(new PdError(
								ErrorDefinition.NAMED_COLLECTION_FOR_USER_DOES_NOT_EXIST, Arrays.asList(
										user.asUriString(), collectionName)));
					}
				} else {
					throw exception;
				}
			}
		}
	}

	/**
	 * Fetches the named collection of the current user in the context of the
	 * current project area. If the optional resource cache is supplied, it is
	 * filled from the collection.
	 * <p>
	 * If the collection has a security context and is not yet registered in
	 * the user context for the project area, all project area specific named
	 * collections of the user are added to the user context.
	 *
	 * @return a collection resource; never null
	 * @throws ProductDefinitionException
	 *             if collection does not exist
	 */
	static NamedCollectionResource getNamedCollection(String collectionName, ResourceCache resourceCache)
			throws ProductDefinitionException {

		// Lookup is scoped to the current project area; a collection of the same name in another
		// area is not found.
		UserPrivateDataUtils.validateName(collectionName);

		Uri user = ProductDefinitionUtils.getCurrentUser();

		NamedCollectionResource namedCollection = getProjectAreaSpecificNamedCollection(user, collectionName);
		if (namedCollection == null) {
			throw new ProductDefinitionInternalException(new PdError(
					ErrorDefinition.NAMED_COLLECTION_FOR_USER_DOES_NOT_EXIST, Arrays.asList(user.asUriString(),
							collectionName)));
		}

		// The cache is optional; null skips filling it.
		if (resourceCache != null) {
			((InternalNamedCollectionResource) namedCollection).fillResourceCache(resourceCache);
		}

		/**
		 * For a collection with a security context, make sure the user context
		 * knows the collections of the current project area.
		 */
		if (((InternalNamedCollectionResource) namedCollection).getSecurityContext() != null) {
			// Only collections with a security context are registered in the user context; global
			// ones, created without one, skip this step.
			UserContextResource userContext = UserContextResource.getUserContextResource(user);
			Uri projectArea = ProductDefinitionUtils.getApiContextProjectArea(true);
			// The full scan runs only when this collection is missing from the project area's
			// list, and it registers every missing collection at once.
			if (!userContext.getNamedCollections(projectArea).contains(namedCollection.getFrontsideUri())) {
				addAllProjectSpecificNamedCollectionsToUserContext(user, projectArea, userContext);
			}
		}

		return namedCollection;
	}

	/**
	 * Associates the resource associated with the specified project area for
	 * each project area specific named collection by name in the user context.
	 *
	 * @param user
	 *            the user to work with; cannot be null
	 * @param projectArea
	 *            the project area to work with
	 * @param userContext
	 *            the user context to update
	 * @throws ProductDefinitionException
	 */
	private static void addAllProjectSpecificNamedCollectionsToUserContext(Uri user, Uri projectArea,
			UserContextResource userContext) throws ProductDefinitionException {

		// Tracks whether anything changed, so the user context is written only when at least one
		// collection was added.
		boolean added = false;
		// The names come from the current user.
		for (String name : getNamedCollectionNames()) {
			NamedCollectionResource namedCollection = getNamedCollection(user, projectArea, name);
			// A name with no collection in this project area yields null and is skipped.
			if (namedCollection != null) {
				if (!userContext.getNamedCollections(projectArea).contains(namedCollection.getFrontsideUri())) {
					userContext.addMember(namedCollection, projectArea);
					added = true;
				}
			}
		}
		if (added) {
			ResourceUtils.updateResource(userContext);
		}
	}

	/**
	 * Determines if a named collection exists
	 *
	 * @param collectionName
	 *            the name to check
	 * @return true if the named collection exists; false otherwise
	 * @throws ProductDefinitionException
	 *             if there is problem accessing the repository
	 */
	static boolean namedCollectionExists(String collectionName) throws ProductDefinitionException {

		UserPrivateDataUtils.validateName(collectionName);

		Uri user = ProductDefinitionUtils.getCurrentUser();
		Uri projectContext = ProductDefinitionUtils.getApiContextProjectArea(true);

		// Only the current project area is checked. Repository errors other than a missing
		// resource propagate.
		NamedCollectionResource namedCollectionResource = getNamedCollection(user, projectContext, collectionName);
		if (namedCollectionResource != null) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the names of the named collections for the current user
	 *
	 * @return the names
	 */
	public static Set<String> getNamedCollectionNames() throws ProductDefinitionException {

		return UserPrivateDataUtils.getNames(RdfConstants.PD_EXT_RDF_TYPE_NAMED_COLLECTION,
				ProductDefinitionUtils.getCurrentUser());
	}

	/**
	 * Gets the URI that a named collection resource should have, for a given
	 * user, project area and collection name
	 *
	 * @param user
	 *            the user; cannot be null
	 * @param projectArea
	 *            the project area to work with; or null
	 * @param collectionName
	 *            the name of the collection resource
	 * @return the uri for the collection
	 * @throws ProductDefinitionException
	 */
	private static Uri getUriForNamedCollection(Uri user, Uri projectArea, String collectionName)
			throws ProductDefinitionException {

		// The URI is derived only from the prefix, user, project area and name, so two creates
		// with the same inputs target the same URI and conflict.
		String resourceName = UserPrivateDataUtils.getResourceNameForNamedResource(
				"collection_", user, projectArea, collectionName, true);
		return ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri(resourceName);
	}

	/**
	 * Fetches a named collection resource, returning null if the collection
	 * does not exist
	 *
	 * @param user
	 *            the user to work with; cannot be null
	 * @param projectArea
	 *            the project area to work with or null
	 * @param collectionName
	 *            the name of the collection resource
	 * @return the collection resource or null if the collection resource does
	 *         not exist
	 * @throws ProductDefinitionException
	 */
	static NamedCollectionResource getNamedCollection(Uri user, Uri projectArea, String collectionName)
			throws ProductDefinitionException {

		Uri collectionUri = getUriForNamedCollection(user, projectArea, collectionName);

		GetResourceRequest getRequest = new GetResourceRequest(collectionUri, NamedCollectionResource.class);
		try {
			ProductDefinitionUtils.executeResourceRequest(getRequest);
			return getRequest.getNamedCollectionResource();
		} catch (ProductDefinitionException exception) {
			// Only a missing resource maps to null; every other failure is rethrown.
			if (exception.getFirstInternalErrorDefinition().equals(ErrorDefinition.RESOURCE_DOES_NOT_EXIST)) {
				return null;
			}
			throw exception;
		}
	}

	private static NamedCollectionResource getProjectAreaSpecificNamedCollection(Uri user, String collectionName)
			throws ProductDefinitionException {

		// Uses the project area of the current API context.
		Uri projectContext = ProductDefinitionUtils.getApiContextProjectArea(true);
		return getNamedCollection(user, projectContext, collectionName);
	}

	/**
	 * Creates a named collection resource without a project area security
	 * context.
	 *
	 * @param user
	 *            the user to work with; cannot be null
	 * @param collectionName
	 *            the name to give the collection
	 * @param members
	 *            the initial members; can be empty
	 * @return the named collection resource
	 * @throws ProductDefinitionException
	 *             if the collection cannot be created for a variety of reasons
	 * @throws UserPrivateDataUtils.ResourceNameConflictException
	 *             if the collection cannot be created because another named
	 *             collection with the same name already exists
	 */
	public static NamedCollectionResource createGlobalNamedCollection(Uri user, String collectionName,
			Collection<ItemVersionResource> members) throws ProductDefinitionException,
			UserPrivateDataUtils.ResourceNameConflictException {

		// No security context is set, which is what makes this collection global.
		NamedCollectionResource namedCollectionResource = new NamedCollectionResource(user, collectionName);
		namedCollectionResource.setCreated();
		// Unlike the project-area path, no user context is passed, so nothing registers the
		// collection there.
		UserPrivateDataUtils.createResource(namedCollectionResource, descriptionForTransaction,
				"collection_", false, null);

		// members must be non-null. Members are added only after the create, so they need a second
		// write, which is skipped when there are none.
		if (!members.isEmpty()) {
			for (ItemVersionResource member : members) {
				((InternalNamedCollectionResource) namedCollectionResource).addDirectMember(member);
			}
			// There is no retry on a 412 here, unlike the add and remove paths.
			ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(namedCollectionResource));
		}

		return namedCollectionResource;
	}

	/**
	 * Obtains the named collection of the user for the current project area
	 * context, creating it with that project area as security context if it
	 * does not exist. If a collection with the same name was created
	 * concurrently, that collection is returned.
	 *
	 * @param user
	 *            the privileged user
	 * @param collectionName
	 *            the name of the collection within the collection container for
	 *            this user for this project area context
	 * @return a named collection resource; never null
	 * @throws ProductDefinitionException
	 */
	private static NamedCollectionResource getNamedCollectionCreateIfNecessary(Uri user, String collectionName)
			throws ProductDefinitionException {

		Uri projectContext = ProductDefinitionUtils.getApiContextProjectArea(true);

		NamedCollectionResource namedCollectionResource = getProjectAreaSpecificNamedCollection(user, collectionName);
		if (namedCollectionResource != null) {
			return namedCollectionResource;
		}

		// The user context is fetched before creating, so the new collection can be registered in
		// it during the create.
		UserContextResource userContext = UserContextResource.getUserContextResource(user);

		/**
		 * We did not find a named collection so create it
		 */
		namedCollectionResource = new NamedCollectionResource(user, collectionName);
		((InternalNamedCollectionResource) namedCollectionResource).setSecurityContext(projectContext);
		namedCollectionResource.setCreated();
		try {
			UserPrivateDataUtils.createResource(namedCollectionResource, descriptionForTransaction,
					"collection_", true, userContext);
			return namedCollectionResource;
		} catch (UserPrivateDataUtils.ResourceNameConflictException exception) {
			/**
			 * Due to concurrent requests another named collection has been
			 * created with the same name, user and project area context.
			 */
			namedCollectionResource = getNamedCollection(user, projectContext, collectionName);
			// If the collection is gone again by the time it is reread, the original conflict is
			// reported.
			if (namedCollectionResource != null) {
				return namedCollectionResource;
			}
			throw exception.getProductDefinitionException();
		}
	}

	/**
	 * Finds the named collections that reference the specified resources and
	 * removes the members from the collection
	 *
	 * @param membersToRemove
	 *            the members to remove
	 * @param transaction
	 *            the transaction to use for the updates
	 * @throws ProductDefinitionException
	 */
	static void removeReferencesToMembersFromAllNamedCollections(Collection<Uri> membersToRemove,
			ResourceTransaction transaction) throws ProductDefinitionException {

		/**
		 * Find the named collections that have a containment relationship to
		 * one of the resources being deleted
		 */
		Map<String, Object> queryArguments = new HashMap<String, Object>();
		// All members go into one query instead of one query per member.
		queryArguments.put("member", membersToRemove);
		queryArguments.put("memberPredicate", InternalNamedCollectionResource.VALID_MEMBER_PREDICATES);
		// Names the output variable that is read back from each binding below.
		queryArguments.put("namedCollection", new SparqlVariable("namedCollection"));

		List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.NAMED_COLLECTIONS_REFERENCING_MEMBERS, queryArguments);

		/**
		 * Extract the collections from query results
		 */
		Set<Uri> collectionsToUpdate = new HashSet<Uri>();
		// The set removes duplicates when a collection references several of the members.
		for (QueryResult queryResult : queryResults) {
			QueryResult.Binding binding = queryResult.getBindings().get("namedCollection");
			collectionsToUpdate.add(new Uri(binding.getValue()));
		}

		// Returns before any fetch or client switch when no collection is affected.
		if (collectionsToUpdate.isEmpty()) {
			return;
		}

		/**
		 * Fetch the collections
		 */
		List<GetResourceRequest> getRequests = GetResourceRequest.getGetResourceRequests(collectionsToUpdate,
				NamedCollectionResource.class);
		ProductDefinitionUtils.executeResourceRequests(getRequests);

		List<NamedCollectionResource> namedCollectionResources = new ArrayList<NamedCollectionResource>();
		for (GetResourceRequest getRequest : getRequests) {
			NamedCollectionResource namedCollectionResource = getRequest.getNamedCollectionResource();
			((InternalNamedCollectionResource) namedCollectionResource).removeMembers(membersToRemove);
			namedCollectionResource.setModified();
			namedCollectionResources.add(namedCollectionResource);
		}

		// The caller's client and context are saved first so the finally block can restore them.
		HttpClient oldClient = ProductDefinitionUtils.getHttpClient();
		HttpContext oldContext = ThreadContext.get();
		try {
			/**
			 * Set the HTTP client and HTTP context for administrative RDF
			 * repository access; the previous ones are restored afterwards.
			 */
			ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
			// The admin context is bound to the thread and stays in effect until the finally
			// block.
			ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());

			// Updates run in the caller's transaction. There is no If-Match retry on this path.
			List<UpdateResourceRequest> updateRequests = UpdateResourceRequest.getUpdateResourceStorageRequests(
					namedCollectionResources, transaction, null);
			ProductDefinitionUtils.executeResourceRequests(updateRequests);
		} finally {
			ProductDefinitionUtils.setHttpClient(oldClient);
			// Restored even when the update fails, so the thread does not keep the admin context.
			ThreadContext.set(oldContext);
		}
	}

	/**
	 * Deletes a named collection
	 *
	 * @param collectionName
	 *            the name of the collection resource to delete
	 * @return the front side URI of the deleted collection
	 * @throws ProductDefinitionException
	 */
	public static Uri deleteNamedCollection(String collectionName) throws ProductDefinitionException {

		Uri user = ProductDefinitionUtils.getCurrentUser();
		NamedCollectionResource namedCollectionResource = getNamedCollection(user,
				ProductDefinitionUtils.getApiContextProjectArea(true), collectionName);
		if (namedCollectionResource == null) {
			throw new ProductDefinitionInternalException(new PdError(
					ErrorDefinition.NAMED_COLLECTION_FOR_USER_DOES_NOT_EXIST, Arrays.asList(user.asUriString(),
							collectionName)));
		}
		// The URI is captured before deletion so it can be returned afterwards.
		Uri collectionUri = namedCollectionResource.getFrontsideUri();
		UserPrivateDataUtils.deleteResource(namedCollectionResource,
				UserContextResource.getUserContextResource(user));

		return collectionUri;
	}
}
