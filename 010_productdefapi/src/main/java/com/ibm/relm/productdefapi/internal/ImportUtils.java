/*
 * Imports product data held in a Jena RDF model into product definition resources, or, from a zip
 * file, one model per RDF/XML entry. importProducts reads the products and groups them by concept
 * guid, then checks the identifiers and resolves the ones that already exist on the server. It
 * then works in phases: it creates or checks out the items and item versions, adds parts for each
 * product's children, finds the root versions that no imported product uses as a child, and builds
 * one immutable configuration version that binds those roots. All phases share the
 * localUrisForForeignGuids map, a ResourceCache and the statistics object. The map starts with the
 * guids already on the server and grows as resources are created, so later phases resolve guids
 * through it and must run in this order.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ImportOptions;
import com.ibm.relm.productdefapi.ImportStatistics;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.ProgressListener;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.productdefapi.exportimport.Product;
import com.ibm.relm.productdefapi.exportimport.ProductCollection;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helper methods for importing product data
 */

final class ImportUtils {

    /**
     * Private constructor to enforce un-instantiability
     */
    private ImportUtils() throws UnsupportedOperationException {
        // Because the private constructor always throws, even reflective instantiation fails; the
        // class only offers static methods.
        throw new UnsupportedOperationException("Do not instantiate");
    }

    /**
     * Import products from a Jena model.
     * 
     * @param model
     *            the model to be imported
     * @param importOptions
     *            options controlling the import process
     * @param progressListener
     *            a progress listener to get progress reporting
     * @return statistics about the import
     * @throws ProductDefinitionException
     */

