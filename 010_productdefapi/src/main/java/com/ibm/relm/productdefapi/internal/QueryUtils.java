package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that fill a map of named query arguments, run one SparqlQuery and turn each
 * result row into Uri values. Argument values are either fixed inputs or SparqlVariable
 * placeholders. The variable's name is then read back from the row bindings.
 */
public final class QueryUtils {
	
	/**
	 * Keys of the argument maps. Each must match a placeholder name in the SparqlQuery being run,
	 * or the value is not applied.
	 */
	static final String BRANCH_ARGUMENT = "branch"; //$NON-NLS-1$
	static final String CONCEPT_ARGUMENT = "concept"; //$NON-NLS-1$
	static final String CONFIGURATION_ARGUMENT = "configuration"; //$NON-NLS-1$
	static final String CREATOR_ARGUMENT = "creator"; //$NON-NLS-1$
	static final String DIMENSION_ARGUMENT = "dimension"; //$NON-NLS-1$
	static final String EQUIVALENCE_ID_ARGUMENT = "equivalenceId"; //$NON-NLS-1$
	static final String ITEM_ARGUMENT = "item"; //$NON-NLS-1$
	static final String ITEM_VERSION_ARGUMENT = "itemVersion"; //$NON-NLS-1$
	static final String PART_ARGUMENT = "part"; //$NON-NLS-1$
	static final String TITLE_ARGUMENT = "title"; //$NON-NLS-1$
	static final String TYPE_ARGUMENT = "type"; //$NON-NLS-1$
	static final String URI_ARGUMENT = "uri"; //$NON-NLS-1$
	static final String VERSION_ARGUMENT = "version"; //$NON-NLS-1$

	/**
	 * Names of SparqlVariable placeholders and of the result bindings read back. Some share text
	 * with an argument key, such as "item" and "part", so one string serves both roles.
	 */
	static final String CONFIGURATION_VERSION_VARIABLE = "configurationVersion"; //$NON-NLS-1$
	static final String ITEM_VARIABLE = "item"; //$NON-NLS-1$
	static final String ITEM_VERSION_VARIABLE = "itemVersion"; //$NON-NLS-1$
	static final String OWNER_VARIABLE = "owner"; //$NON-NLS-1$
	static final String PART_VARIABLE = "part"; //$NON-NLS-1$
	static final String RESOURCE_VARIABLE = "resource"; //$NON-NLS-1$
	static final String SUCCESSOR_VARIABLE = "successor"; //$NON-NLS-1$
	static final String TIME_ORDER_VARIABLE = "timeOrder"; //$NON-NLS-1$
	static final String TRS_CHANGE_VARIABLE = "trsChange"; //$NON-NLS-1$
	static final String VERSION_VARIABLE = "version"; //$NON-NLS-1$

	/**
	 * Throws even when reached by reflection, so no instance ever exists.
	 */
	private QueryUtils() {
		throw new UnsupportedOperationException("Do not instantiate"); //$NON-NLS-1$
	}

	/**
	 * Returns the URIs for all resources of the specified type.
	 * 
	 * @param type A Uri identifying a resource type.
	 * @param securityContext The context used to query repository context to
	 * narrow the result size.
	 * @return The set of all resources of the specified type.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	public static Set<Uri> queryResourcesOfSpecifiedType(final Uri type,
			final Uri securityContext) throws ProductDefinitionException {
		
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(TYPE_ARGUMENT, type);
		// This variable name and the name passed to getUrisFromQueryResults below must be the
		// same, or every row lookup finds no binding.
		queryArguments.put(RESOURCE_VARIABLE, new SparqlVariable(RESOURCE_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.RESOURCES_OF_SPECIFIED_TYPE, queryArguments, securityContext);
		
		return getUrisFromQueryResults(queryResults, RESOURCE_VARIABLE);
	}

	/**
	 * Collects one binding per row into a set, so repeated rows collapse and no order is kept.
	 * Empty results give an empty set. A row lacking the named binding makes get return null, and
	 * getValue then throws NullPointerException.
	 */
	private static Set<Uri> getUrisFromQueryResults(
			final List<QueryResult> queryResults, final String variableName) {
		final Set<Uri> uris = new HashSet<Uri>();
		for (final QueryResult queryResult : queryResults) {
			uris.add(new Uri(queryResult.getBindings().get(variableName).getValue()));
		}
		
		return uris;
	}
	
