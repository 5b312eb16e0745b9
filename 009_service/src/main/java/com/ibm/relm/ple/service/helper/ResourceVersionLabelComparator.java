/*
 * Orders versioned resources for display with a locale-specific ICU Collator. A resource counts as
 * a configuration when it carries the condition-variables property, not by its class;
 * configurations sort first. Ties fall through to title, compact branch name, and then version
 * text: the baseline name for configuration versions and the version id for items.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.icu.text.Collator;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.dimensions.BranchHelper;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

import java.util.Comparator;
import java.util.Locale;

/**
 * Comparator for ItemVersionResource and ConfigurationVersionResource which puts configurations first,
 * then compares on the item title, branch, then version.
 */
public class ResourceVersionLabelComparator implements Comparator<AbstractVersionedResource> {
	
	private final Collator collator;
	
	public ResourceVersionLabelComparator(Locale forLocale) {
		this.collator = Collator.getInstance(forLocale);
	}

	/**
	 * A null version or a failed lookup becomes "", so such resources compare as having an empty
	 * version; any non-configuration is cast to ItemVersionResource.
	 */
	private static String version(AbstractVersionedResource resourceVersion) {
		try {
			String version = 
					(resourceVersion instanceof ConfigurationVersionResource) ? 
							((ConfigurationVersionResource) resourceVersion).getBaselineName() :
								((ItemVersionResource) resourceVersion).getVersionId();
					return version == null ? "" : version;
		} catch (ProductDefinitionException e) {
			return "";
		}
	}
	
	/**
	 * If either property lookup throws, the configuration rule is skipped for the whole pair and
	 * ordering starts at the title.
	 */
	@Override
	public int compare(AbstractVersionedResource left, AbstractVersionedResource right) {
		// Configurations come before items
		try {
			boolean leftIsConfiguration = left.getUserProperty(PlePredictates.CONDITION_VARIABLES_PREDICATE) != null;
			boolean rightIsConfiguration = right.getUserProperty(PlePredictates.CONDITION_VARIABLES_PREDICATE) != null;
			if (leftIsConfiguration && !rightIsConfiguration)
				return -1;
			if (rightIsConfiguration && !leftIsConfiguration)
				return 1;
		} catch (ProductDefinitionException e) {
			// Fall through to the title comparison
		}
		int titleDiff = collator.compare(PdUtil.title(left), PdUtil.title(right));
		if (titleDiff != 0)
			return titleDiff;
		String leftBranchName = BranchHelper.formatCompactBranchName(left);
		String rightBranchName = BranchHelper.formatCompactBranchName(right);
		int branchDiff = collator.compare(leftBranchName, rightBranchName);
		if (branchDiff != 0)
			return branchDiff;
		String leftVersion = version(left);
		String rightVersion = version(right);
		// Versions are compared as collated text, not numbers, so with default collator settings
		// "10" sorts before "9".
		return collator.compare(leftVersion, rightVersion);
	}
}
