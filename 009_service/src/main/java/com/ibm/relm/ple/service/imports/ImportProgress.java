package com.ibm.relm.ple.service.imports;

import com.ibm.relm.productdefapi.ProgressEvent;
import com.ibm.relm.productdefapi.ProgressListener;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Tracks progress of a single import
 */
public class ImportProgress implements ProgressListener {

	/**
	 * Logs under ImportManager's category, so import progress traces appear together with the
	 * manager's output.
	 */
	private final Logger logger = Logger.getLogger(ImportManager.class);

	private final String importID;
	private final ImportManager importManager;
	/**
	 * The last 10% is reserved for the work that follows the API import in ImportManager.
	 */
	private static final int TOP_LEVEL_PRODUCTS_PERCENT = 10;

	public ImportProgress(String importID, ImportManager importManager) {
		this.importID = importID;
		this.importManager = importManager;
	}

	@Override
	public void notifyProgress(ProgressEvent event) {
		// For example, an API value of 50 is reported as 45, and 100 as 90.
		event = scalePercentComplete(event);
		importManager.updateProgress(importID, event);
		String message = MessageFormat.format("Import \"{0}\": {1}% complete", importID, event.getPercentComplete());
		logger.trace(message);
	}

	/*
	 * Map the product definition api range for "percent complete" into the
	 * range used by the PLE client. The last TOP_LEVEL_PRODUCTS_PERCENT are
	 * reserved for the work done after the API import has finished.
	 */
	static ProgressEvent scalePercentComplete(ProgressEvent event) {
		// Dividing by 100.0 keeps the fraction until the cast, which then truncates. For example,
		// 99 * 90 / 100.0 = 89.1, which becomes 89.
		return new ProgressEvent((int) (event.getPercentComplete() * (100 - TOP_LEVEL_PRODUCTS_PERCENT) / 100.0));
	}
}
