/*
 * Callback receiving ProgressEvent objects, as passed to the export and import operations.
 */
package com.ibm.relm.productdefapi;

public interface ProgressListener {
	void notifyProgress(ProgressEvent event);
}
