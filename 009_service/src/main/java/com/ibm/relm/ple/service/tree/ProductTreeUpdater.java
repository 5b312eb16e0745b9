package com.ibm.relm.ple.service.tree;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.FavoritesHelper;
import com.ibm.relm.ple.service.helper.RecentImportedBaselinesHelper;
import com.ibm.relm.ple.service.helper.RecentsHelper;
import com.ibm.relm.ple.service.helper.json.JsonItemComparator;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/*
 * This class provides updated JSON data to update the product tree in the UI.
 *
 * It has several layers:
 *   1) get tree for filter type, or given configGroupingUri
 *       - call is made to get the root products.
 *       - Special filter type products are obtained from the matching helper
 *   2) merge optional node URIs into root nodes, since these nodes must be loaded
 *   3) load each tree in depth order comparing against loadedPaths
 *   4) Nodes not loaded are returned with a children flag only, loaded nodes get their children loaded.
 */
public class ProductTreeUpdater
{
    /**
     * Most output here is trace level, and the load report is built only when trace is enabled.
     */
    private static final Logger log = Logger.getLogger(ProductTreeUpdater.class);

    /**
     * Only these three filters are supported. Callers must route every other filter elsewhere,
     * because anything else fails with an AssertionError.
     */
    private List<PdTreeNode> getRootProducts(HttpClient httpClient, String filter, ResourceCache cache) throws IOException, ProductDefinitionException
    {
        if ("favorites".equals(filter))
        {
            return favoritesHelper.getFavorites(httpClient, cache);
        }
        else if ("recents".equals(filter))
        {
            return recentsHelper.getRecents(httpClient, cache);
        }
        else if ("recentlyImportedBaselines".equals(filter))
        {
            return recentImportedBaselinesHelper.getRecents(httpClient, cache);
        }
        else
            throw new AssertionError("Unknown query filter: " + filter);
    }

    /*
     * Gets updated products from the server since certain paths were last loaded.
     * 1) Gets the root nodes based on the filter.
     * 2) Puts in 'optional' root nodes that should be loaded, if not already loaded.
     */
    public JSONArray getUpdatedProducts(HttpClient httpClient, String filter, Collection<? extends String> loadedPaths, List<Uri> rootUrisInTree)
            throws IOException, ProductDefinitionException
    {
        // Each call gets a fresh cache, so nothing is reused between requests.
        ResourceCache cache = new ResourceCache();
        List<PdTreeNode> rootNodes = getRootProducts(httpClient, filter, cache);
        return getUpdatedProductsForRootTreeNodes(httpClient, rootNodes, loadedPaths, rootUrisInTree, cache);
    }

    /*
     * Merge in any root nodes that must be in this tree but are not
     * 1) load tree at given URI
     * 2) if successful, append the new root
     */
    void mergeRootNodes(List<PdTreeNode> rootTreeNodes, List<Uri> optionalRootsInTree) throws ProductDefinitionException
    {
        mergeRootNodes(RELMConfig.sharedHttpClient(), rootTreeNodes, optionalRootsInTree);
    }

    private void mergeRootNodes(HttpClient httpClient, List<PdTreeNode> rootTreeNodes, List<Uri> optionalRootsInTree) throws ProductDefinitionException
    {
        log.trace("# root products before:" + rootTreeNodes.size());

        // Roots are keyed by their member's front-side URI, so optional URIs already present are
        // not loaded twice. With assertions disabled, a root with no member fails with a
        // NullPointerException instead.
        Map<Uri, PdTreeNode> allRootNodes = New.hashMap(rootTreeNodes.size());
        for (PdTreeNode root : rootTreeNodes)
        {
            AbstractVersionedResource member = root.getMember();
            assert (null != member) : "Root node cannot be an empty binding site";

            allRootNodes.put(member.getFrontsideUri(), root);
        }

        // This cache is local to the merge and is not the caller's cache.
        ResourceCache cache = new ResourceCache();
        for (Uri uri : optionalRootsInTree)
        {
            // Each loaded URI is added to the map, so a URI repeated in optionalRootsInTree is
            // loaded only once.
            if (!allRootNodes.containsKey(uri))
            {
                try
                {
                    // Depth 0 fetches only the root node. Its children are fetched later, in
                    // loadTreeChildren, if its path is loaded.
                    PdTreeNode newRoot = productApi.getTree(httpClient, new OptionalPartContext(uri), 0, Uri.EMPTY_SET, cache);
                    allRootNodes.put(uri, newRoot);
                    // The caller's list is modified in place, so rootTreeNodes must be mutable.
                    rootTreeNodes.add(newRoot);
                }
                catch(ProductDefinitionException e)
                {
                    // if the configuration was deleted or the uri does not exist, skip these 
                    // - we just don't want to fail and error out
                    if (ExceptionMap.hasErrorDef(e, ErrorDefinition.CONFIGURATION_WAS_DELETED, ErrorDefinition.RESOURCE_DOES_NOT_EXIST))
                    {
                        // A deleted or missing configuration is skipped. Any other error aborts
                        // the whole update.
                        continue;
                    }
                    
                    // rethrow any other exception
                    throw e;
                }
            }
        }
        log.trace("# root products after:" + rootTreeNodes.size());
    }

