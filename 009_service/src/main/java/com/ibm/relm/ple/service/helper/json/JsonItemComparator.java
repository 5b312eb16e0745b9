/*
 * Sorts sibling JSON items so that products, config versions and empty parts come before every
 * other type, such as links. Two items from that first group are ordered by compareProductLabels.
 * Items with conditionVariables come first, then items are ordered by collated name, branch name
 * and version. Any other items are ordered by collated name, with the raw LINK string breaking
 * ties. The collator is fixed at construction, either from a given locale or from the thread's
 * locale.
 */
package com.ibm.relm.ple.service.helper.json;

import com.ibm.icu.text.Collator;
import com.ibm.relm.util.LocaleContext;
import com.ibm.team.json.JSONObject;

import java.util.Comparator;
import java.util.Locale;

/**
 * compares JSONObjects by sorting products and then links; JSONObjects are items for all children for one parent
 */
public class JsonItemComparator implements Comparator<JSONObject> {

    private final Collator collator;
    
    public JsonItemComparator(Locale forLocale) {
	this.collator = Collator.getInstance(forLocale);
    }
    
    /**
     * get a comparator that uses the current thread local locale
     */
    public static JsonItemComparator forThreadLocale() {
	return new JsonItemComparator(LocaleContext.getFromThreadLocal());
    }

    @Override
    public int compare(JSONObject left, JSONObject right) {
	// Every item must have a TYPE, since a null type fails on equals. Example: a product compared
	// with a link returns -1, and the reverse returns 1.
	Object leftType = left.get(JsonItemVersionConstants.TYPE);
	Object rightType = right.get(JsonItemVersionConstants.TYPE);
	// products, configs and empty parts are placed before links
	if (leftType.equals(JsonItemVersionConstants.TYPE_PRODUCT) || leftType.equals(JsonItemVersionConstants.TYPE_CONFIG_VERSION) || leftType.equals(JsonItemVersionConstants.TYPE_EMPTY_PART)) {
	    if (rightType.equals(JsonItemVersionConstants.TYPE_PRODUCT) || rightType.equals(JsonItemVersionConstants.TYPE_CONFIG_VERSION) || rightType.equals(JsonItemVersionConstants.TYPE_EMPTY_PART)) {
		return compareProductLabels(left, right);
	    }
	    return -1;
	}
	if (rightType.equals(JsonItemVersionConstants.TYPE_PRODUCT) || rightType.equals(JsonItemVersionConstants.TYPE_CONFIG_VERSION) || rightType.equals(JsonItemVersionConstants.TYPE_EMPTY_PART)) {
	    return 1;
	}
	String leftName = (String) left.get(JsonItemVersionConstants.NAME);
	String rightName = (String) right.get(JsonItemVersionConstants.NAME);
	int titleDiff = collator.compare(leftName, rightName);
	if (titleDiff != 0) {
	    return titleDiff;
	} else {
	    // The tie-break uses plain String.compareTo on the link, so same-titled links still get a
	    // stable order.
	    return ((String) left.get(JsonItemVersionConstants.LINK)).compareTo((String) right.get(JsonItemVersionConstants.LINK));
	}
    }

    /**
     * compares products or configs by:
     * 
     * configs come first
     * sorted by:
     *  name, branchName, version
     * @param left
     * @param right
     * @return
     */
    private int compareProductLabels(JSONObject left, JSONObject right) {
	// Any non-null conditionVariables value marks an item as a configuration, and configurations
	// sort before plain products.
	boolean leftIsConfiguration = left.get(JsonItemVersionConstants.CONDITION_VARIABLES) != null;
	boolean rightIsConfiguration = right.get(JsonItemVersionConstants.CONDITION_VARIABLES) != null;
	if (leftIsConfiguration && !rightIsConfiguration) {
	    return -1;
	}
	
	if (rightIsConfiguration && !leftIsConfiguration) {
	    return 1;
	}
	
	
	String leftName = (String) left.get(JsonItemVersionConstants.NAME);
	String rightName = (String) right.get(JsonItemVersionConstants.NAME);
	int nameDiff = collator.compare(leftName, rightName);
	if (nameDiff != 0) {
	    return nameDiff;
	}
	String leftBranchName = (String) left.get(JsonItemVersionConstants.BRANCH_NAME);
	// A missing branch name counts as the empty string, so items without a branch sort before
	// branched items of the same name.
	leftBranchName = leftBranchName == null ? "" : leftBranchName;
	String rightBranchName = (String) right.get(JsonItemVersionConstants.BRANCH_NAME);
	rightBranchName = rightBranchName == null ? "" : rightBranchName;
	int branchNameDiff = collator.compare(leftBranchName, rightBranchName);
	if (branchNameDiff != 0) {
	    return branchNameDiff;
	}
	String leftVersion = version(left);
	String rightVersion = version(right);
	return collator.compare(leftVersion, rightVersion);
    }

    /**
     * returns version string for an item json representation
     * 
     * @param item
     * @return
     */
    private static String version(JSONObject item) {
	// Falls back from VERSION to BASELINE_NAME and then to "", so items without either value sort
	// first among equal names and branches.
	String version = (String) item.get(JsonItemVersionConstants.VERSION);
	if (version != null) {
	    return version;
	}
	// try BASELINE_NAME
	version = (String) item.get(JsonItemVersionConstants.BASELINE_NAME);
	if (version != null) {
	    return version;
	}
	return "";
    }

}
