/*
 * Declares five getters that return filter strings for elements, inter-links and intra-links.
 */
package com.ibm.xtools.impactanalysis.common;

public interface ICommonFilters {
	public String getElementsFilter();
	public String getInterLinksFilter();
	public String getIntraLinksFilter();
	public String getAllInterLinksFilters();
	public String getAllIntraLinksFilters();
}