	/**
	 * Overloaded version of {@link #queryResourcesOfSpecifiedType(Uri, Uri)}
	 * without the security context argument (uses
	 * <code>null</code> as the context).
	 * 
	 * @param type A Uri identifying a resource type.
	 * @return The set of all resources of the specified type.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	public static Set<Uri> queryResourcesOfSpecifiedType(final Uri type)
			throws ProductDefinitionException {
		// A null security context is passed on as is.
		return queryResourcesOfSpecifiedType(type, null);
	}

	/**
	 * Returns the URIs for all resources of the specified type and creator.
	 * 
	 * @param type A Uri identifying a resource type.
	 * @param creator A Uri identifying the creator user account.
	 * @param securityContext The context used to query repository context to
	 * narrow the result size.
	 * @return The set of all resources of the specified type and creator.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryResourcesOfSpecifiedTypeAndCreator(Uri type, Uri creator,
			Uri securityContext) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(TYPE_ARGUMENT, type);
		queryArguments.put(CREATOR_ARGUMENT, creator);
		queryArguments.put(RESOURCE_VARIABLE, new SparqlVariable(RESOURCE_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.RESOURCES_OF_SPECIFIED_TYPE_AND_CREATOR, queryArguments, securityContext);
		
		return getUrisFromQueryResults(queryResults, QueryUtils.RESOURCE_VARIABLE);
	}

	/**
	 * Returns the URIs for all versioned resources in the repository specified
	 * as a context for an operation that use the specified dimension.
	 * 
	 * @param dimensionUri A Uri identifying a dimension.
	 * @return The set of resources using the dimension.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryVersionedResourcesUsingDimension(final Uri dimensionUri)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(DIMENSION_ARGUMENT, dimensionUri);
		queryArguments.put(RESOURCE_VARIABLE, new SparqlVariable(RESOURCE_VARIABLE));
		// No security context here, because the two-argument executeSparqlSelectQuery is used. The
		// same holds for the queries below that pass only the arguments.
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.VERSIONED_RESOURCES_WITH_BRANCH_NAME_USING_DIMENSION, queryArguments);
		
		return getUrisFromQueryResults(queryResults, RESOURCE_VARIABLE);
	}

	/**
	 * Returns the URIs for all versioned resources in the repository specified
	 * as a context for an operation that use the specified enumeration value.
	 * 
	 * @param enumerationValueUri A Uri identifying an enumeration value.
	 * @return The set of resources using the enumeration value.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryVersionedResourcesUsingEnumerationValue(
			final Uri enumerationValueUri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		// This key is a literal rather than a constant. It must match the placeholder in the
		// enumeration-value query.
		queryArguments.put("enumerationValue", enumerationValueUri);
		queryArguments.put(RESOURCE_VARIABLE, new SparqlVariable(RESOURCE_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.VERSIONED_RESOURCES_WITH_BRANCH_NAME_USING_ENUMERATION_VALUE, queryArguments);

		return getUrisFromQueryResults(queryResults, RESOURCE_VARIABLE);
	}

	/**
	 * Returns the URIs for all direct successors of the specified version.
	 * 
	 * @param versionUri A Uri identifying a version.
	 * @return The set of successor versions.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> querySuccessors(Uri versionUri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(VERSION_ARGUMENT, versionUri);
		queryArguments.put(SUCCESSOR_VARIABLE, new SparqlVariable(SUCCESSOR_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.SUCCESSORS_FOR_VERSION, queryArguments);
		
		return getUrisFromQueryResults(queryResults, SUCCESSOR_VARIABLE);
	}
	
	/**
	 * Returns the URIs for all of the successors of the specified version,
	 * recursively, i.e. all successors, successors of successors, etc.
	 * 
	 * @param versionUri A Uri identifying a version.
	 * @return The set of recursive successor versions.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryRecursiveSuccessors(Uri versionUri) throws ProductDefinitionException {
		// Breadth-first walk over successor links. Example: v1 -> v2, v2 -> v3, v3 -> v1 gives
		// {v2, v3, v1}. The start version is in the result only when a cycle leads back to it.
		final Set<Uri> recursiveSuccessors = new HashSet<Uri>();
		final List<Uri> versionUrisToProcess = new ArrayList<Uri>();
		final Set<Uri> versionUrisProcessed = new HashSet<Uri>();

		versionUrisToProcess.add(versionUri);
		while (!versionUrisToProcess.isEmpty()) {
			// remove(0) takes versions in the order they were queued.
			final Uri versionUriToProcess = versionUrisToProcess.remove(0);
			// Marking before querying keeps a cycle back to this version from queuing it again.
			versionUrisProcessed.add(versionUriToProcess);
			
			// One query runs per processed version, so cost grows with the size of the successor
			// graph.
			final Set<Uri> successors = querySuccessors(versionUriToProcess);
			recursiveSuccessors.addAll(successors);
			for (final Uri successor : successors) {
				// Without this check a cycle would keep the loop running forever.
				if (!versionUrisProcessed.contains(successor)) {
					versionUrisToProcess.add(successor);
				}
			}
		}
		
		return recursiveSuccessors;
	}

	/**
	 * Returns the URIs all of the versions for the specified concept.
	 * 
	 * @param conceptUri A Uri identifying a concept.
	 * @return The set of versions.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	public static Set<Uri> queryVersionsForConcept(Uri conceptUri)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(CONCEPT_ARGUMENT, conceptUri);
		queryArguments.put(VERSION_VARIABLE, new SparqlVariable(VERSION_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.VERSIONS_FOR_CONCEPT, queryArguments);

		return getUrisFromQueryResults(queryResults, VERSION_VARIABLE);
	}

	/**
	 * Returns the URIs for all
	 * parts that reference the specified item.
	 * 
	 * @param itemUri A Uri identifying an item.
	 * @return The set of parts.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryPartsReferencingItem(final Uri itemUri)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(ITEM_ARGUMENT, itemUri);
		// The argument key PART_ARGUMENT carries the SparqlVariable named PART_VARIABLE. Both are
		// "part", and the rows are read by PART_VARIABLE.
		queryArguments.put(PART_ARGUMENT, new SparqlVariable(PART_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.PARTS_REFERENCING_ITEM, queryArguments);
		
		return getUrisFromQueryResults(queryResults, PART_VARIABLE);
	}

	/**
	 * Returns the URIs for all immutable parts that reference the
	 * specified item.
	 * 
	 * @param itemUri A Uri identifying an item.
	 * @return The set of parts.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryImmutablePartsReferencingItem(final Uri itemUri)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(ITEM_ARGUMENT, itemUri);
		queryArguments.put(PART_ARGUMENT, new SparqlVariable(PART_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.IMMUTABLE_PARTS_REFERENCING_ITEM, queryArguments);
		
		return getUrisFromQueryResults(queryResults, PART_VARIABLE);
	}

	/**
	 * Returns the URIs of all immutable parts that reference the
	 * specified configuration.
	 * 
	 * @param configurationUri A Uri identifying a configuration.
	 * @return The set of parts.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryImmutablePartsReferencingConfiguration(
			final Uri configurationUri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(CONFIGURATION_ARGUMENT, configurationUri);
		queryArguments.put(PART_ARGUMENT, new SparqlVariable(PART_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.IMMUTABLE_PARTS_REFERENCING_CONFIGURATION, queryArguments);
		
		return getUrisFromQueryResults(queryResults, PART_VARIABLE);
	}

	/**
	 * Returns the URIs for all mutable configuration versions
	 * with unpinned binding for the specified item.
	 * 
	 * @param itemUri A Uri identifying an item.
	 * @return The set of configuration versions.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryMutableConfigurationVersionsWithUnpinnedBindingForItem(
			final Uri itemUri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(ITEM_ARGUMENT, itemUri);
		queryArguments.put(CONFIGURATION_VERSION_VARIABLE,
				new SparqlVariable(CONFIGURATION_VERSION_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.MUTABLE_CONFIGURATION_VERSIONS_UNPINNED_BINDING_ITEM, queryArguments);
		
		return getUrisFromQueryResults(queryResults, CONFIGURATION_VERSION_VARIABLE);
	}

	/**
	 * Returns the URIs for all mutable configuration versions.
	 * 
	 * @return The set of configuration versions.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryMutableConfigurationVersions() throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		// Only the result variable is bound and there is no input argument, so every mutable
		// configuration version the query matches is returned.
		queryArguments.put(CONFIGURATION_VERSION_VARIABLE,
				new SparqlVariable(CONFIGURATION_VERSION_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.MUTABLE_CONFIGURATION_VERSIONS, queryArguments);
		
		return getUrisFromQueryResults(queryResults, CONFIGURATION_VERSION_VARIABLE);
	}

	/**
	 * Returns the URIs for all mutable configuration versions using a
	 * branch pinned binding for the specified branch.
	 * 
	 * @param branchUri The branch used as a branch pinned binding.
	 * @return The set of configuration versions.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryMutableConfigurationVersionsWithBranchPinnedBindingForBranch(
			Uri branchUri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(BRANCH_ARGUMENT, branchUri);
		queryArguments.put(CONFIGURATION_VERSION_VARIABLE,
				new SparqlVariable(CONFIGURATION_VERSION_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.MUTABLE_CONFIGURATION_VERSIONS_BRANCH_PINNED_BINDING_BRANCH, queryArguments);
		
		return getUrisFromQueryResults(queryResults, CONFIGURATION_VERSION_VARIABLE);
	}

	/**
	 * Returns the URIs for all mutable configuration versions using the specified
	 * version as a binding target. This does not include versioned binding to
	 * all versions of the versioned member.
	 * 
	 * @param versionUri The version used as a binding target.
	 * @return The set of configuration versions.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 * @see QueryUtils#queryConfigurationVersionsWithBindingToVersionedMember(Uri)
	 */
	static Set<Uri> queryMutableConfigurationVersionsUsingVersion(final Uri versionUri)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(VERSION_ARGUMENT, versionUri);
		queryArguments.put(CONFIGURATION_VERSION_VARIABLE,
				new SparqlVariable(CONFIGURATION_VERSION_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.MUTABLE_CONFIGURATION_VERSIONS_BINDING_VERSION, queryArguments);
		
		return getUrisFromQueryResults(queryResults, CONFIGURATION_VERSION_VARIABLE);
	}

