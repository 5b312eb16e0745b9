package com.ibm.relm.ple.service.imports;

import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.productdefapi.ImportOptions;

class PleImportOptions extends ImportOptions {
	private final boolean hasProjectContext;
	private final Site contextSite;

	public PleImportOptions(final String jazzProjectId, final Site selectedSite) {
		hasProjectContext = (jazzProjectId != null) && !jazzProjectId.isEmpty();
		this.contextSite = selectedSite;
	}

	/**
	 * Indicates whether the import is being performed in a project context.
	 * @return A Boolean that, if {@code true}, indicates that the import is being performed in a project context.
	 */
	public boolean hasProjectContext() {
		return hasProjectContext;
	}
	
	/** Gets the site selected for the import. */
	public Site getContextSite() {
		return contextSite;
	}
}
