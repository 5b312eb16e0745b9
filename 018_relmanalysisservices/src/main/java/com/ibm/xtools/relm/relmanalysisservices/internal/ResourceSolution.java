package com.ibm.xtools.relm.relmanalysisservices.internal;

import com.hp.hpl.jena.query.QuerySolution;

import java.util.List;

/**
 * A wrapper for a query solution describing a resource.
 */
public class ResourceSolution extends AbstractSolution {


	public static final String VAR_RESOURCE_URI = "elementUri";

	public static final String VAR_RDFS_LABEL = "rdfsLabel";
	
	public static final String VAR_OSLC_SHORT_TITLE = "oslcShortTitle";

	public static final String VAR_DCTERMS_TITLE = "dctermsTitle";

	public static final String VAR_TYPE_URI = "typeUri";

	public static final String VAR_DC_ELEMENTS_TITLE = "dcElementsTitle";

	public static final String VAR_UML_LABEL = "umlLabel";
	
	public static final String VAR_ELEMENT_TYPES = "elementTypes";

	/**
	 * Name of the query variable that holds the resource URI. Subclasses can choose a different
	 * variable.
	 */
	private final String resourceUriVariable;

	public ResourceSolution(QuerySolution soln) {
		this(soln, VAR_RESOURCE_URI);
	}
	
	/**
	 * Constructor that allows to specify the variable that should be used to build
	 * the resource's URI.
	 */
	protected ResourceSolution(QuerySolution soln, String resourceUriVariable) {
		super(soln);
		this.resourceUriVariable = resourceUriVariable;
	}
	
	public String resourceUri() {
		return getQueryNodeAsString(resourceUriVariable);
	}

	// Check a common prefix between the names before
	// creating the fully qualified name
	static boolean commonPrefix(String shortTitle, String title) {
		// Compares at most 10 characters, and never the last 3 of either string. "REQ-12" against
		// "REQ-12 Login" checks only "REQ". If either string has 3 characters or fewer, nothing is
		// compared and the result is true.
		int maxToCheck = Math.min(Math.min(10, shortTitle.length() - 3),
				title.length() - 3);
		for (int i = 0; i < maxToCheck; i++) {
			if (shortTitle.charAt(i) != title.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static boolean validString(String string) {
		if (string == null || string.trim().isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Label preference: rdfs label, then "short: title" when both are present and their prefixes
	 * differ, then title, short title, dc elements title, UML label, and finally the last part of
	 * the URI. Every label is trimmed.
	 */
	public String elementLabel() {
		// the rdfs label is the most prefered one
		String label = getQueryNodeAsString(VAR_RDFS_LABEL);
		if ( validString(label) ) {
			return label.trim();
		}
		String shortTitle = getQueryNodeAsString(VAR_OSLC_SHORT_TITLE);
		String title = getQueryNodeAsString(VAR_DCTERMS_TITLE);
		
		if ( validString(shortTitle) && validString(title) && ! (commonPrefix(shortTitle, title)) ) {
			// the title and short title need to be shown as they have different prefixes
			return shortTitle.trim() + ": " + title.trim();
		}
		if (validString(title)) {
			return title.trim();
		}
		if (validString(shortTitle)) {
			return shortTitle.trim();
		}
		String dcElementsTitle = getQueryNodeAsString(VAR_DC_ELEMENTS_TITLE);
		if (dcElementsTitle != null && dcElementsTitle.trim().length() > 0) {
			return dcElementsTitle.trim();
		}
		String umlLabel = getQueryNodeAsString(VAR_UML_LABEL);
		if (umlLabel != null && umlLabel.trim().length() > 0) {
			return umlLabel.trim();
		}
		
		String uri = resourceUri(); //$NON-NLS-1$
		int index;
		if (uri.lastIndexOf("/") > uri.lastIndexOf("#") || uri.lastIndexOf("#") == (uri.length() - 1)) { //$NON-NLS-1$ //$NON-NLS-2$
		  index = uri.lastIndexOf("/"); //$NON-NLS-1$
		} else {
		  index = uri.lastIndexOf("#"); //$NON-NLS-1$
		}
		String lastPartOfUri = resourceUri().substring(index+1); //$NON-NLS-1$
		return lastPartOfUri;
	}

	/**
	 * Every resource reports the same fixed domain URI, the one TypeAndDomainSolution uses.
	 */
	public String domainUri() {
		return "http://ibm.com/relm/static/domain";
	}
	
	public String resourceTypeUri() {
		return getQueryNodeAsString(VAR_TYPE_URI);
	}
	
	public List<String> resourceTypeUris() {
		return getQueryNodeAsListOfString(VAR_ELEMENT_TYPES);
	}

	
}
