/*
 * Turns a PdTreeNodeComparison into two parallel JSON trees, one per side, for side-by-side
 * display. resourceComparisonAsTwoJsonTrees first builds each side's product tree through the
 * recursive resourceComparisonAsJsonTree. It then walks both finished trees in lockstep with
 * addLinks, which sorts each product's artifact links by title, pairs them with alignLinks and
 * prepends link rows to the matching children arrays. Each side numbers its rows with its own
 * NextId counter starting at 1. A row missing on one side shows there as a placeholder flagged
 * _isDeleted, so both trees keep the same shape.
 */
package com.ibm.relm.ple.service.helper.json;

import static com.ibm.relm.ple.service.helper.json.JsonComparesConstants.*;

import com.ibm.relm.ple.service.helper.ArtifactLinkTitleComparator;
import com.ibm.relm.ple.service.helper.compare.Side;
import com.ibm.relm.ple.service.preview.FormatTitle;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.PdTreeNodeComparison;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceComparisonResult;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class JsonCompares {

    private static final Logger log = Logger.getLogger(JsonCompares.class);

    /**
     * Supplies the system-property JSON that is copied into every product row that has a URI.
     */
    private final JsonItemVersions jsonItemVersions;

    public JsonCompares(JsonItemVersions jsonItemVersions) {
	this.jsonItemVersions = jsonItemVersions;
    }

    /**
     * Converts a PdTreeNodeComparison to an array of two tree structures to be displayed on the left/right of the UI
     * 
     * @param client
     * @param result
     * @param cache cache of resources used to look up the compared versions
     * @return
     */
    @SuppressWarnings("unchecked")
    public JSONObject resourceComparisonAsTwoJsonTrees(HttpClient client, PdTreeNodeComparison result, ResourceCache cache) {
	JSONObject trees = new JSONObject();
	// Separate counters per side; both trees walk the same comparison, so a row and its
	// counterpart get equal ids when the child comparisons iterate in the same order on both
	// passes.
	NextId nextLeftId = new NextId();
	NextId nextRightId = new NextId();
	JSONObject leftTreeData = resourceComparisonAsJsonTreeData(client, result, Side.LEFT, nextLeftId, cache);
	JSONObject rightTreeData = resourceComparisonAsJsonTreeData(client, result, Side.RIGHT, nextRightId, cache);
	// Requires each side to have produced a root row, since get(0) on an empty items array fails.
	JSONObject leftRoot = (JSONObject) ((JSONArray) leftTreeData.get(ITEMS)).get(0);
	JSONObject rightRoot = (JSONObject) ((JSONArray) rightTreeData.get(ITEMS)).get(0);
	ArtifactLinkTitleComparator titleComparator = new ArtifactLinkTitleComparator();
	// Links are added only after both product trees exist, because addLinks walks the two trees
	// pairwise.
	addLinks(leftRoot, nextLeftId, rightRoot, nextRightId, cache, titleComparator);
	trees.put(TREE1, leftTreeData);
	trees.put(TREE2, rightTreeData);

	return trees;
    }

    private void addLinks(JSONObject leftProduct, NextId nextLeftId,
                    JSONObject rightProduct, NextId nextRightId,
                    ResourceCache cache,
                    ArtifactLinkTitleComparator titleComparator)
    {
	// Children are handled before this node's link rows are prepended, so the recursion only meets
	// product rows and never tries to resolve a link row.
	addLinksForAllChildren(leftProduct, nextLeftId, rightProduct, nextRightId, cache, titleComparator);
	String leftUri = (String) leftProduct.get(RDF_ABOUT);
	// A missing rdf:about gives a null version, which getSortedLinks treats as having no links.
	AbstractVersionedResource leftVersion = leftUri == null ? null : (AbstractVersionedResource) cache.getResource(new Uri(leftUri));
	Object rightUri = rightProduct.get(RDF_ABOUT);
	AbstractVersionedResource rightVersion = rightUri == null ? null : (AbstractVersionedResource) cache.getResource(new Uri((String) rightUri));
	try {
	    List<ArtifactLink> leftLinks = getSortedLinks(leftVersion, titleComparator);
	    List<ArtifactLink> rightLinks = getSortedLinks(rightVersion, titleComparator);
	    // Returns two lists of equal length, with null wherever a title exists on one side only.
	    List<ArtifactLink>[] alignedLinks = alignLinks(leftLinks, rightLinks, titleComparator);
	    Iterator<ArtifactLink> leftLinksIt = alignedLinks[0].iterator();
	    Iterator<ArtifactLink> rightLinksIt = alignedLinks[1].iterator();

	    // insert links into each side of tree
	    JSONArray leftJsonLinks = new JSONArray();
	    JSONArray rightJsonLinks = new JSONArray();
	    while (leftLinksIt.hasNext()) {
		assert rightLinksIt.hasNext() : "left and right aligned links don't match";
		ArtifactLink leftLink = leftLinksIt.next();
		ArtifactLink rightLink = rightLinksIt.next();
		String diffType = getLinkDiffTypeString(leftLink, rightLink);
		boolean isDoorsBaseline = false;
		// The flag is set if either link reports a baseline, so both rows of a pair carry the same
		// value.
		if (leftLink != null && leftLink.isDoorsBaseline() || rightLink != null && rightLink.isDoorsBaseline()) {
		    isDoorsBaseline = true;
		}

		// The pair is passed in swapped order for each side, so each tree shows its own link or a
		// placeholder named from the other side's link.
		leftJsonLinks.add(linkAsJsonLink(nextLeftId, leftLink, rightLink, diffType, isDoorsBaseline));
		rightJsonLinks.add(linkAsJsonLink(nextRightId, rightLink, leftLink, diffType, isDoorsBaseline));
	    }
	    insertChildLinks(leftProduct, leftJsonLinks);
	    insertChildLinks(rightProduct, rightJsonLinks);
	} catch (ProductDefinitionException e) {
	    // On failure this node gets no link rows and the error is only logged at debug level;
	    // children processed earlier keep theirs.
	    log.debug("Failed to get links for compare.", e);
	}

    }

    private List<ArtifactLink> getSortedLinks(AbstractVersionedResource itemVersion, ArtifactLinkTitleComparator comparator) throws ProductDefinitionException {
	if (itemVersion == null) {
	    return Collections.emptyList();
	}
	List<ArtifactLink> links = New.arrayList(itemVersion.getArtifactLinks());
	// Sorted with the same comparator that alignLinks uses, which its merge requires.
	Collections.sort(links, comparator);
	return links;
    }

    /** add links to side of tree */
    @SuppressWarnings("unchecked")
    private void addLinksForAllChildren(JSONObject leftProduct, NextId nextLeftId, JSONObject rightProduct, NextId nextRightId, ResourceCache cache, ArtifactLinkTitleComparator titleComparator) {
	JSONArray leftChildren = (JSONArray) leftProduct.get(CHILDREN);
	JSONArray rightChildren = (JSONArray) rightProduct.get(CHILDREN);
	if (leftChildren == null) {
	    assert rightChildren == null;
	    return;
	}
	// Both trees come from the same comparison, so children arrays match in size and position; a
	// leaf on the left is a leaf on the right.
	assert leftChildren.size() == rightChildren.size();
	Iterator<JSONObject> leftIt = leftChildren.iterator();
	Iterator<JSONObject> rightIt = rightChildren.iterator();
	while (leftIt.hasNext()) {
	    JSONObject leftChild = leftIt.next();
	    JSONObject rightChild = rightIt.next();
	    addLinks(leftChild, nextLeftId, rightChild, nextRightId, cache, titleComparator);
	}
    }

    /**
     * Example: a link only on the right gives ADD, one only on the left gives REMOVE, and
     * same-titled links that are not equal give CHANGE. Identical links give null, so
     * linkAsJsonLink leaves DIFF_TYPE out.
     */
    private String getLinkDiffTypeString(ArtifactLink leftLink, ArtifactLink rightLink) {
	assert leftLink != null || rightLink != null : "null links on both sides should no be in compare results";
	if (leftLink == null) {
	    return ADD;
	} else if (rightLink == null) {
	    return REMOVE;
	} else if (!leftLink.equals(rightLink)) {
	    return CHANGE;
	}
	return null;
    }

    /**
     * inserts jsonLinks into product; will create CHILDREN JSONArray in product if necessary
     * 
     * @param product
     * @param jsonLinks
     */
    @SuppressWarnings("unchecked")
    private static void insertChildLinks(JSONObject product, JSONArray jsonLinks) {
	// With no links the product is left untouched, so no empty CHILDREN array is added.
	if (jsonLinks.isEmpty()) {
	    return;
	}
	JSONArray children = (JSONArray) product.get(CHILDREN);
	// Leaf products have no CHILDREN array yet, so one is created before the links go in ahead of
	// any product children.
	if (children == null) {
	    children = new JSONArray();
	    product.put(CHILDREN, children);
	}
	// insert at beginning of children
	children.addAll(0, jsonLinks);
    }

    /**
     * Builds one link row from this side's link; otherLink is read only to name a placeholder when
     * link is null.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject linkAsJsonLink(NextId nextId, ArtifactLink link, ArtifactLink otherLink, String diffType, boolean isDoorsBaseline) {
	JSONObject jsonLink = new JSONObject();
	jsonLink.put(ID, nextId.getAndIncrement());
	if (diffType != null) {
	    jsonLink.put(DIFF_TYPE, diffType);
	}

	// The placeholder carries HIDDEN_TYPE instead of TYPE and has no URI or LINK keys.
	if (link == null) {
	    XmlLiteral title = otherLink.getTitle();
	    // Without a title the artifact URI string is used as the display name.
	    String missingTitle = title != null ? title.getUnescapedString() : otherLink.getArtifactUri().asUriString();
	    jsonLink.put(NAME, missingTitle);
	    jsonLink.put(_IS_DELETED, true);
	    jsonLink.put(HIDDEN_TYPE, LINK);
	    jsonLink.put("isDoorsBaseline", isDoorsBaseline);
	} else {
	    XmlLiteral title = link.getTitle();
	    jsonLink.put(NAME, title != null ? title.getUnescapedString() : link.getArtifactUri().asUriString());
	    jsonLink.put(URI, link.getArtifactUri().toString());
	    jsonLink.put(LINK, link.getArtifactUri().toString());
	    jsonLink.put(TYPE, LINK);
	    jsonLink.put("isDoorsBaseline", isDoorsBaseline);
	}
	return jsonLink;
    }

    /**
     * align links for compare
     * 
     * @param left should be sorted by comparator passed
     * @param right sorted by comparator passed
     * @param comparator
     * @return
     */
    static List<ArtifactLink>[] alignLinks(List<ArtifactLink> left, List<ArtifactLink> right, ArtifactLinkTitleComparator comparator) {
	// Both lists must already be sorted by the comparator; get(nextIndex) peeks at the next
	// element without advancing the iterator.
	ListIterator<ArtifactLink> leftIt = left.listIterator();
	ListIterator<ArtifactLink> rightIt = right.listIterator();
	int maxSize = Math.max(left.size(), right.size());
	List<ArtifactLink> alignedLeft = New.arrayList(maxSize);
	List<ArtifactLink> alignedRight = New.arrayList(maxSize);
	// Merge step: the smaller title is emitted against a null. Example: left [A, C] and right [B,
	// C] give left [A, null, C] and right [null, B, C].
	while (leftIt.hasNext() && rightIt.hasNext()) {
	    ArtifactLink leftValue = left.get(leftIt.nextIndex());
	    ArtifactLink rightvalue = right.get(rightIt.nextIndex());
	    int diff = comparator.compare(leftValue, rightvalue);
	    if (diff == 0) {
		alignedLeft.add(leftIt.next());
		alignedRight.add(rightIt.next());
	    } else if (diff < 0) {
		alignedLeft.add(leftIt.next());
		alignedRight.add(null);
	    } else if (diff > 0) {
		alignedLeft.add(null);
		alignedRight.add(rightIt.next());
	    }
	}
	// After one list runs out, only one of these two loops still has items, and each of them is
	// paired with a null.
	while (leftIt.hasNext()) {
	    alignedLeft.add(leftIt.next());
	    alignedRight.add(null);
	}
	while (rightIt.hasNext()) {
	    alignedLeft.add(null);
	    alignedRight.add(rightIt.next());
	}
	return new List[] { alignedLeft, alignedRight };
    }

    /**
     * Builds the tree data structure for one side of the comparison
     * 
     * @param client
     * @param comparison
     * @param side which side of the comparison is being processed
     * @param nextId next id number to be assigned
     * @return JSONObject containing the tree data for the specified side
     */
    JSONObject resourceComparisonAsJsonTreeData(HttpClient client, PdTreeNodeComparison comparison, Side side, NextId nextId, ResourceCache cache) {
	JSONObject treeData = new JSONObject();
	// LABEL and IDENTIFIER name the keys that hold each row's display label and unique id.
	treeData.put(LABEL, NAME);
	treeData.put(IDENTIFIER, ID);
	JSONArray items = new JSONArray();
	Set<Uri> alreadySeen = New.hashSet();
	JSONObject tree = resourceComparisonAsJsonTree(client, comparison, side, alreadySeen, nextId, cache);
	if (tree != null) {
	    // items holds at most one root row, and that row is marked ROOT_CHILD.
	    tree.put(ROOT_CHILD, true);
	    items.add(tree);
	}
	treeData.put(ITEMS, items);
	return treeData;
    }

    /**
     * Returns the sort title string for comparison; may return a string in any locale.
     * 
     * @param comparison
     * @return
     */
    private static String getSortTitleString(HttpClient client, PdTreeNodeComparison comparison) {
	// Uses the first node and falls back to the second, so a node present on one side only still
	// has a sort title.
	PdTreeNode node = comparison.getFirstNode();
	if (node == null) {
	    node = comparison.getSecondNode();
	}

	AbstractVersionedResource member = node.getMember();

	if (member == null) {
	    try {
		return node.getTitleString().toLowerCase(LocaleContext.getFromThreadLocal());
	    } catch (ProductDefinitionException e) {
		// A title that cannot be read sorts as the empty string.
		return "";
	    }
	}
	// Lowercased with the thread's locale so sorting ignores case.
	return FormatTitle.forResourceVersionHtml(client, member).toLowerCase(LocaleContext.getFromThreadLocal());
    }

    /**
     * Recursively builds the JSONObject for a tree; returns null if the URI of the node is already in alreadySeen.
     * 
     * @param client
     * @param comparison
     * @param side
     * @param alreadySeen
     * @param nextId
     * @return
     */
    private JSONObject resourceComparisonAsJsonTree(HttpClient client, PdTreeNodeComparison comparison, Side side, Set<Uri> alreadySeen, NextId nextId, ResourceCache cache) {
	// A null URI means this side has no node at this position, which produces a placeholder row.
	Uri uri = side.getUri(comparison);
	if (alreadySeen.contains(uri)) {
	    return null;
	}
	JSONObject tree = new JSONObject();
	ResourceComparisonResult diff = comparison.getResourceComparisonResult();
	tree.put(DIFF_TYPE, getDiffTypeString(diff));
	// The compare id is set before putAll, so the item JSON's own ID is removed first to keep it
	// from overwriting this one.
	tree.put(ID, "" + nextId.getAndIncrement());
	tree.put(RDF_ABOUT, uri == null ? "" : uri.asUriString());
	tree.put(URI, uri == null ? "" : uri.asUriString());
	tree.put("sortTitle", getSortTitleString(client, comparison));
	if (uri == null) {
	    // The placeholder's name comes from the part title for this side.
	    tree.put(NAME, side.getPartTitleString(comparison));
	    tree.put(_IS_DELETED, true);
	    tree.put(HIDDEN_TYPE, PRODUCT);
	} else {
	    PdTreeNode node = side.getTreeNode(comparison);
	    try {
		JSONObject jsonItemVersion = jsonItemVersions.resourceVersionAsJsonItemNoChildren(node.getMember(), JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
		jsonItemVersion.remove(ID); // don't copy ID from item json as compare generates its own
		tree.putAll(jsonItemVersion);
		tree.put(HIDDEN_TYPE, PRODUCT);
	    } catch (ProductDefinitionException e) {
		// NAME holds the Uri object itself here, not its string form.
		tree.put(NAME, uri);
		tree.put(HIDDEN_TYPE, PRODUCT);
	    }
	}
	Collection<PdTreeNodeComparison> children = comparison.getChildComparisons();
	// Childless comparisons become LEAF rows, others CONTAINER rows. The recursion shares nextId,
	// so ids are assigned in preorder with each parent numbered before its children.
	if (children.isEmpty()) {
	    tree.put(ROW_TYPE, LEAF);
	} else {
	    tree.put(ROW_TYPE, CONTAINER);
	    JSONArray jsonChildren = new JSONArray();
	    for (PdTreeNodeComparison child : children) {
		jsonChildren.add(resourceComparisonAsJsonTree(client, child, side, alreadySeen, nextId, cache));
	    }
	    tree.put(CHILDREN, jsonChildren);
	}
	return tree;
    }

    private static String getDiffTypeString(ResourceComparisonResult comp) {
	// Unchanged products get an empty DIFF_TYPE, while unchanged links omit the key entirely.
	switch (comp) {
	case EQUALS:
	    return "";
	case CHANGED:
	    return CHANGE;
	case ADDED:
	    return ADD;
	case REMOVED:
	    return REMOVE;
	default:
	    assert false : "unknown " + ResourceComparisonResult.class.getSimpleName() + ": " + comp;
	    log.debug("unknown " + ResourceComparisonResult.class.getSimpleName() + ": " + comp);
	    return "";
	}
    }

    /**
     * Holds one side's id sequence: 1, 2, 3 and so on, each value handed out once.
     */
    private static class NextId {
	private int nextId = 1;

	/** get next unique id and increment */
	public int getAndIncrement() {
	    return nextId++;
	}
    }
}
