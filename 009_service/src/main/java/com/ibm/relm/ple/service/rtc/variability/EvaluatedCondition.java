/*
 * Pairs an item version with a flag recording whether it matched a configuration, both set at
 * construction; the getters read the public fields.
 */
package com.ibm.relm.ple.service.rtc.variability;

import com.ibm.relm.productdefapi.ItemVersionResource;

public class EvaluatedCondition {
	
	public ItemVersionResource getItemVersionResource() {
		return itemVersion;
	}
	
	public boolean isMatchConfiguration(){
		return matchedConfiguration;
	}
	public ItemVersionResource itemVersion;
    public boolean matchedConfiguration;

    public EvaluatedCondition(ItemVersionResource itemVersion, boolean matchedConfiguration) {
    	this.itemVersion = itemVersion;
    	this.matchedConfiguration = matchedConfiguration;
    }
	
	
}
