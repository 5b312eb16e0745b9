package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.NamedCollectionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Upgrade step to migrate named collections to user contexts for 4.0.5.
 * 
 * During execution first a query is performed to find all project areas and
 * their member users. Then for each member user the named collections created
 * by that user are added as members of the user's context.
 */
class UpgradeStepNamedCollectionsFor405 extends AbstractUpgradeStep {

	/**
	 * Create this upgrade step.
	 */
	UpgradeStepNamedCollectionsFor405() {
		super("4.0.5_UPGRADE_NAMED_COLLECTIONS", false);
	}

	@Override
	void performUpgrade() throws ProductDefinitionException {
		// The project-to-members map is fetched once, before any user is processed.
		Map<Uri, Set<Uri>> projectsAndMembers = getProjectsAndMembers();

		// A user who belongs to several project areas appears once in the union, so that user's
		// collections are added only once.
		for (Uri user : getUsersForAllProjectAreas(projectsAndMembers)) {
			processNamedCollectionsForUser(projectsAndMembers, user);
		}
		reportResourcesModified();
	}

	/**
	 * Get project areas and their member users.
	 * 
	 * @return Map containing all project areas and their member users.
	 */
	private Map<Uri, Set<Uri>> getProjectsAndMembers()
			throws ProductDefinitionException {
		// The lookup runs in an admin API operation that the finally block ends even if it throws.
		ProductDefinitionUtils.startApiOperationWithoutVvc(
				ProductDefinitionUtils.getAdminHttpClient(),
				"UpgradeStepNamedCollectionsFor405.getProjectsAndMembers", null); //$NON-NLS-1$

		try {
			return ProjectAreaUtils.getProjectsAndMembers(true);
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	/**
	 * Get a set of all users that are members of the project areas.
	 * 
	 * @param projectsAndMembers
	 *            Map containing all project areas and their member users.
	 * @return Set containing all members of the project areas.
	 */
	private Set<Uri> getUsersForAllProjectAreas(
			Map<Uri, Set<Uri>> projectsAndMembers) {
		Set<Uri> users = new HashSet<Uri>();
		// The result is the union of all members. For example, {A: {u1, u2}, B: {u2, u3}} gives
		// {u1, u2, u3}.
		for (Set<Uri> usersForProjectArea : projectsAndMembers.values()) {
			users.addAll(usersForProjectArea);
		}
		return users;
	}

	/**
	 * Process the named collections for a user by adding all of the named
	 * collections created by the user to the user's context.
	 * 
	 * @param projectsAndMembers
	 *            Map containing project area to member user mappings.
	 * @param user
	 *            The URI of the user to process named collections for.
	 */
	private void processNamedCollectionsForUser(
			final Map<Uri, Set<Uri>> projectsAndMembers, final Uri user)
			throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this,
				"Update user context for user " + user) { //$NON-NLS-1$
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()
					throws ProductDefinitionException {
				// Query for all named collections created by this user.
				Set<Uri> namedCollectionUris = QueryUtils
						.queryResourcesOfSpecifiedTypeAndCreator(
								RdfConstants.PD_EXT_RDF_TYPE_NAMED_COLLECTION, user, null);

				// A user with no named collections gets an empty request list, and that user's
				// context is neither loaded nor updated.
				if (!namedCollectionUris.isEmpty()) {
					// Add the named collection(s) to the user context.
					UserContextResource userContext = UserContextResource
							.getUserContextResource(user);
					// All of the user's collections are loaded in one call into a fresh cache,
					// then read back from it by URI.
					ResourceCache resourceCache = new ResourceCache();
					ResourceUtils.getResources(namedCollectionUris,
							NamedCollectionResource.class, resourceCache);

					for (Uri namedCollectionUri : namedCollectionUris) {
						InternalNamedCollectionResource namedCollection = (InternalNamedCollectionResource) resourceCache
								.getResource(namedCollectionUri);
						// Each collection is added with its own security context.
						userContext.addMember(namedCollection, namedCollection.getSecurityContext());
					}
					// One update request covers the user context, however many collections were
					// added.
					return Collections
							.singletonList((AbstractResourceRequest) new UpdateResourceRequest(
									userContext));
				}
				return Collections.emptyList();
			}
		};
		upgradeAction.execute();
	}
}
