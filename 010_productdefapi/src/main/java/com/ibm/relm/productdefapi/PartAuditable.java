package com.ibm.relm.productdefapi;

/**
 * Interface implemented by audit entries that are associated with a part
 */
public interface PartAuditable {
	/**
	 * Returns the resource summary for the item added to the view or updated
	 * 
	 * @return the resource summary for the item
	 */
	public ResourceSummary getItemSummary();

	/**
	 * Returns the URI of the added or updated ItemVersion
	 * 
	 * @return the URI, or null if this audit entry doesn't have an ItemVersion
	 */
	public Uri getBoundItemVersion();

	/**
	 * Returns the resource summary for the ItemVersion added to the view or updated in the view
	 * 
	 * @return the resource summary for the ItemVersion, or null if this audit entry doesn't have an
	 *         ItemVersion
	 */
	public ResourceSummary getBoundItemVersionSummary();

	/**
	 * Returns the resource summary for the ItemVersionSnapshot associated with the ItemVersion
	 * added to the view or updated in the view
	 * 
	 * @return the resource summary for the ItemVersionSnapshot, or null if this audit entry
	 *         doesn't have an ItemVersion
	 */
	public ResourceSummary getSnapshotSummaryForBoundItemVersion();

}
