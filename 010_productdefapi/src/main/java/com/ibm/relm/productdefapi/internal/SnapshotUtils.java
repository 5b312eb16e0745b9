/*
 * Builds and persists snapshots, and looks up which snapshots hold given item versions.
 * createSnapshot validates and stamps the snapshot and allocates its id. It then makes each root
 * item version and its members immutable as it adds that root, and finally saves the snapshot as
 * immutable and optionally caches it. getSnapshotSummaryForItemVersions runs one SPARQL select and
 * turns each result row into a summary keyed by item version. The class holds no state and cannot
 * be instantiated.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.SnapshotResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Miscellaneous utility methods specific to snapshots.
 */
public final class SnapshotUtils {

	/**
	 * Constructor.
	 */
	private SnapshotUtils() throws UnsupportedOperationException {
		// Throwing here also stops instantiation through reflection, not only from outside
		// callers.
		throw new UnsupportedOperationException("Do not instantiate.");
	}

	/**
	 * Create a new snapshot containing the specified root item
	 * versions.  The root item versions and their members are made
	 * immutable, the snapshot is persisted as immutable and, if a
	 * resource cache is given, added to that cache.
	 */
	static SnapshotResource createSnapshot(SnapshotResource snapshotResource, Collection<Uri> rootItemVersions,
			ResourceCache resourceCache) throws ProductDefinitionException {
		if (snapshotResource == null) {
			throw new NullPointerException("null snapshotResource.");
		}
		if (rootItemVersions == null) {
			throw new NullPointerException("null rootItemVersions.");
		}
		// All three checks run before any statement is touched or any id allocated, so a rejected
		// call leaves the snapshot unchanged.
		if (rootItemVersions.isEmpty()) {
			throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.SNAPSHOT_MUST_CONTAIN_AT_LEAST_ONE_ITEM_VERSION));
		}
		
		// Required predicates are checked before ignorable ones are removed and before the type,
		// creation data and id are added, so the check covers only what the caller supplied.
		snapshotResource.validateRequiredStatements(Uri.EMPTY, ProductDefinitionProperties.getUris("snapshot.requiredPredicates"));
		snapshotResource.removeStatements(ProductDefinitionProperties.getUris("snapshot.ignorePredicates"));
		snapshotResource.addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_SNAPSHOT);
		snapshotResource.setCreated();
		snapshotResource.setCreatorIfNotAlreadySet();
		// The id is allocated only after validation, so a snapshot failing the required-statement
		// check does not consume one.
		CounterResource.allocateIdForResource(snapshotResource);
		
		// Fetch the root item versions up front.
		List<GetResourceRequest> getRequests = GetResourceRequest.getGetResourceRequests(rootItemVersions, ItemVersionResource.class);
		// All roots are requested in one batch before the loop changes any of them.
		ProductDefinitionUtils.executeResourceRequests(getRequests);
		
		// Add each root item version; the snapshot is saved after each one except the last.
		int numberOfRootItemVersions = rootItemVersions.size();
		int count = 0;
		for (Uri rootItemVersion : rootItemVersions) {
			ItemVersionUtils.recursiveMakeImmutable(rootItemVersion, snapshotResource);
			snapshotResource.addRootMember(rootItemVersion);
			// With three roots, count becomes 1 and 2 on the first two passes, which trigger
			// intermediate saves. It becomes 3 on the last pass, which is skipped because the save
			// after the loop covers it together with the immutable flag. With one root no
			// intermediate save happens.
			if (++count < numberOfRootItemVersions) {
				ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(snapshotResource));
			}
		}
		
		snapshotResource.setImmutable(true);
		ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(snapshotResource));
		
		// Caching is optional. The collector is closed in finally even if adding the snapshot or
		// filling extra content throws.
		if (resourceCache != null) {
			AdditionalCacheContentCollector collector = new AdditionalCacheContentCollector(resourceCache);
			try {
				resourceCache.addResource(snapshotResource);
				collector.fillAdditionalContent();
			} finally {
				collector.close();
			}
		}
		
		return snapshotResource;
	}

	/**
	 * Return summaries of the snapshots containing the specified item
	 * versions, keyed by item version.
	 */
	static Map<Uri, ResourceSummary> getSnapshotSummaryForItemVersions(Collection<Uri> itemVersions)
			throws ProductDefinitionException {
		// Only the itemVersion entry carries input values; the other entries bind SPARQL variables
		// whose names match the binding keys read below.
		Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put("itemVersion", itemVersions);
		queryArguments.put("itemVersionVariable", new SparqlVariable("itemVersionVariable"));
		queryArguments.put("snapshot", new SparqlVariable("snapshot"));
		queryArguments.put("snapshotName", new SparqlVariable("snapshotName"));
		queryArguments.put("created", new SparqlVariable("created"));
		queryArguments.put("creator", new SparqlVariable("creator"));
		List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.SNAPSHOT_SUMMARY_FOR_ITEM_VERSIONS, queryArguments);
		
		Map<Uri, ResourceSummary> snapshotSummaryForItemVersion = new HashMap<Uri, ResourceSummary>();
		for (QueryResult queryResult : queryResults) {
			Map<String, QueryResult.Binding> bindings = queryResult.getBindings();
			// Each row pairs one item version with one snapshot. If several rows share an item
			// version, the later row's summary replaces the earlier one in the map.
			Uri itemVersion = new Uri(bindings.get("itemVersionVariable").getValue());
			Uri snapshot = new Uri(bindings.get("snapshot").getValue());
			ResourceSummaryImpl snapshotSummary = new ResourceSummaryImpl(snapshot);
			snapshotSummary.setExists(true);
			snapshotSummary.setTitle(XmlLiteral.getUnescapedStringForQueryBinding(bindings.get("snapshotName")));
			QueryResult.Binding createdBinding = bindings.get("created");
			try {
				snapshotSummary.setCreationDate(ModelUtils.getDateFromBinding(createdBinding));
			} catch (ModelUtils.IncorrectDataTypeException exception) {
				// A creation date that cannot be read as a date aborts the whole lookup, and the
				// error names the snapshot URI and the dcterms created predicate.
				throw new ProductDefinitionInternalException(Arrays.asList(
						new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
						exception.getError(snapshot.asUriString(), Uri.EMPTY, RdfConstants.DCTERMS_CREATED)));
			}
			snapshotSummary.setCreatedBy(new Uri(bindings.get("creator").getValue()));
			snapshotSummaryForItemVersion.put(itemVersion, snapshotSummary);
		}
		
		// The returned map is read-only, and an item version with no snapshot simply has no entry.
		return Collections.unmodifiableMap(snapshotSummaryForItemVersion);
	}
}
