// Stand-in for the impact analysis engine's filters: SPARQL FILTER clauses built from an impact profile.
package com.ibm.xtools.impactanalysis.impact.engine.internal.definitions;

import com.ibm.xtools.impactanalysis.common.ICommonFilters;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisTool;

import java.util.Collection;
import java.util.Map;

/**
 * The intra-links filter keeps only the links whose predicate variable is one of the profile's link types; an
 * empty profile gives no filter. The elements and inter-links filters are used as given; the type variable and
 * the tools do not narrow these filters.
 */
public class ImpactFilters implements ICommonFilters {

	private final String elementsFilter;
	private final String intraLinksFilter;
	private String interLinksFilter = ""; //$NON-NLS-1$

	public ImpactFilters(String elementsFilter, String typeVariable, String predicateVariable, Map<String, IResultAnalysisTool> tools,
			Collection<String> linkTypes) {
		this.elementsFilter = elementsFilter == null ? "" : elementsFilter; //$NON-NLS-1$
		StringBuilder filter = new StringBuilder();
		if (linkTypes != null && !linkTypes.isEmpty()) {
			filter.append("FILTER (?").append(predicateVariable).append(" IN ("); //$NON-NLS-1$ //$NON-NLS-2$
			String separator = ""; //$NON-NLS-1$
			for (String linkType : linkTypes) {
				filter.append(separator).append('<').append(linkType).append('>');
				separator = ", "; //$NON-NLS-1$
			}
			filter.append("))"); //$NON-NLS-1$
		}
		this.intraLinksFilter = filter.toString();
	}

	public void setInterLinksFilter(String interLinksFilter) {
		this.interLinksFilter = interLinksFilter == null ? "" : interLinksFilter; //$NON-NLS-1$
	}

	@Override
	public String getElementsFilter() {
		return elementsFilter;
	}

	@Override
	public String getInterLinksFilter() {
		return interLinksFilter;
	}

	@Override
	public String getIntraLinksFilter() {
		return intraLinksFilter;
	}

	@Override
	public String getAllInterLinksFilters() {
		return interLinksFilter;
	}

	@Override
	public String getAllIntraLinksFilters() {
		return intraLinksFilter;
	}
}