    public JSONArray getUpdatedProductsForRootTreeNodes(HttpClient httpClient, List<PdTreeNode> rootTreeNodes, Collection<? extends String> loadedPaths, List<Uri> optionalRootsInTree, ResourceCache cache) throws IOException, ProductDefinitionException
    {
        // make sure the loadedPaths is represented uniformly:
        // a parent is loaded if any child is loaded
        Set<String> explodedPaths = explodePaths(loadedPaths);

        // merge in any 'optional' root nodes that must be in the tree if required
        mergeRootNodes(httpClient, rootTreeNodes, optionalRootsInTree);

        final JsonItemComparator comparator = JsonItemComparator.forThreadLocale();

        // load the tree recursively loading 1 level for new trees
        LoadReport report = new LoadReport(loadedPaths);
        // An empty parent path makes each root's path just its own segment.
        JSONArray updates = loadTreeChildren(httpClient, "", rootTreeNodes, explodedPaths, cache, comparator, report);
        if (log.isTraceEnabled())
        {
            report.logIt();
        }
        return updates;
    }

    /**
     * Provide a more canonical version of paths by "simulating" what nodes we should force load.
     *
     * For every loaded path, all of its ancestor paths are added as well, so a parent counts
     * as loaded whenever one of its descendants is.
     */
    static Set<String> explodePaths(Collection<? extends String> loadedPaths)
    {
        Set<String> exploded = New.hashSet();
        for (String path : loadedPaths)
        {
            // Example: "a/b/c" adds "a", "a/b" and "a/b/c". A path without '/' adds only itself. A
            // path starting with '/' also adds the empty string.
            int i = path.indexOf('/');
            while (-1 != i)
            {
                String parent = path.substring(0, i);
                exploded.add(parent);
                i = path.indexOf('/', i+1); // find next parent
            }
            exploded.add(path);
        }
        return exploded;
    }

