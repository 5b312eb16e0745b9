package com.ibm.xtools.impactanalysis.common.frontservice;

/**
 * Helper for impact upgrade
 * 
 * An implementation of this interface must have a public no-arguments constructor.
 * 
 */
public interface IImpactUpgradeHelper {

	/**
	 * A method to determine whether this upgrade helper has anything to do
	 * 
	 * @return true if this upgrade helper needs to perform some additional work
	 */
	public boolean upgradeNeeded();

	/**
	 * This does the actual upgrade work. An exception thrown here is logged and the remaining
	 * helpers still run.
	 */
	public void performUpgrade();

}
