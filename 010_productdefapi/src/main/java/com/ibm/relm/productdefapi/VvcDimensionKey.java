package com.ibm.relm.productdefapi;

/**
 * This class represents a specific namespace prefix and title used as a VVC dimension key.
 */
public class VvcDimensionKey
{
	/** VVC dimension title */
	private final String dimensionTitle;

	/** local namespace prefix; may be null */
	private final String namespacePrefix;

	/**
	 * Constructor.
	 * 
	 * @param dimensionTitle
	 *   Dimension title
	 * @param isShared
	 *   if the dimension is shared or not
	 * @throws NullPointerException
	 *   If dimensionTitle is {@code null}
	 */
	public VvcDimensionKey(String dimensionTitle, boolean isShared)
	{
		if(dimensionTitle == null)
		{
			throw new NullPointerException("null dimensionTitle");
		}
		
		this.dimensionTitle = dimensionTitle;
		
		// A shared dimension is stored as the prefix "shared", so (t, true) equals (t, "shared")
		// and hashes the same.
		namespacePrefix = (isShared) ? "shared" : null;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param dimensionTitle Dimension title
	 * @param namespacePrefix Namespace prefix; may be {@code null} to designate default namespace
	 * @throws NullPointerException
	 *   If dimensionTitle is {@code null}
	 */
	public VvcDimensionKey(String dimensionTitle, String namespacePrefix)
	{
		if(dimensionTitle == null)
		{
			throw new NullPointerException("null dimensionTitle");
		}
		
		this.dimensionTitle = dimensionTitle;
		this.namespacePrefix = namespacePrefix;
	}
	
	/**
	 * @return The raw title of the dimension (without the namespace prefix if it's 
	 *  a shared dimension).
	 */
	public String getDimensionTitle() {
		return dimensionTitle;
	}

	/**
	 * @return {@code true} if the dimension is shared or not.
	 */
	public boolean isSharedDimension() {
		// Only the exact prefix "shared" counts as shared; any other non-null prefix does not.
		return "shared".equals(namespacePrefix);
	}

	/**
	 * @return The namespace prefix of the dimension; may be {@code null}.
	 */
	public String getNamespacePrefix() {
		return namespacePrefix;
	}

	/**
	 * @return The display name of this object 
	 */
	public String getDisplayname() {
		return VvcDimensionResource.getDisplayname(dimensionTitle, isSharedDimension());
	}
	
	/**
	 * @return The display name of this object for use in the client UI.
	 */
	public String getDisplaynameForClient() {
		return VvcDimensionResource.getDisplaynameForClient(dimensionTitle, isSharedDimension());
	}
	
	/**
	 * @return A copy of this key without the local namespace prefix (if there is one)
	 */
	public VvcDimensionKey cloneWithoutLocalNamespacePrefix() {
		// Any prefix other than "shared" becomes null here, because the boolean constructor keeps
		// nothing else.
		return new VvcDimensionKey(dimensionTitle, isSharedDimension());
	}

	@Override
	public boolean equals(Object otherObject) {
		if (otherObject instanceof VvcDimensionKey) {
			VvcDimensionKey otherKey = (VvcDimensionKey)otherObject;
			
			if (!dimensionTitle.equals(otherKey.dimensionTitle))
			{
				return false;
			}
			
			// A null prefix matches only another null prefix.
			if (namespacePrefix == null)
			{
				if (otherKey.namespacePrefix == null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			
			return namespacePrefix.equals(otherKey.namespacePrefix);
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// The title is weighted by 13 and a null prefix adds 0, which matches how equals treats a
		// null prefix.
		int hashCode = dimensionTitle.hashCode() * 13;
		if (namespacePrefix != null)
		{
			hashCode += namespacePrefix.hashCode();
		}
		return hashCode;
	}
	
	public String toString() {
		return getDisplayname();
	}
}
