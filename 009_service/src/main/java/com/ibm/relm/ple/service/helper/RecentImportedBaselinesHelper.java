/*
 * Reuses RecentsHelper with its own collection, "recentImportedBaselines", keeping the same limits
 * of 20 saved and 10 shown.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.ple.service.helper.collection.NamedCollection;
import com.ibm.relm.productdefapi.ProductDefinitionApi;

public class RecentImportedBaselinesHelper extends RecentsHelper {
	private static final String RECENTS_COLLECTION_NAME = "recentImportedBaselines";
	private static final int MAX_TO_VIEW = 10;
	private static final int MAX_TO_SAVE = 20;
	
	RecentImportedBaselinesHelper(int maxToSave, int maxToView, NamedCollection recentsCollection) {
		super(maxToSave, maxToView, recentsCollection);
	}

	public static RecentImportedBaselinesHelper createDefaultImportedBaselines(ProductDefinitionApi productApi, PdUtil itemVersionUtil) {
		return new RecentImportedBaselinesHelper(MAX_TO_SAVE, MAX_TO_VIEW, new NamedCollection(RECENTS_COLLECTION_NAME, productApi, itemVersionUtil));	}
	
	/**
	 * This static method hides the parent's createDefault, so calling it on this class yields the
	 * imported-baselines helper.
	 */
	public static RecentsHelper createDefault(ProductDefinitionApi api, PdUtil util) {
		return createDefaultImportedBaselines(api, util);
	}

}