    /**
     * Imports every tree of a zip file written by the full export: each RDF/XML entry is imported
     * as one export model, with the given options. The statistics of all entries are added up.
     *
     * @param zipFileName the path of the zip file to read
     * @param importOptions the import options used for every tree
     * @param progressListener receives the progress of each tree
     * @return the statistics of the whole import
     * @throws ProductDefinitionException if a tree cannot be imported
     * @throws IOException if the file cannot be read as a zip file
     */
    static ImportStatistics importTreesFromZipFile(String zipFileName, ImportOptions importOptions,
            ProgressListener progressListener) throws ProductDefinitionException, IOException {
        // Collects the totals over all trees; each entry's own statistics are folded into it
        // below.
        ImportStatisticsImpl statistics = new ImportStatisticsImpl();
        // The zip file is opened before the try block, so the finally block closes it whether an
        // import succeeds or throws.
        ZipFile zipFile = new ZipFile(zipFileName);
        try {
            // The file URI of the zip serves as the base for resolving relative URIs in every
            // RDF/XML entry, so all entries share the same base.
            String baseUri = new File(zipFileName).toURI().toString();
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // Only non-directory entries whose names end in ".rdf" are imported, and the check
                // is case-sensitive, so an entry named "TREE.RDF" is skipped.
                if (entry.isDirectory() || !entry.getName().endsWith(".rdf")) {
                    continue;
                }
                // A fresh model per entry keeps the statements of different trees apart, so each
                // tree is imported and validated on its own.
                Model model = ModelFactory.createDefaultModel();
                model.read(zipFile.getInputStream(entry), baseUri, "RDF/XML");
                // The cast holds because importProducts always returns the ImportStatisticsImpl it
                // creates itself.
                ImportStatisticsImpl treeStatistics = (ImportStatisticsImpl) importProducts(model, importOptions,
                        progressListener);
                statistics.addToCreatedProducts(treeStatistics.getNumberOfProductsCreated());
                statistics.addToSkippedProducts(treeStatistics.getNumberOfProductsSkipped());
                statistics.addToCreatedPdResources(treeStatistics.getNumberOfPdResourcesCreated());
                // Item version and configuration version URIs are copied one at a time, because
                // the totals object only accepts them singly.
                for (Uri itemVersionUri : treeStatistics.getImportedItemVersionUris()) {
                    statistics.addItemVersionUri(itemVersionUri);
                }
                for (Uri configurationVersionUri : treeStatistics.getImportedConfigurationVersionUris()) {
                    statistics.addConfigurationVersionUri(configurationVersionUri);
                }
                statistics.addUnboundItemVersionUris(treeStatistics.getUnboundItemVersionUris());
            }
        } finally {
            zipFile.close();
        }
        // A zip with no ".rdf" entries never calls importProducts and returns statistics with all
        // counts at zero.
        return statistics;
    }

    /**
     * Runs the whole import of one model: it validates the input, creates item versions, adds
     * parts for children, and then creates the configuration version. Progress moves through steps
     * 1 to 4 during preparation, 4 to 52 while item versions are created, and 52 to 100 while
     * children are processed.
     */
    static ImportStatistics importProducts(Model model, ImportOptions importOptions,
            ProgressListener progressListener) throws ProductDefinitionException

    {
        // Only model and importOptions are checked here; progressListener is passed on to
        // ProgressReporter without a check.
        if (model == null)
            throw new NullPointerException("null model");
        if (importOptions == null)
            throw new NullPointerException("null importOptions");

        // Products are keyed by guid; if new identifiers were requested, the keys are the newly
        // generated guids.
        Map<String, Product> products = getImportProducts(model, importOptions);

        ImportStatisticsImpl statistics = new ImportStatisticsImpl();

        ProgressReporter statusReporter = new ProgressReporter(progressListener);
        statusReporter.reportProgress(1);

        // An empty model is a user error and carries two errors, a general one and a specific one;
        // progress 1 has already been reported by then.
        if (products.isEmpty()) {
            throw new ProductDefinitionUserException(Arrays.asList(
                    new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID),
                    new PdError(ErrorDefinition.IMPORT_DATA_DOES_NOT_CONTAIN_ANY_PRODUCTS)));
        }
        // Each concept guid maps to the history of all imported products that share it; the later
        // phases walk these histories branch by branch.
        Map<String, ImportConceptHistory> conceptHistories = getImportConceptHistories(products);
        statusReporter.reportProgress(2);
        // Referenced guids may name item versions that exist only on the server, so they join the
        // imported guids before the server is queried for both.
        Set<String> allReferencedProductGuids = getAllReferencedProductGuids(products);
        HashSet<String> allProductGuids = new HashSet<String>(products.keySet());
        allProductGuids.addAll(allReferencedProductGuids);
        // Product and concept guids become keys of the same localUrisForForeignGuids map, so a
        // guid used as both would be ambiguous and is rejected first.
        checkForProductAndConceptGuidClash(allProductGuids, conceptHistories.keySet());
        statusReporter.reportProgress(3);
        // At this point the map holds only guids that already exist on the server; the import
        // phases below add an entry for every item and item version they create.
        Map<String, Uri> localUrisForForeignGuids = getLocalUrisForForeignGuids(allProductGuids,
                conceptHistories.keySet());
        // Both checks rely on the server lookup, because a referenced or predecessor guid may be
        // absent from the import data yet exist locally.
        checkForResolvedProductGuidReferences(products, allReferencedProductGuids, localUrisForForeignGuids);
        checkPredecessorsHaveMatchingConcept(products, localUrisForForeignGuids);
        statusReporter.reportProgress(4);
        ResourceCache resourceCache = new ResourceCache();

        // The per-object progress range is first set to 4–52 for the item version phase and then
        // reset to 52–100 for the children phase.
        statusReporter.setNumberOfObjectsToBeProcessed(products.size());
        statusReporter.setPercentageBoundsForObjects(4, 52);
        // Only ProductDefinitionException is handled; any errors from refreshing the mutable
        // configuration version bindings are appended to the original exception, which is then
        // rethrown.
        try {

            // Item versions must exist before children are processed, because
            // processChildrenForImportProducts looks up every child guid in
            // localUrisForForeignGuids.
            createItemItemVersionsFromImportProducts(products, conceptHistories, localUrisForForeignGuids, resourceCache,
                    statistics, statusReporter);
            statusReporter.setPercentageBoundsForObjects(52, 100);
            processChildrenForImportProducts(conceptHistories, localUrisForForeignGuids, resourceCache, statistics,
                    statusReporter);
            // The unbound versions must be recorded in the statistics before
            // createConfigurationVersion, which reads them from there to pick the root parts.
            statistics.addUnboundItemVersionUris(determineUnboundItemVersions(products, localUrisForForeignGuids));
            createConfigurationVersion(products, localUrisForForeignGuids, resourceCache, statistics);
        }
        catch (ProductDefinitionException e) {
            // on error, refresh the bindings of all mutable configuration versions
            try {
                ConfigurationVersionUtils.refreshBindingsForAllMutableConfigurationVersions();
            }
            catch (ProductDefinitionException e2) {
                e.addErrors(e2);
            }
            throw e;
        }
        finally {
            // Because logging sits in the finally block, the statistics are logged on both success
            // and failure.
            statistics.log();
        }

        statusReporter.reportProgress(100);
        return statistics;
    }

    /**
     * First phase: imports every concept history, passing a running product count through
     * importConceptHistory so that progress covers all concepts. It collects the new and
     * checked-out versions in one BindingRefreshInfo so that mutable configuration versions are
     * updated once after the loop, not once per version.
     */
    private static void createItemItemVersionsFromImportProducts(Map<String, Product> products,
            Map<String, ImportConceptHistory> conceptHistories, Map<String, Uri> localUrisForForeignGuids,
            ResourceCache resourceCache, ImportStatisticsImpl statistics, ProgressReporter progressReporter)
            throws ProductDefinitionException {

        long processedProducts = 0;

        // (parts can be recorded in a BindingRefreshInfo and then later used for a single update,
        // as opposed to updating for each new version)
        BindingRefreshInfo refreshInfo = new BindingRefreshInfo();

        // loop over all import concept histories
        for (Entry<String, ImportConceptHistory> entry : conceptHistories.entrySet()) {
            ImportConceptHistory conceptHistory = entry.getValue();
            // Returns the count increased by the number of products handled for this concept,
            // whether they were created or skipped.
            processedProducts = importConceptHistory(conceptHistory, localUrisForForeignGuids, resourceCache,
                    statistics, refreshInfo, progressReporter, processedProducts);
            progressReporter.reportProgressForProcessedObjects(processedProducts);
        }

        // update all MCVs that are using the incoming versions
        ConfigurationVersionUtils.updateMutableConfigurationVersionsForNewVersionsOrParts(refreshInfo, Uri.EMPTY_SET);

    }

    /**
     * For one concept, finds or creates the item and then, for each branch key in order, creates
     * or checks out a version for the first product on that branch. It then chains every later
     * product on the branch as a checkout of the version before it. Returns the updated running
     * product count.
     */
    private static long importConceptHistory(ImportConceptHistory conceptHistory,
            Map<String, Uri> localUrisForForeignGuids, ResourceCache resourceCache, ImportStatisticsImpl statistics,
            BindingRefreshInfo refreshInfo, ProgressReporter progressReporter, long processedProducts)
            throws ProductDefinitionException {
        // The URI is null when the concept guid does not exist on the server yet; the first branch
        // then creates the item.
        Uri itemUri = localUrisForForeignGuids.get(conceptHistory.getConceptGuid());
        // get the existing PD Item resource or null if it doesn't exist yet
        InternalItemResource itemResource = null;
        if (itemUri != null) {
            itemResource = ResourceUtils.getResource(itemUri, ItemResource.class);
        }

        // Tracks the most recent version on the chain across all branch keys of this concept; it
        // stays null until one version is created or reused.
        Uri lastItemVersionUri = null;

        // loop over the branch keys
        for (ImportBranchKey branchKey : conceptHistory.getOrderedBranchKeys()) {
            // The list must not be empty, since its first element is read unconditionally below.
            List<ExportImportProduct> products = conceptHistory.getProductsForBranchKey(branchKey);

            // calculate the dimension values as needed when a new branch must be created
            Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions = branchKey
                    .getDimensionValuesForNewBranch(itemResource, resourceCache);

            // construct the Item Version resource for the first product on the branch
            ExportImportProduct firstProduct = products.get(0);
            // This resource holds the first product's data and is passed to the create or
            // check-out call, which returns the stored version.
            ItemVersionResource firstItemVersion = firstProduct.constructItemVersion();

            // Create the root Item Version for the current branch
            if (itemResource == null) {
                // create the item and 1st version of the item
                firstItemVersion = (ItemVersionResource) ItemVersionUtils
                        .createItemVersion(null, null, firstItemVersion, branchDimensions, false)
                        .getVersionedObject();
                // Caching the new version lets later check-in and part lookups find it without
                // another fetch.
                resourceCache.addResource(firstItemVersion);

                // Both the concept guid and the product guid are recorded, so later branches reuse
                // the item and later products or children resolve the version.
                itemUri = firstItemVersion.getItemUri();
                localUrisForForeignGuids.put(conceptHistory.getConceptGuid(), itemUri);
                localUrisForForeignGuids.put(firstProduct.getGuid(), firstItemVersion.getFrontsideUri());

                lastItemVersionUri = firstItemVersion.getFrontsideUri();

                // increase the stats for the root versions created
                statistics.addToCreatedPdResources(2);
                // Alongside the count of two created resources, the item and its first version,
                // this counts a single product.
                statistics.addToCreatedProducts(1);
                statistics.addItemVersionUri(lastItemVersionUri);
            }

            // There's already an Item Resource:
            // Create a new checkout of the current Item Version
            else {
                // The predecessor is chosen in this order: the tip of an existing branch with the
                // same key, then the local version of the product's declared predecessor, then the
                // last version handled for this concept, and finally the tip of any existing
                // branch of the item.
                Uri predecessorItemVersionUri = null;
                // check whether a branch for the branch key already exists
                Branch branch = branchKey.getBranch(itemResource);
                // A matching branch continues from its tip, so the declared predecessor of the
                // first product is ignored in that case.
                if (branch != null) {
                    // (branch with same dimensions exists)
                    predecessorItemVersionUri = branch.getTipItemVersionUri();
                }
                else {
                    // get the predecessor state for the 1st product, if specified
                    String predecessorGuid = firstProduct.getPredecessorGuid();

                    // look up the local item version for the specified predecessor
                    if (predecessorGuid != null) {
                        // The lookup yields null when the declared predecessor has not been
                        // mapped, and the fallbacks below then apply.
                        predecessorItemVersionUri = localUrisForForeignGuids.get(predecessorGuid);
                    }

                    // If no predecessor is found then take the last item version of the
                    // previously processed branch
                    if (predecessorItemVersionUri == null) {
                        // we chain the new items/versions corresponding to the order they occur in
                        // the structure
                        if (lastItemVersionUri == null) {
                            // In this case we use a branch (arbitrarily) as the predecessor
                            predecessorItemVersionUri = itemResource.getBranches().iterator().next().getTipItemVersionUri();
                        } else {
                            // Chaining onto the previous branch's last version keeps the new
                            // branch connected to versions created earlier in this import.
                            predecessorItemVersionUri = lastItemVersionUri;
                        }
                    }
                }

                // In the situation that the first product has already been processed (due to it
                // also appearing in another branch), need to ensure that the internal part refs are
                // updated accordingly
                Uri checkedOutUri = null;
                // A first product that is already mapped, because it existed on the server or
                // appeared on an earlier branch, is not checked out again; its version is reused
                // and checked in if it is still mutable.
                if (localUrisForForeignGuids.containsKey(firstProduct.getGuid())) {
                    // First product already processed
                    statistics.addToSkippedProducts(1);

                    // checkedOutUri is existing ItemVersionUri
                    checkedOutUri = localUrisForForeignGuids.get(firstProduct.getGuid());

                    // Check in the version if mutable
                    checkInItemVersionIfMutable(checkedOutUri, resourceCache);
                }
                // Check out the first item version
                else {
                    // check in the predecessor item version if it is mutable
                    checkInItemVersionIfMutable(predecessorItemVersionUri, resourceCache);

                    // Branch dimensions are only passed when no branch for this key exists;
                    // otherwise the checkout continues the existing branch.
                    boolean newBranch = (branch == null);
                    // The predecessor was checked in just before, so the new version is created as
                    // its successor.
                    firstItemVersion = ItemVersionUtils.checkOutItemVersion(null, predecessorItemVersionUri,
                            firstItemVersion, newBranch ? branchDimensions : null, false);
                    resourceCache.addResource(firstItemVersion);
                    checkedOutUri = firstItemVersion.getFrontsideUri();

                    // Mapping the guid now lets later branches of this concept detect the product
                    // as already processed.
                    localUrisForForeignGuids.put(firstProduct.getGuid(), checkedOutUri);

                    resourceCache.addResource(firstItemVersion);

                    statistics.addToCreatedPdResources(1);
                    statistics.addToCreatedProducts(1);
                    statistics.addItemVersionUri(checkedOutUri);
                    // Flagging a new branch here lets the single update after the loop handle
                    // versions that start branches.
                    refreshInfo.addCheckedOutItemVersion(firstItemVersion, newBranch);
                }
                // increase the stats for the list of checked out resources
                statistics.addItemVersionUri(checkedOutUri);
                // Later products on this branch chain from this version, whether it was created or
                // reused.
                lastItemVersionUri = checkedOutUri;
            }
            // The first product of a branch is counted once, whether it was created or skipped.
            processedProducts++;
            progressReporter.reportProgressForProcessedObjects(processedProducts);
            // Reloading the item means the next branch key sees the branches created here when it
            // calls getBranch or getBranches.
            itemResource = ResourceUtils.getResource(itemUri, ItemResource.class);

            // The remaining products form a chain on the same branch. For a list [A, B, C], B is
            // checked out from A and C from B, with skipped products keeping their existing
            // versions in the chain.
            for (int idx = 1; idx < products.size(); ++idx) {

                ExportImportProduct currentProduct = products.get(idx);
                // A product already mapped by an earlier branch or by the server is not created
                // again; it becomes the new chain position instead.
                if (localUrisForForeignGuids.containsKey(currentProduct.getGuid())) {
                    // product already processed
                    statistics.addToSkippedProducts(1);
                    Uri checkedOutUri = localUrisForForeignGuids.get(currentProduct.getGuid());
                    statistics.addItemVersionUri(checkedOutUri);
                    // check in the just skipped previous version if it is mutable
                    checkInItemVersionIfMutable(checkedOutUri, resourceCache);
                    lastItemVersionUri = checkedOutUri;
                }
                else {
                    // construct an Item Version resource representing the current Item Version
                    firstItemVersion = products.get(idx).constructItemVersion();

                    // Create a new checkout of the current Item Version
                    firstItemVersion = ItemVersionUtils.checkOutItemVersion(null, lastItemVersionUri, firstItemVersion,
                            null, false);

                    resourceCache.addResource(firstItemVersion);

                    // The new version becomes the chain position, so the next product is checked
                    // out from it.
                    lastItemVersionUri = firstItemVersion.getFrontsideUri();

                    localUrisForForeignGuids.put(currentProduct.getGuid(), lastItemVersionUri);
                    statistics.addToCreatedPdResources(1);
                    statistics.addToCreatedProducts(1);
                    statistics.addItemVersionUri(lastItemVersionUri);
                    // False, because these checkouts stay on the branch that the first product
                    // opened or continued.
                    refreshInfo.addCheckedOutItemVersion(firstItemVersion, false);
                }
                processedProducts++;
                progressReporter.reportProgressForProcessedObjects(processedProducts);
            }
        }
        return processedProducts;
    }

    /**
     * Loads the version through the cache and checks it in only while it is still mutable, so
     * calling this on an already checked-in version changes nothing.
     */
    private static void checkInItemVersionIfMutable(Uri itemVersionUri, ResourceCache resourceCache)
            throws ProductDefinitionException {
        InternalItemVersionResource itemVersion = resourceCache.getResourceAndCache(itemVersionUri, ItemVersionResource.class);
        if (itemVersion.isMutable()) {
            ItemVersionUtils.checkInItemVersion(itemVersionUri);
        }

    }

    /**
     * Second phase: walks the products in the same concept and branch order and adds parts for the
     * children of each imported version. Only versions that are still cached and still carry the
     * IMPORT_PENDING statement are changed, and that statement is removed once their parts are
     * added. The changed versions are collected for one update of mutable configuration versions
     * at the end.
     */
    private static void processChildrenForImportProducts(Map<String, ImportConceptHistory> conceptHistories,
            Map<String, Uri> localUrisForForeignGuids, ResourceCache resourceCache, ImportStatisticsImpl statistics,
            ProgressReporter progressReporter) throws ProductDefinitionException {
        long processedProducts = 0;

        // loop over all import concept histories
        BindingRefreshInfo refreshInfo = new BindingRefreshInfo();
        for (ImportConceptHistory conceptHistory : conceptHistories.values()) {
            for (ImportBranchKey branchKey : conceptHistory.getOrderedBranchKeys()) {
                List<ExportImportProduct> branchProducts = conceptHistory.getProductsForBranchKey(branchKey);
                for (ExportImportProduct product : branchProducts) {
                    // import product with parts?
                    if (product.hasChildren()) {
                        Uri itemVersionUri = localUrisForForeignGuids.get(product.getGuid());
                        InternalItemVersionResource itemVersion = resourceCache.getItemVersionResource(itemVersionUri);
                        // A version missing from the cache or without the pending statement is
                        // left unchanged, but it is still counted for progress.
                        if (itemVersion != null
                                && itemVersion.getObjectLiteral(ExportImportPredicates.IMPORT_PENDING, false) != null) {

                            // Item Version from import needing child parts
                            processChildrenForOneImportProduct(product, itemVersion, localUrisForForeignGuids,
                                    resourceCache, statistics);
                            // Recording the version lets the closing update refresh configurations
                            // that use it with its new parts.
                            refreshInfo.addMutableItemVersionWithChangedParts(itemVersion);
                        }
                    }
                    processedProducts++;
                    progressReporter.reportProgressForProcessedObjects(processedProducts);
                }
            }
        }
        // update all MCVs that are using the incoming versions
        ConfigurationVersionUtils.updateMutableConfigurationVersionsForNewVersionsOrParts(refreshInfo, Uri.EMPTY_SET);
    }

    /**
     * Gathers the parts of the version's first predecessor so that new parts can take their
     * equivalence ids. It then replaces the version's part list, inside one transaction, with a
     * new part for each unpinned child and each pinned child. The method adds the number of parts
     * created to the statistics.
     */
    private static void processChildrenForOneImportProduct(ExportImportProduct product,
            InternalItemVersionResource itemVersion, Map<String, Uri> localUrisForForeignGuids, ResourceCache resourceCache,
            ImportStatisticsImpl statistics) throws ProductDefinitionException {
        // Retrieve all parts from the first predecessor of the current Item Version - for the
        // purpose of determining which (new) parts have the same old equivalence id
        final Set<InternalPartResource> predecessorParts = new HashSet<InternalPartResource>();
        // Only the first predecessor from the set is consulted; a version with no predecessors
        // gets parts with no copied equivalence id.
        if (!itemVersion.getPredecessorUris().isEmpty()) {
            Uri predecessorItemVersionUri = itemVersion.getPredecessorUris().iterator().next();
            InternalItemVersionResource predeccessorItemVersion = resourceCache.getResourceAndCache(predecessorItemVersionUri,
                    ItemVersionResource.class);
            Set<Uri> partUris = predeccessorItemVersion.getPartUris();

            // Loads all predecessor parts into the cache in one call, so the loop below reads them
            // from the cache one by one.
            ResourceUtils.getResources(partUris, PartResource.class, resourceCache);
            for (Uri partUri : partUris) {
                predecessorParts.add(resourceCache.getPartResource(partUri));
            }
        }

        // Part creation, the part list change and removal of the pending statement are queued in
        // the request cache and executed together inside this transaction.
        TransactionRunnable<Integer> runner = new TransactionRunnable<Integer>() {
            @Override
            Integer runInTransaction() throws ProductDefinitionException {
            	final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
                final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
                int numberOfCreatedParts = 0;

                // Clearing the part URIs first means the version ends up with only the parts
                // created below.
                itemVersion.removeAllPartUris();

                // for each unpinned child, a new Part needs to be created
                for (String childGuid : product.getUnpinnedChildGuids()) {
                    InternalPartResource newPart = processChild(itemVersion, childGuid, predecessorParts,
                            localUrisForForeignGuids, resourceCache, resourceRequestCache);
                    itemVersion.addPartUri(newPart.getFrontsideUri());
                    ++numberOfCreatedParts;
                    // The part is recorded with the local URI of its child version, which
                    // createConfigurationVersion uses later to add the bindings.
                    product.addPartForUnpinnedChild(newPart, localUrisForForeignGuids.get(childGuid));
                }
                // for each pinned child, a new Part needs to be created
                for (String childGuid : product.getPinnedChildGuids()) {
                    InternalPartResource newPart = processChild(itemVersion, childGuid, predecessorParts,
                            localUrisForForeignGuids, resourceCache, resourceRequestCache);
                    itemVersion.addPartUri(newPart.getFrontsideUri());
                    ++numberOfCreatedParts;
                    product.addPartForPinnedChild(newPart, localUrisForForeignGuids.get(childGuid));
                }
                // Removing the pending statement marks the version as done, so the children phase
                // does not process it again.
                itemVersion.removeStatements(ExportImportPredicates.IMPORT_PENDING);
                resourceRequestCache.addUpdateRequest(itemVersion);
                resourceRequestCache.executeRequests();
                return numberOfCreatedParts;
            }
        };
        // The count comes back as the transaction's result, because the anonymous class cannot
        // assign to a local variable of this method.
        int numberOfCreatedParts = runner.execute("Add parts for imported product");
        statistics.addToCreatedPdResources(numberOfCreatedParts);

    }

    /**
     * Creates a part on the parent version for the child's item, titled after the child version.
     * If a predecessor part refers to the same item, its equivalence id is copied and that part is
     * removed from the set. With two predecessor parts for item X and two new children of X, each
     * new part therefore takes a different predecessor's id.
     */
    private static InternalPartResource processChild(InternalItemVersionResource itemVersionResource, String childGuid,
            Set<InternalPartResource> predecessorParts, Map<String, Uri> localUrisForForeignGuids, ResourceCache resourceCache,
            ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
        
        // The child guid is expected to be mapped by the item version phase or by the server
        // lookup; the version is read through the cache.
        Uri childItemVersionUri = localUrisForForeignGuids.get(childGuid);
        InternalItemVersionResource childItemVersion = resourceCache.getResourceAndCache(childItemVersionUri, ItemVersionResource.class);
        InternalPartResource partResource = ConfigurationVersionUtils.createPartUsingRequestCache(itemVersionResource.getFrontsideUri(),
                childItemVersion.getItemUri(), childItemVersion.getTitle(), false, resourceRequestCache);
        InternalPartResource predecessorPart = findMatchingPartFromPredecessor(childItemVersion,
                predecessorParts);
        // Copy old equivalence Id onto new part
        if (predecessorPart != null) {
            partResource.setEquivalenceId(predecessorPart.getEquivalenceId());
            predecessorParts.remove(predecessorPart);
        }
        return partResource;
    }

    /**
     * Returns the first part in the set whose item URI equals the version's item URI, or null if
     * none match or the set is empty. With a HashSet, the choice among several matches follows the
     * set's iteration order.
     */
    private static InternalPartResource findMatchingPartFromPredecessor(InternalItemVersionResource itemVersionResource,
            Set<InternalPartResource> partResources) throws ProductDefinitionException {
        for (InternalPartResource partResource : partResources) {
            if (itemVersionResource.getItemUri().equals(partResource.getItemUri())) {
                return partResource;
            }
        }
        return null;
    }

    /**
     * Reads all products from the model. When new identifiers are requested, it replaces every
     * guid and drops predecessor guids that do not name an imported product. The returned map
     * cannot be modified.
     */
    private static Map<String, Product> getImportProducts(Model model, ImportOptions importOptions)
            throws ProductDefinitionException {
        ProductCollection productCollection = new ProductCollection();
        productCollection.readProducts(model, false);

        Map<String, Product> productsForIds = productCollection.getProductsForIds();

        if (importOptions.isGenerateNewIdentifiers()) {
            productsForIds = allocateNewIdentifiers(productsForIds.values());

            for (Product product : productsForIds.values()) {
                String predecessorGuid = product.getPredecessorGuid();
                if (predecessorGuid != null) {
                    // Predecessor guids that did not get new ids point outside the import data;
                    // they are cleared, so those products no longer link to versions on the
                    // server.
                    if (!productsForIds.containsKey(predecessorGuid)) {
                        product.setPredecessorGuid(null);
                    }
                }
            }
        }
        return Collections.unmodifiableMap(productsForIds);
    }

    /**
     * Creates new identifiers and returns the corresponding <code>Product</code>s.
     * <p>
     * Note that the concept ids will also get new ids.
     * 
     * @param products
     *            the products to allocate new ids for
     * @return a map with "new guid" => "product with updated new guid"
     * @throws ProductDefinitionException
     */
    private static Map<String, Product> allocateNewIdentifiers(Collection<Product> products)
            throws ProductDefinitionException {
        // Maps each old guid to a newly generated one; product and concept guids share this one
        // map.
        Map<String, String> guidMap = new HashMap<String, String>();

        // Each product guid gets a fresh id, but a concept guid is mapped only once, so products
        // sharing a concept still share one. For example, products A and B of concept C yield
        // three new ids: A', B' and C'.
        for (ExportImportProduct p : products) {
            String guid1 = p.getGuid();
            guidMap.put(guid1, AbstractPdRdfResource.generateNewIdentifier());
            String guid2 = p.getConceptGuid();
            if (!guidMap.containsKey(guid2)) {
                guidMap.put(guid2, AbstractPdRdfResource.generateNewIdentifier());
            }
        }
        Map<String, Product> result = new HashMap<String, Product>();
        for (Product p : products) {
            // The guid mapping is applied to the product, and the product is then keyed by its new
            // guid.
            p.updateIdentifiers(guidMap);
            result.put(p.getGuid(), p);
        }

        return result;
    }

    /**
     * Collects the guids that any imported product references; the result cannot be modified.
     */
    private static Set<String> getAllReferencedProductGuids(Map<String, Product> products) {

        Set<String> result = new HashSet<String>();
        for (Entry<String, Product> entry : products.entrySet()) {
            Product product = entry.getValue();
            result.addAll(product.getReferencedProductGuids());
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Groups the imported products into one unordered set per concept guid. Each set is handed to
     * ImportConceptHistory, which supplies the branch keys and per-branch product lists used in
     * the later phases.
     */
    private static Map<String, ImportConceptHistory> getImportConceptHistories(Map<String, Product> products) {
        Map<String, Set<ExportImportProduct>> histories = new HashMap<String, Set<ExportImportProduct>>();
        for (ExportImportProduct product : products.values()) {
            Set<ExportImportProduct> conceptGuids = histories.get(product.getConceptGuid());
            if (conceptGuids == null) {
                conceptGuids = new HashSet<ExportImportProduct>();
                histories.put(product.getConceptGuid(), conceptGuids);
            }

            conceptGuids.add(product);
        }

        Map<String, ImportConceptHistory> conceptHistories = new HashMap<String, ImportConceptHistory>();
        for (Entry<String, Set<ExportImportProduct>> history : histories.entrySet()) {
            conceptHistories.put(history.getKey(), new ImportConceptHistory(history.getKey(), history.getValue()));
        }
        return Collections.unmodifiableMap(conceptHistories);
    }

    /**
     * Throws on the first guid found in both sets, and the error names that guid.
     */
    private static void checkForProductAndConceptGuidClash(Set<String> allProductGuids, Set<String> conceptGuidsKeySet)
            throws ProductDefinitionException {
        for (String productGuid : allProductGuids) {
            if (conceptGuidsKeySet.contains(productGuid)) {
                throw new ProductDefinitionUserException(Arrays.asList(
                        new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID),
                        new PdError(ErrorDefinition.IMPORT_PRODUCT_IDENTIFIER_MATCHES_CONCEPT_IDENTIFIER, productGuid)));
            }
        }
    }

    /**
     * A referenced guid is valid only if it is an imported product or was found on the server; the
     * first one that is neither causes a user error naming it.
     */
    private static void checkForResolvedProductGuidReferences(Map<String, Product> products,
            Set<String> allReferencedProductGuids, Map<String, Uri> localUrisForForeignGuids)
            throws ProductDefinitionException {
        for (String referencedGuid : allReferencedProductGuids) {
            if (!products.containsKey(referencedGuid) && !localUrisForForeignGuids.containsKey(referencedGuid)) {
                throw new ProductDefinitionUserException(Arrays.asList(
                        new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID),
                        new PdError(ErrorDefinition.IMPORT_PRODUCT_UNRESOLVED_IDENTIFIER_REFERENCE, referencedGuid)));
            }
        }
    }

    /**
     * Ensures that each declared predecessor belongs to the same concept as its product. A
     * predecessor in the import data must have the same concept guid. A predecessor found on the
     * server must have an item whose identifier equals the product's concept guid.
     */
    private static void checkPredecessorsHaveMatchingConcept(Map<String, Product> products,
            Map<String, Uri> localUrisForForeignGuids) throws ProductDefinitionException {
        for (ExportImportProduct product : products.values()) {
            String conceptGuid = product.getConceptGuid();
            String predecessorGuid = product.getPredecessorGuid();
            if (predecessorGuid != null) {
                ExportImportProduct predecessorProduct = products.get(predecessorGuid);
                if (predecessorProduct != null) {
                    // the predecessor exists in the import data - the enclosing concept must
                    // be the same
                    if (!predecessorProduct.getConceptGuid().equals(conceptGuid)) {
                        throw new ProductDefinitionUserException(Arrays.asList(
                                new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID),
                                new PdError(ErrorDefinition.IMPORT_PRODUCT_INVALID_PREDECESSOR_CONCEPT, Arrays.asList(
                                        product.getGuid(), product.getConceptGuid(), predecessorGuid,
                                        predecessorProduct.getConceptGuid()))));
                    }
                }
                else {
                    // the predecessor does not exist in the import data - it must exist in the
                    // server
                    // and the concept identifier of its owners must match
                    Uri versionUri = QueryUtils.queryForResourceWithTypeAndIdentifier(
                            RdfConstants.PD_RDF_TYPE_ITEM_VERSION, predecessorGuid);
                    // A predecessor guid that names no item version on the server raises an
                    // IllegalStateException, not a user error.
                    if (versionUri == null) {
                        throw new IllegalStateException(
                                "A predecessorGuid is specified but neither in the resource cache nor exists in a corresponding resource");
                    }
                    ItemVersionResource version = ResourceUtils.getResource(versionUri, ItemVersionResource.class);
                    ItemResource item = ResourceUtils.getResource(version.getItemUri(), ItemResource.class);
                    // The identifier of the server item owning the predecessor must equal the
                    // imported concept guid; the error also reports the predecessor version for
                    // the user.
                    if (!conceptGuid.equals(item.getIdentifier())) {
                        throw new ProductDefinitionUserException(Arrays
                                .asList(new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID),
                                        new PdError(
                                                ErrorDefinition.IMPORT_PRODUCT_INVALID_CONCEPT_IDENTIFIER_FOR_EXISTING_PREDECESSOR,
                                                Arrays.asList(
                                                        product.getGuid(), product.getConceptGuid(), predecessorGuid,
                                                        item.getIdentifier(),
                                                        version.getFrontsideUriForErrorReporting()))));
                    }
                }
            }
        }

    }

    /**
     * Runs one query per guid: product guids are looked up as item versions and concept guids as
     * items. Only guids that are found get entries, so a missing key means no such resource exists
     * locally yet.
     */
    private static Map<String, Uri> getLocalUrisForForeignGuids(Collection<String> productGuids,
            Collection<String> conceptGuids) throws ProductDefinitionException {
        Map<String, Uri> result = new HashMap<String, Uri>();
        for (String productGuid : productGuids) {
            Uri uri = QueryUtils.queryForResourceWithTypeAndIdentifier(RdfConstants.PD_RDF_TYPE_ITEM_VERSION, productGuid);
            if (uri != null) {
                result.put(productGuid, uri);
            }
        }

        for (String conceptGuid : conceptGuids) {
            Uri uri = QueryUtils.queryForResourceWithTypeAndIdentifier(RdfConstants.PD_RDF_TYPE_ITEM, conceptGuid);
            if (uri != null) {
                result.put(conceptGuid, uri);
            }
        }

        return result;
    }

    /**
     * Picks the best root product to supply the configuration title and baseline name. Inside one
     * transaction it then creates an immutable configuration version with a root part for each
     * unbound item version, and adds bindings for the child parts recorded in the children phase.
     * Finally it updates the bindings, uncouples bindings to configuration versions, and checks in
     * bound item versions that are still mutable.
     */
    private static void createConfigurationVersion(Map<String, Product> products,
            Map<String, Uri> localUrisForForeignGuids, ResourceCache resourceCache, ImportStatisticsImpl statistics)
            throws ProductDefinitionException {
        Product bestRootProduct = findBestRootProduct(products, statistics.getUnboundItemVersionUris(), resourceCache);

        // Define run-time constants because they are constants within the transaction
        final XmlLiteral configurationTitle = bestRootProduct.getTitle();
        // Both values are read before the transaction and held in final locals so that the
        // anonymous runner can use them.
        final String baselineName = bestRootProduct.getSnapshotName();

        TransactionRunnable<ImportConfigHelper> runner = new TransactionRunnable<ImportConfigHelper>() {
            @Override
            ImportConfigHelper runInTransaction() throws ProductDefinitionException {
                final ImportConfigHelper helper = new ImportConfigHelper();
                final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
                final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
                InternalConfigurationVersionResource configVersion = new ConfigurationVersionResource(configurationTitle);
                // The version is flagged immutable, baseline-named and import-created before it is
                // passed to the create call.
                configVersion.setImmutable(true);
                configVersion.setBaselineName(baselineName);
                configVersion.setCreatedByImport();
                // The created version returned by the call replaces the local one, so its
                // front-side URI is known from here on.
                configVersion = ConfigurationVersionUtils.createConfigurationVersionUsingRequestCache(null, configVersion, null, resourceRequestCache);
                // The helper carries the URI and part count out of the transaction, because the
                // runner returns one object.
                helper.configVersionUri = configVersion.getFrontsideUri();
                BindingRefreshInfo refreshInfo = new BindingRefreshInfo();

                // cache the selected vvc version for the concept referenced by the item
                // version, so that the vvc api is not called repeatedly
                Map<Uri, Uri> vvcSelectedVersionUriForConceptUri = new HashMap<Uri, Uri>();

                // first create parts for all top-level product
                for (Uri unboundItemVersionUri : statistics.getUnboundItemVersionUris()) {
                    // Each unbound version gets its own root part directly on the configuration
                    // version, bound through addBinding.
                    InternalItemVersionResource itemVersion = resourceCache.getItemVersionResource(unboundItemVersionUri);
                    InternalPartResource rootPart = ConfigurationVersionUtils.createPartUsingRequestCache(
                            configVersion.getFrontsideUri(), itemVersion.getItemUri(), itemVersion.getTitle(), false, resourceRequestCache);
                    ++helper.numberOfParts;
                    configVersion.addPartUri(rootPart.getFrontsideUri());
                    addBinding(configVersion, rootPart, itemVersion, false, vvcSelectedVersionUriForConceptUri);
                }

                // now add parts for all children of products
                for (Product product : products.values()) {
                    // The cast relies on every product from the import being an
                    // ExportImportProduct.
                    ExportImportProduct exportProduct = (ExportImportProduct) product;
                    Uri itemVersionUri = localUrisForForeignGuids.get(product.getGuid());
                    InternalItemVersionResource itemVersion = resourceCache.getResourceAndCache(itemVersionUri, ItemVersionResource.class);
                    // A product whose children produced no recorded parts, because its version was
                    // not pending in the children phase, is queued for the binding update instead
                    // of getting bindings here.
                    if (exportProduct.hasChildren() && exportProduct.getPartsForUnpinnedChildren().isEmpty()
                            && exportProduct.getPartsForPinnedChildren().isEmpty()) {
                        // product has children but no parts were recorded for it
                        refreshInfo.addMutableItemVersionWithChangedParts(itemVersion);
                    }
                    else {
                        // add bindings for parts created during item oriented phase
                        for (Entry<InternalPartResource, Uri> entry : exportProduct.getPartsForUnpinnedChildren().entrySet()) {
                            // Each recorded part is bound to the child version it was created for;
                            // unpinned parts may still be pinned by addBinding.
                            InternalItemVersionResource boundItemVersion = resourceCache.getItemVersionResource(entry.getValue());
                            addBinding(configVersion, entry.getKey(), boundItemVersion, false, vvcSelectedVersionUriForConceptUri);
                        }
                        for (Entry<InternalPartResource, Uri> entry : exportProduct.getPartsForPinnedChildren().entrySet()) {
                            InternalItemVersionResource boundItemVersion = resourceCache.getItemVersionResource(entry.getValue());
                            // Parts for pinned children are always bound with version pinning.
                            addBinding(configVersion, entry.getKey(), boundItemVersion, true, vvcSelectedVersionUriForConceptUri);
                        }
                    }
                }

                // update all the bindings
                ConfigurationVersionUtils.updateBindingsUsingRequestCache(configVersion, refreshInfo, resourceRequestCache);

                // uncouple bindings to configuration versions and check in mutable bound item versions
                for (PartBinding binding : configVersion.getBindings().values()) {
                    // Bindings that resolved to configuration versions have their version URI
                    // cleared, which leaves them uncoupled in the imported configuration.
                    if (binding instanceof PartBindingToConfigurationVersion) {
                        // binding to a configuration version -> uncouple binding
                        binding.setVersionUri(null);
                        configVersion.updateBinding(binding);
                    }
                    else {
                        // check in any bound item version that is still mutable
                        Uri itemVersionUri = binding.getVersionUri();
                        // Bindings with no version URI are skipped; the others get their bound
                        // version checked in if it is still mutable.
                        if (itemVersionUri != null) {
                            InternalItemVersionResource itemVersion = resourceRequestCache.getResourceAndCache(itemVersionUri, ItemVersionResource.class);
                            if (itemVersion.isMutable()) {
                                ItemVersionUtils.checkInItemVersion(itemVersionUri);
                            }
                        }
                    }
                }
                
                // All queued creations and updates are executed before the transaction returns.
                resourceRequestCache.executeRequests();
                return helper;
            }
        };
        
        // Only the part count is added to the created resources; the configuration version itself
        // is recorded by URI.
        ImportConfigHelper helper = runner.execute("create configuration for import");
        
        statistics.addConfigurationVersionUri(helper.configVersionUri);
        statistics.addToCreatedPdResources(helper.numberOfParts);
    }
    
    /**
     * Mutable holder for the configuration version URI and part count that the transaction
     * produces.
     */
    private static class ImportConfigHelper {
    	private int numberOfParts = 0;
    	private Uri configVersionUri = null;
    }

    /**
     * Returns the imported product, among the unbound versions, with the most children counted
     * recursively. Versions whose identifier is not an imported guid are skipped. Because the
     * comparison is strict, a tie keeps the first product met in the collection's iteration order,
     * and null is returned when no version matches.
     */
    private static Product findBestRootProduct(Map<String, Product> allProducts, Collection<Uri> unboundItemVersionUris,
            ResourceCache resourceCache) throws ProductDefinitionException {
        Product bestRoot = null;
        int nOfredecessors = 0;

        Map<Product, Integer> nOfChildrenCache = new HashMap<Product, Integer>();

        for (Uri unboundItemVersionUri : unboundItemVersionUris) {
            ItemVersionResource itemVersion = resourceCache.getResourceAndCache(unboundItemVersionUri,
                    ItemVersionResource.class);
            // The version's identifier is looked up as an imported product guid.
            Product product = allProducts.get(itemVersion.getIdentifier());
            if (product != null) {
                int numberOfChildren = getNumberOfRecursiveChildren(product, allProducts, nOfChildrenCache);
                if (bestRoot == null || numberOfChildren > nOfredecessors) {
                    // new candidate for the best root product
                    bestRoot = product;
                    nOfredecessors = numberOfChildren;
                }
            }
        }

        return bestRoot;
    }

    /**
     * Counts each child guid once and adds the descendants of children found in the import data,
     * storing each result per product. For example, if A has children B and C and B has child D,
     * then D and C count 0, B counts 1 and A counts 3. A child that is not imported counts as 1,
     * and a child shared by two parents is counted under each.
     */
    private static int getNumberOfRecursiveChildren(Product product, Map<String, Product> allProducts,
            Map<Product, Integer> nOfChildrenCache) {
        if (nOfChildrenCache.containsKey(product)) {
            return nOfChildrenCache.get(product);
        }
        int result = 0;
        Collection<String> childGuids = product.getAllChildGuids();
        for (String childGuid : childGuids) {
            Product childProduct = allProducts.get(childGuid);
            ++result;
            if (childProduct != null) {
                // account for the number of children
                result += getNumberOfRecursiveChildren(childProduct, allProducts, nOfChildrenCache);
            }
        }
        nOfChildrenCache.put(product, result);
        return result;
    }

    /**
     * Builds a binding of the part to the version and adds it to the configuration version. A
     * pinned binding is always version-pinned. An unpinned binding stays unpinned only if the VVC
     * default version of the version's concept, under the configuration's VVC configuration, is
     * this exact version; otherwise it is pinned. Pinned bindings copy the version's foreign VVC
     * configuration URI.
     */
    private static void addBinding(InternalConfigurationVersionResource configVersion, InternalPartResource partResource,
            InternalItemVersionResource itemVersion, boolean pinned, Map<Uri, Uri> vvcSelectedVersionUriForConceptUri)
            throws ProductDefinitionException {

        Uri itemVersionUri = itemVersion.getFrontsideUri();
        
        PinMode pinMode = pinned ? PinMode.VERSION_PINNED : PinMode.UNPINNED;
        PartBinding binding = new PartBindingToItemVersion(partResource, pinMode, itemVersionUri);

        if (pinMode.equals(PinMode.UNPINNED)) {

            // get the concept for the current item version and obtain the default VVC version
            Uri conceptUri = itemVersion.getConceptUri();
            Uri defaultVvcVersion = null;
            // The default version is cached per concept URI for the whole transaction; since
            // containsKey is checked, a null answer is cached too and not queried again.
            if (vvcSelectedVersionUriForConceptUri.containsKey(conceptUri)) {
                defaultVvcVersion = vvcSelectedVersionUriForConceptUri.get(conceptUri);
            } else {
                // get the default VVC version for the concept
                VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();
                // The query uses the configuration's VVC configuration; the third argument is
                // passed as null.
                defaultVvcVersion = vvcApi.getVersionForConceptAndVvcConfiguration(
                        conceptUri, configVersion.getVvcConfigurationUri(), null);
                vvcSelectedVersionUriForConceptUri.put(conceptUri, defaultVvcVersion);
            }

            // pin the version if the VVC does not select the default
            if (!itemVersionUri.equals(defaultVvcVersion))
                binding.setPinMode(PinMode.VERSION_PINNED);
        }

        // copy the VVC configuration for foreign version
        if (binding.getPinMode().equals(PinMode.VERSION_PINNED))
        	binding.setVvcForeignConfigurationUri(itemVersion.getVvcForeignConfigurationUri());
        
        // The binding is added only after its pin mode and foreign configuration URI are final.
        configVersion.addBinding(binding);
    }

    /**
     * Finds the imported products that no imported product lists as a child and returns their
     * local item version URIs. For example, if A has child B and C stands alone, the result holds
     * the versions of A and C.
     */
    private static Set<Uri> determineUnboundItemVersions(Map<String, Product> products,
            Map<String, Uri> localUrisForForeignGuids) {
        Set<String> allProductGuids = new HashSet<String>();
        Set<String> unboundProductGuids = new HashSet<String>();
        for (Product product : products.values()) {
            allProductGuids.add(product.getGuid());
            unboundProductGuids.addAll(product.getAllChildGuids());
        }
        Set<String> unboundProducts = new HashSet<String>(allProductGuids);
        // Removing every child guid leaves only the roots; child guids outside the import data
        // have no effect, because only imported guids start in the set.
        unboundProducts.removeAll(unboundProductGuids);

        Set<Uri> result = new HashSet<Uri>();
        for (String productGuid : unboundProducts) {
            Uri uri = localUrisForForeignGuids.get(productGuid);
            if (uri == null) {
                // this is an internal error because the localUrisForForeignGuids
                // must have been extended when processing the import
                throw new IllegalStateException("unbound guid not in localUrisForForeignGuids");
            }
            // Every root must have been mapped during the import phases, so a missing mapping is
            // raised as an IllegalStateException.
            result.add(uri);
        }

        return result;
    }
}