    /*
     * Main workhorse method which will process the trees recursively.
     *
     * 1) Nodes whose path is not in loadedPaths are returned with a children flag only.
     * 2) Loaded nodes get their direct children fetched and processed recursively,
     *      plus any artifact links.
     * 3) Each level is sorted with the given comparator.
     */
    private JSONArray loadTreeChildren(HttpClient httpClient, String parentPath, List<PdTreeNode> treeNodes, Set<String> loadedPaths, ResourceCache cache, JsonItemComparator comparator, LoadReport report) throws ProductDefinitionException
    {
        // An empty level returns an empty array without sorting.
        JSONArray children = new JSONArray(treeNodes.size());
        if (treeNodes.isEmpty())
        {
            return children;
        }

        for (PdTreeNode node : treeNodes)
        {
            String pathSegment = jsonItemVersions.pathSegment(node);
            String currentPath = joinPath(parentPath, pathSegment);
            log.trace("check currentPath " + currentPath);

            // Paths were exploded, so a node is expanded when it or any of its descendants was
            // loaded.
            if ( ! loadedPaths.contains(currentPath))
            {
                // this node is not loaded, so only return basic information instead of 
                // calling getTree()
                JSONObject child = jsonItemVersions.treeNodeAsJsonItemWithChildrenFlag(node, JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);

                children.add(child);
            }
            else if (null == node.getMember())
            {
                // the node is an empty binding site
                JSONObject child = jsonItemVersions.treeNodeAsJsonItemWithChildrenFlag(node, JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
                children.add(child);
            }
            else
            {
                // this node is loaded so return the node and all direct children
                // (but only one level)
                //
                // A binding for a configuration version gets its own configuration context,
                // otherwise the context rooted at the root this part exists in is used.
                boolean createConfigurationContext = node.isBindingForConfigurationVersion();

                OptionalPartContext partContext =
                    (createConfigurationContext) ?
                            new OptionalPartContext(node.getMember().getFrontsideUri())     // configuration context
                            : node.getOptionalPartContext()                                 // rooted at the root this part exists in
                            ;

                // Depth 1 fetches only direct children; deeper levels come from the recursion
                // below. This costs one getTree call per expanded node.
                Set< ? extends PdTreeNode> subChildren = productApi.getTree(httpClient, partContext, 1, Uri.EMPTY_SET, cache).getChildren();
                if (log.isTraceEnabled())
                {
                    // Recorded only at trace level, matching where the report is logged.
                    report.didGetTree(partContext);
                }

                // The set is copied because the recursion takes a List. Its iteration order does
                // not matter, since every level is sorted before it is returned.
                List<PdTreeNode> subChildrenList = New.arrayList(subChildren);

                // descend any further children after appending the given level
                JSONArray subJChildren = loadTreeChildren(httpClient, currentPath, subChildrenList, loadedPaths, cache, comparator, report);

                // append any artifact links to children
                Set<ArtifactLink> links = node.getMember().getArtifactLinks();
                if ( ! links.isEmpty())
                {
                    // The recursive call has already sorted subJChildren, so links are appended
                    // after the sorted children and are not sorted with them.
                    subJChildren.addAll(jsonItemVersions.linksAsJsonItems(links));
                }
                
                // append into this child all of this direct level's children
                JSONObject child = jsonItemVersions.treeNodeAsJsonItemNoChildren(node, JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
                child.put("children", subJChildren);

                children.add(child);
            }
        }

        // This sorts only the current level; nested arrays were sorted by their own recursive
        // call.
        Collections.sort(children, comparator);
        
        return children;
    }
    
    /**
     * Simple method to append a parent and a child using a forward slash.
     * 
     * Slash is inserted unless parent ends with a slash.
     */
    static String joinPath(String parent, String child)
    {
        // Examples: ("", "x") gives "x"; ("a/", "b") gives "a/b"; ("a", "b") gives "a/b".
        if (parent.isEmpty())
        {
            return child;
        }
        else if (parent.endsWith("/"))
        {
            return parent + child;
        }
        else
        {
            return parent + "/" + child;
        }
    }
    
    /**
     * Collects timing and every tree fetched during one update, for trace logging.
     */
    private static class LoadReport
    {
        private final List<OptionalPartContext> loadedTrees;
        private final Collection< ? extends String> loadedPaths;
        private final long startTime;
        
        public LoadReport(Collection< ? extends String> loadedPaths)
        {
            this.loadedTrees = New.arrayList(0);
            this.loadedPaths = loadedPaths;
            this.startTime = System.currentTimeMillis();
        }

        public void didGetTree(OptionalPartContext partContext)
        {
            loadedTrees.add(partContext);
        }

        public void logIt()
        {
            long stopTime = System.currentTimeMillis();
            long runTime = stopTime - startTime;
            String friendlyTime = DurationFormatUtils.formatDuration(runTime, "mm:ss:SS");

            log.trace("*****************");
            log.trace("For loaded paths: " + loadedPaths);
            log.trace("Loaded " + loadedTrees.size() + " trees.");
            log.trace("Loaded in " + friendlyTime + " (mins:secs:mills)");

            int index = 0;
            for (OptionalPartContext ctxt : loadedTrees)
            {
                // Pre-increment numbers the entries from 1.
                log.trace(++index + " " + ctxt.getConfigurationVersionUri() + " : " + ctxt.getPartUri());
            }
            log.trace("*****************");
        }
    }

    private final JsonItemVersions          jsonItemVersions    = ApiFactory.jsonItemVersions();

    private final ProductDefinitionApi      productApi          = ApiFactory.productDefinitionApi();
    private final RecentsHelper             recentsHelper       = ApiFactory.recentsHelper();
    private final FavoritesHelper           favoritesHelper     = ApiFactory.favoritesHelper();
    private final RecentImportedBaselinesHelper recentImportedBaselinesHelper = ApiFactory.recentImportedBaselinesHelper();
}