	/**
	 * Returns the URIs for all mutable configuration versions with binding to the
	 * specified item.
	 * 
	 * @param itemUri The item used as a binding target.
	 * @return The set of configuration versions.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 * @see QueryUtils#queryConfigurationVersionsWithBindingToVersionedMember(Uri)
	 */
	static Set<Uri> queryMutableConfigurationVersionsWithBindingForItem(
			final Uri itemUri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(ITEM_ARGUMENT, itemUri);
		queryArguments.put(CONFIGURATION_VERSION_VARIABLE,
				new SparqlVariable(CONFIGURATION_VERSION_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.MUTABLE_CONFIGURATION_VERSIONS_WITH_BINDING_TO_ITEM, queryArguments);
		
		return getUrisFromQueryResults(queryResults, CONFIGURATION_VERSION_VARIABLE);
	}

	/**
	 * Returns the URIs for all mutable configuration versions with binding to the
	 * specified configuration.
	 * 
	 * @param configurationUri The configuration used as a binding target.
	 * @return The set of configuration versions.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 * @see QueryUtils#queryConfigurationVersionsWithBindingToVersionedMember(Uri)
	 */
	static Set<Uri> queryMutableConfigurationVersionsWithBindingForConfiguration(
			final Uri configurationUri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(CONFIGURATION_ARGUMENT, configurationUri);
		queryArguments.put(CONFIGURATION_VERSION_VARIABLE,
				new SparqlVariable(CONFIGURATION_VERSION_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.MUTABLE_CONFIGURATION_VERSIONS_WITH_BINDING_TO_CONFIGURATION, queryArguments);
		
		return getUrisFromQueryResults(queryResults, CONFIGURATION_VERSION_VARIABLE);
	}

	/**
	 * Returns the URIs for all versioned resources in the repository specified
	 * as a context for an operation that have at least one mutable part
	 * with binding to the specified item.
	 * 
	 * @param itemUri A Uri identifying an item.
	 * @return A mapping of owner URIs to the URIs of the parts they own.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Map<Uri, Set<Uri>> queryMutableOwnersOfPartsWithBindingForItem(
			final Uri itemUri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(ITEM_ARGUMENT, itemUri);
		queryArguments.put(PART_ARGUMENT, new SparqlVariable(PART_VARIABLE));
		// Two variables are bound, so each row yields an owner and a part. getUriMap then groups
		// parts by owner.
		queryArguments.put(OWNER_VARIABLE, new SparqlVariable(OWNER_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.MUTABLE_OWNERS_OF_PARTS_WITH_BINDING_TO_ITEM, queryArguments);

		return getUriMap(queryResults, OWNER_VARIABLE, PART_VARIABLE);
	}

	/**
	 * This method returns the URIs for all versioned resources in the
	 * repository specified as a context for an operation that have at least one
	 * mutable part with binding to the specified configuration.
	 * 
	 * @param configUri
	 *            The URI of a configuration
	 * @return A mapping of owner URIs to the URIs of the parts they own that
	 *         have binding to the given configuration.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Map<Uri, Set<Uri>> queryMutableOwnersOfPartsWithBindingForConfiguration(
			final Uri configUri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(CONFIGURATION_ARGUMENT, configUri);
		queryArguments.put(PART_ARGUMENT, new SparqlVariable(PART_VARIABLE));
		queryArguments.put(OWNER_VARIABLE, new SparqlVariable(OWNER_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.MUTABLE_OWNERS_OF_PARTS_WITH_BINDING_TO_CONFIGURATION, queryArguments);

		return getUriMap(queryResults, OWNER_VARIABLE, PART_VARIABLE);
	}

	/**
	 * Groups each row's value URI under its key URI. Example: rows (o1, p1), (o1, p2), (o2, p1)
	 * give {o1: {p1, p2}, o2: {p1}}. Duplicate rows collapse, and a key appears only if some row
	 * carries it. Empty results give an empty map.
	 */
	private static Map<Uri, Set<Uri>> getUriMap(
			final List<QueryResult> queryResults, String keyVariable, String valueVariable) {
		final Map<Uri, Set<Uri>> valueUrisForKeyUri = new HashMap<Uri, Set<Uri>>();
		for (final QueryResult queryResult : queryResults) {
			final Map<String, QueryResult.Binding> bindings = queryResult.getBindings();
			final Uri keyUri = new Uri(bindings.get(keyVariable).getValue());
			final Uri valueUri = new Uri(bindings.get(valueVariable).getValue());
			Set<Uri> valueUris = valueUrisForKeyUri.get(keyUri);
			// The first value for a key creates its set. Later rows for that key add to the same
			// set.
			if (valueUris == null) {
				valueUris = new HashSet<Uri>();
				valueUrisForKeyUri.put(keyUri, valueUris);
			}
			valueUris.add(valueUri);
		}

		return valueUrisForKeyUri;
	}

	/**
	 * This method returns the URIs for all item versions in the
	 * repository specified as a context for an operation that have
	 * natural identity for a branch.
	 * 
	 * @param branchUri
	 *            The Uri of a branch.
	 * @return The item versions for the branch.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryItemVersionsForBranch(final Uri branchUri)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(BRANCH_ARGUMENT, branchUri);
		queryArguments.put(ITEM_VERSION_VARIABLE, new SparqlVariable(ITEM_VERSION_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.ITEM_VERSIONS_FOR_BRANCH, queryArguments);
		
		return getUrisFromQueryResults(queryResults, ITEM_VERSION_VARIABLE);
	}
	
	/**
	 * This method returns the URIs for all configuration versions with binding
	 * to the versioned member of the specified version. This does not include
	 * explicit binding to any version.
	 * 
	 * @param versionUri The URI of a version.
	 * @return The set of configuration versions with binding to the versioned
	 * member of the specified version.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 * @see QueryUtils#queryMutableConfigurationVersionsUsingVersion(Uri)
	 */
	static Set<Uri> queryConfigurationVersionsWithBindingToVersionedMember(final Uri versionUri)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(VERSION_ARGUMENT, versionUri);
		queryArguments.put(CONFIGURATION_VERSION_VARIABLE,
				new SparqlVariable(CONFIGURATION_VERSION_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.CONFIGURATION_VERSIONS_WITH_BINDING_TO_VERSIONED_MEMBER, queryArguments);

		return getUrisFromQueryResults(queryResults, CONFIGURATION_VERSION_VARIABLE);
	}

	/**
	 * This method returns the URIs for all configuration versions with binding
	 * from the specified part. This does not include any mutable configuration
	 * that the specified part belongs to.
	 * 
	 * @param partUri The URI of a part.
	 * @return The set of configuration versions with binding from the specified part.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 * @see QueryUtils#queryMutableConfigurationVersionsUsingVersion(Uri)
	 */
	static Set<Uri> queryConfigurationVersionsWithBindingForPart(final Uri partUri)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(PART_ARGUMENT, partUri);
		queryArguments.put(CONFIGURATION_VERSION_VARIABLE,
				new SparqlVariable(CONFIGURATION_VERSION_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.CONFIGURATION_VERSIONS_WITH_BINDING_FOR_PART, queryArguments);

		return getUrisFromQueryResults(queryResults, CONFIGURATION_VERSION_VARIABLE);
	}

	/**
	 * This method returns the URIs for all parts with a container
	 * identifying the specified item and with the specified title.
	 * 
	 * @param itemUri The URI of an item.
	 * @param title The title to match.
	 * @return The set of parts that reference the specified item.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryPartsForItemWithTitle(final Uri itemUri, final XmlLiteral title)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(ITEM_ARGUMENT, itemUri);
		// The title is passed as an XmlLiteral argument, not as a plain string.
		queryArguments.put(TITLE_ARGUMENT, title);
		queryArguments.put(PART_ARGUMENT, new SparqlVariable(PART_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.PARTS_FOR_ITEM_WITH_TITLE, queryArguments);
		
		return getUrisFromQueryResults(queryResults, PART_VARIABLE);
	}

	/**
	 * This method returns the URIs of all of the TRS changes in the
	 * context repository for the specified Uri.
	 * 
	 * @param uri A Uri identifying a resource.
	 * @return The set of TRS changes for the URI.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryTrsChangesForUri(final Uri uri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(URI_ARGUMENT, uri);
		queryArguments.put(TRS_CHANGE_VARIABLE, new SparqlVariable(TRS_CHANGE_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.TRS_CHANGE_FOR_URI, queryArguments);
		
		return getUrisFromQueryResults(queryResults, TRS_CHANGE_VARIABLE);
	}
	
	/**
	 * This method returns the URIs of all items with an owner VVC
	 * enumeration value.
	 * 
	 * @return The set of items.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryItemsWithOwnerVvcEnumerationValue() throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		// Only a variable is bound under ITEM_ARGUMENT, so this query takes no input and returns
		// every matching item.
		queryArguments.put(ITEM_ARGUMENT, new SparqlVariable(ITEM_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.ITEMS_WITH_OWNER_VVC_ENUMERATION_VALUE, queryArguments);
		
		return getUrisFromQueryResults(queryResults, ITEM_VARIABLE);
	}

	/**
	 * This method returns the URIs of all of the TRS changes for
	 * resources of the specified type that require upgrade.
	 * 
	 * @param type A Uri identifying a resource type.
	 * @return A map of resource URIs to the URIs of their TRS changes.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Map<Uri, Set<Uri>> queryTrsChangesForTypeForUpgrade(final Uri type)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(TYPE_ARGUMENT, type);
		queryArguments.put(TRS_CHANGE_VARIABLE, new SparqlVariable(TRS_CHANGE_VARIABLE));
		queryArguments.put(RESOURCE_VARIABLE, new SparqlVariable(RESOURCE_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.TRS_CHANGES_FOR_CHANGED_TYPE_FOR_UPGRADE, queryArguments);
		
		// The map is keyed by resource. Each value is that resource's set of TRS changes.
		return getUriMap(queryResults, RESOURCE_VARIABLE, TRS_CHANGE_VARIABLE);
	}

	/**
	 * This method returns the item versions requiring upgrade of
	 * configurations that have a requires natural binding to the item version.
	 * 
	 * @return A map of item URIs to the URIs of their item versions requiring
	 * upgrade.
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Map<Uri, Set<Uri>> queryItemVersionsRequiringConfigurationsForUpgrade()
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(ITEM_VERSION_VARIABLE, new SparqlVariable(ITEM_VERSION_VARIABLE));
		queryArguments.put(ITEM_VARIABLE, new SparqlVariable(ITEM_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.ITEM_VERSIONS_REQUIRING_CONFIGURATIONS_FOR_UPGRADE, queryArguments);
		
		// The map is keyed by item, so several item versions of one item share one set.
		return getUriMap(queryResults, ITEM_VARIABLE, ITEM_VERSION_VARIABLE);
	}

	/**
	 * This method returns the URIs of the TRS changes in the context
	 * repository that record the creation of the specified Uri.
	 * 
	 * @param uri A Uri identifying a resource.
	 * @return The set of TRS changes for the URI. 
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryTrsChangeCreationResources(final Uri uri) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(URI_ARGUMENT, uri);
		queryArguments.put(TRS_CHANGE_VARIABLE, new SparqlVariable(TRS_CHANGE_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.TRS_CHANGE_CREATION_FOR_URI, queryArguments);

		return getUrisFromQueryResults(queryResults, TRS_CHANGE_VARIABLE);
	}

	/**
	 * This method returns the URIs of the parts that require upgrade.
	 * 
	 * @return The set of parts. 
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryPartsForUpgrade() throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(PART_ARGUMENT, new SparqlVariable(PART_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.PARTS_FOR_UPGRADE, queryArguments);

		return getUrisFromQueryResults(queryResults, PART_VARIABLE);
	}
	
	/**
	 * This method returns the URIs of the TRS changes in the backlog,
	 * in the order returned by the query.
	 * 
	 * @return The list of TRS changes. 
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing, or when a time order is not
	 * greater than the previous one.
	 */
	static List<Uri> queryTrsChangeBacklog() throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(TRS_CHANGE_VARIABLE, new SparqlVariable(TRS_CHANGE_VARIABLE));
		queryArguments.put(TIME_ORDER_VARIABLE, new SparqlVariable(TIME_ORDER_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.TRS_CHANGE_BACKLOG, queryArguments);
		// A list, not a set, keeps the rows in query order, as the method contract promises.
		final List<Uri> changeUris = new ArrayList<Uri>();
		// Starting below zero lets a first time order of 0 pass the check.
		BigInteger previousTimeOrder = BigInteger.valueOf(-1);
		for (final QueryResult queryResult : queryResults) {
			final Map<String, QueryResult.Binding> bindings = queryResult.getBindings();
			final Uri changeLogUri = new Uri(bindings.get(TRS_CHANGE_VARIABLE).getValue());
			// BigInteger places no bound on the size of a time order. A binding that is not a
			// decimal integer makes the constructor throw NumberFormatException.
			final BigInteger timeOrder = new BigInteger(bindings.get(TIME_ORDER_VARIABLE).getValue());
			// compareTo(...) < 1 holds when timeOrder is less than or equal to previousTimeOrder,
			// so an equal value also throws.
			if (timeOrder.compareTo(previousTimeOrder) < 1) {
				throw new ProductDefinitionInternalException(new PdError(
						ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
						"TRS changes in backlog query returned changes in unexpected order.\n" + //$NON-NLS-1$
						"previousTimeOrder=" + previousTimeOrder.toString() + //$NON-NLS-1$
						", timeOrder=" + timeOrder.toString())); //$NON-NLS-1$
			}

			changeUris.add(changeLogUri);
		}
		
		return changeUris;
	}

	/**
	 * This method returns the URIs of the parts
	 * that have the specified equivalence identifier. 
	 * 
	 * @param equivalenceId The equivalence identifier.
	 * @return The set of parts with the equivalence identifier. 
	 * @throws ProductDefinitionException When retrieving the information fails
	 * in manner that prevents further processing.
	 */
	static Set<Uri> queryPartsWithEquivalenceId(final String equivalenceId)
			throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		// The equivalence identifier is passed as a plain String argument.
		queryArguments.put(EQUIVALENCE_ID_ARGUMENT, equivalenceId);
		queryArguments.put(PART_ARGUMENT, new SparqlVariable(PART_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.PARTS_WITH_EQUIVALENCE_ID, queryArguments);

		return getUrisFromQueryResults(queryResults, PART_VARIABLE);
	}

	/**
	 * Returns the resource of the given type with the given identifier, or null when the query
	 * finds none. More than one match does not fail.
	 */
	public static Uri queryForResourceWithTypeAndIdentifier(final Uri rdfType,
			final String id) throws ProductDefinitionException {
		final Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put(TYPE_ARGUMENT, rdfType);
		// "id" is a literal key. It must match the placeholder in
		// RESOURCE_WITH_TYPE_AND_IDENTIFIER.
		queryArguments.put("id", id);
		queryArguments.put(RESOURCE_VARIABLE, new SparqlVariable(RESOURCE_VARIABLE));
		final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.RESOURCE_WITH_TYPE_AND_IDENTIFIER, queryArguments);
		// Callers must handle null, because no exception signals that nothing was found.
		if (queryResults.isEmpty()) {
			return null;
		}

		// A list keeps query order, so get(0) below is the first row returned.
		final List<Uri> uris = new ArrayList<Uri>();
		for (final QueryResult queryResult : queryResults) {
			uris.add(new Uri(queryResult.getBindings().get(RESOURCE_VARIABLE).getValue()));
		}

		// More than one match is only logged; the first one is returned.
		if (uris.size() > 1) {
			// The logged details are the match count, the type, the identifier and all matching
			// URIs. log() only records the error, and execution continues.
			new PdError(ErrorDefinition.MULTIPLE_RESOURCES_WITH_TYPE_AND_IDENTIFIER,
					Arrays.asList(queryResults.size(), rdfType, id, uris)).log();
		}

		return uris.get(0);
	}
	
}
