/*
 * Holds a completion percentage, stored as given with no range check, and exposes it read-only.
 */
package com.ibm.relm.productdefapi;

public class ProgressEvent {
	
	private int percentComplete;
	
	public ProgressEvent(int percentComplete) {
		this.percentComplete = percentComplete;
	}
	
	
	public int getPercentComplete() {
		return percentComplete;
	}
	

	@Override
	public String toString() {
		return "Percent Event: " + percentComplete;
	}
}
