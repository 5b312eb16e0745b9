/*
 * Serves GET requests for a product-line history as JSON. It either returns a synthetic square
 * grid for stress testing or builds the real history. For the real history, it resolves the target
 * from itemVersionUri or from the item of partUri, then gets HistoryData from HistoryHelper. Each
 * level becomes one row with one cell per sorted branch, so the rows line up with the branchInfos
 * array that is sent alongside them. Both paths use the same "levels", "branchInfos",
 * "_successors" and "_auditEntries" keys.
 */
package com.ibm.relm.ple.service.history;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.Param;
import com.ibm.relm.ple.service.dimensions.DimensionHelper;
import com.ibm.relm.ple.service.dimensions.ProductLocalDimensionItemTitleCache;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.json.JsonAuditLogBuilder;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.history.HistoryHelper.BranchInfo;
import com.ibm.relm.ple.service.history.HistoryHelper.HistoryData;
import com.ibm.relm.productdefapi.AdditionalCacheContent;
import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class HistoryService extends RmpsFrontService {
    /**
     * Registers this handler for GET under the path segments "ple" and "history".
     */
    public HistoryService() {
        this.registerRmpsService(RmpsFrontService.Method.GET, new String[] { "ple", "history" });
    }

    @Override public void rmpsGet(HttpRequest request, HttpResponse response) {
        Uri itemVersionUri = Param.optionalUri(request, "itemVersionUri");
        Uri partUri = Param.optionalUri(request, "partUri");
        // Boolean.parseBoolean gives false for a missing parameter, so filtering is on only for
        // "true" in any letter case.
        boolean filterSnapshotsNotInTargetPath = Boolean.parseBoolean(getFirstParameter(request, "filter"));

        // Any stressTest value bypasses the real lookup; the parameters read above are then
        // ignored.
        String stressTest = getFirstParameter(request, "stressTest");
        if(stressTest != null) {
            returnStressTestData(stressTest, response);
            return;
        }

        try {
            ResourceCache cache = new ResourceCache();
            // The cache is also asked to carry JAZZ_USER_INFO content for the resources it loads.
            cache.setAdditionalContent(Collections.singleton((AdditionalCacheContent.JAZZ_USER_INFO)));
            Uri itemOrItemVersionUri;
            // itemVersionUri wins when present; otherwise the part is fetched and its item URI
            // becomes the target.
            if(itemVersionUri != null) {
                itemOrItemVersionUri = itemVersionUri;
            } else {
                PartResource part = ApiFactory.productDefinitionApi().getResource(RELMConfig.sharedHttpClient(), partUri, PartResource.class);
                itemOrItemVersionUri = part.getItemUri();
            }
            HistoryData historyData = historyHelper.getHistory(RELMConfig.sharedHttpClient(), itemOrItemVersionUri, filterSnapshotsNotInTargetPath, cache);
            // Reversal happens in place, so rows are emitted from the last level in the nextLevel
            // chain back to the root level.
            List<HistoryLevel> upsideDownLevels = historyData.historyLevels;
            Collections.reverse(upsideDownLevels);
            Map<String, JSONObject> allJsonProducts = New.hashMap();
            JSONArray levelsAsJson = levelsAsJson(historyData.sortedBranches, upsideDownLevels, cache, allJsonProducts);

            JSONObject jsonHistory = new JSONObject();
            jsonHistory.put(TITLE, historyData.title);
            jsonHistory.put(LEVELS, levelsAsJson);

            // Entries follow sortedBranches order, the same order as the cells of each level row,
            // so entry i describes column i of every row.
            JSONArray branchInfos = new JSONArray(historyData.sortedBranches.size());
            for(BranchInfo branchInfo : historyData.sortedBranches) {
                JSONObject jsonBranchInfo = new JSONObject();
                List<VvcDimensionEnumerationValuePair> dimensions = branchInfo.dimensions;
                jsonBranchInfo.put(NAME, branchInfo.getBranchName());
                // Titles for the branch's local dimension items are looked up so that the
                // dimension JSON can show readable names.
                Map<Uri, ProductLocalDimensionItemTitleCache.LocalDimensionTitle> itemTitles =
                        ApiFactory.branchHelper().productLocalDimensionItemTitleCache().getTitlesForProductLocalDimension(RELMConfig.sharedHttpClient(), dimensions);
                jsonBranchInfo.put(DIMENSIONS, DimensionHelper.asJsonDimensions(null, dimensions, itemTitles));
                jsonBranchInfo.put(ITEM_VERSION_IN_BRANCH, branchInfo.itemVersionInBranch.asUriString());
                branchInfos.add(jsonBranchInfo);
            }
            jsonHistory.put(BRANCH_INFOS, branchInfos);

            response.setEntity(JSONEntity.createJSONEntity(jsonHistory));
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        } catch (IOException e) {
            throw new RmpsRuntimeException(e);
        }
    }

    /**
     * Builds a size-by-size grid, with size capped at MAX_STRESS_TEST_SIZE; for example, "3" gives
     * urn:0-0 through urn:2-2, and "500" gives 100 rows. Each product after the first lists the
     * previous one as its successor, across row ends too, so urn:1-0 points to urn:0-2 when size
     * is 3. Each product carries one audit entry with the current time and two addedProperty
     * changes. A non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    private static void returnStressTestData(String stressTest, HttpResponse response) {

        int size = Math.min(Integer.parseInt(stressTest), MAX_STRESS_TEST_SIZE);
        JSONArray rows = new JSONArray();
        String lastProductUri = null;
        for(int i=0; i<size; i++) {
            JSONArray row = new JSONArray();
            rows.add(row);
            for(int j=0; j<size; j++) {
                JSONObject product = new JSONObject();
                row.add(product);
                String uri = "urn:" + i + "-" + j;
                product.put("uri", uri);
                product.put(NAME, "Stress Test " + i + " " + j);
                if(lastProductUri != null) {
                    JSONArray successors = new JSONArray();
                    successors.add(lastProductUri);
                    product.put(SUCCESSORS, successors);
                }
                JSONArray auditEntries = new JSONArray();
                JSONObject entry = new JSONObject();
                auditEntries.add(entry);
                entry.put("who", "https://localhost:9443/jts/users/fake");
                entry.put("when", System.currentTimeMillis());
                JSONArray changes = new JSONArray();
                entry.put("changes", changes);
                changes.add(fakeAuditChange("addedProperty", "foo", "https://localhost:9444/relm/property/foo"));
                changes.add(fakeAuditChange("addedProperty", "Bar", "https://localhost:9444/relm/property/bar"));

                product.put(_AUDIT_ENTRIES, auditEntries);
                lastProductUri = uri;
            }
        }

        JSONObject historyData = new JSONObject();
        historyData.put(LEVELS, rows);
        // Here branchInfos holds one plain string per row, "Fake 1" upward, rather than the
        // objects the real path sends.
        JSONArray branchNames = new JSONArray();
        for(int i = 0; i<rows.size(); i++) {
            branchNames.add("Fake " + (1+i));
        }
        historyData.put(BRANCH_INFOS, branchNames);
        // If building the entity throws IOException, the response is left without an entity and no
        // error is raised.
        try {
            response.setEntity(JSONEntity.createJSONEntity(historyData));
        } catch (IOException e) {
        }

    }

    /**
     * Builds one audit change object with type, propertyName and propertyUri keys, the same shape
     * as the stress-test entries expect.
     */
    private static JSONObject fakeAuditChange(String type, String propertyName, String propertyUri) {
        JSONObject change = new JSONObject();
        change.put("type", type);
        change.put("propertyName", propertyName);
        change.put("propertyUri", propertyUri);
        return change;
    }

    /**
     * Emits one JSON row per level, with one cell per branch in sortedBranches order. A null cell
     * is written where the level has no version in that branch, so columns stay aligned; for
     * example, branches [B, A] with only A present give [null, A's version]. allJsonProductsOut is
     * keyed by frontside URI string, and a later version with the same key replaces an earlier
     * one.
     */
    private JSONArray levelsAsJson(List<BranchInfo> sortedBranches, List<HistoryLevel> levels, ResourceCache cache, Map<String, JSONObject> allJsonProductsOut) throws ProductDefinitionException {
        JSONArray rows = new JSONArray();
        for(HistoryLevel level : levels) {
            JSONArray row = new JSONArray();
            rows.add(row);
            for(BranchInfo branchInfo : sortedBranches) {
                ItemVersionResource itemVersion = level.getItemVersionForBranch(branchInfo.branchUri);
                if(itemVersion == null) {
                    row.add(null);
                    continue;
                }

                // Only system properties are included, and child resources are left out.
                JSONObject jsonItemVersion = jsonItemVersions.resourceVersionAsJsonItemNoChildren(itemVersion, JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
                allJsonProductsOut.put(itemVersion.getFrontsideUri().asUriString(), jsonItemVersion);

                // Add in the changes
                List<AuditEntry> audit = itemVersion.getCachedAuditEntries();
                // The builder collects the JSON entries while each cached audit entry visits it in
                // list order; getJsonEntries is read only after all of them have been visited.
                JsonAuditLogBuilder builder = new JsonAuditLogBuilder(itemVersion, cache, ApiFactory.linkRewriter(), ApiFactory.productDefinitionApi());
                for(AuditEntry auditEntry : audit) {
                    auditEntry.acceptVisitor(builder);
                }
                JSONArray jsonAudit = builder.getJsonEntries();
                jsonItemVersion.put(_AUDIT_ENTRIES, jsonAudit);

                // Add in successors, if any
                Set<Uri> successorUris = itemVersion.getCachedSuccessorUris();
                JSONArray successors = new JSONArray();
                for(Uri successorUri : successorUris) {
                    successors.add(successorUri.asUriString());
                }
                // The _successors key is left out entirely when the version has no cached
                // successors.
                if(! successors.isEmpty()) {
                    jsonItemVersion.put(SUCCESSORS, successors);
                }

                row.add(jsonItemVersion);
            }
        }
        return rows;
    }

    /**
     * Obtained once for each service instance and reused for every request.
     */
    private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
    private final HistoryHelper historyHelper = new HistoryHelper();

    private static final String _AUDIT_ENTRIES = "_auditEntries";
    /**
     * Bounds the stress grid to at most 100 × 100 products.
     */
    private static final int MAX_STRESS_TEST_SIZE = 100;

    private static final String DIMENSIONS = "dimensions";
    private static final String LEVELS = "levels";
    private static final String BRANCH_INFOS = "branchInfos";
    private static final String TITLE = "title";
    private static final String NAME = "name";
    private static final String ITEM_VERSION_IN_BRANCH = "itemVersionInBranch";
    private static final String SUCCESSORS = "_successors";
}
