package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;

import java.text.MessageFormat;

/**
 * Class that encapsulates a VvC dimension and a corresponding enumeration value.
 * This class can exist in one of two states:  We can know only the dimension key,
 * or both the dimension key and a reference to its enumeration value.
 */
public class VvcDimensionEnumerationValuePair {

	/** A VVC Dimension URI; may be {@code null} */
	private Uri dimensionUri;

	/** VVC dimension key */
	private VvcDimensionKey dimensionKey;
	
	/** URI of VVC Dimension enumeration value that this object manages; may be {@code null} */
	private Uri enumerationValueUri;

	/** Title of VVC Dimension enumeration value that this object manages */
	private String enumerationValueTitle;
	
	public VvcDimensionEnumerationValuePair(Uri dimensionUri, VvcDimensionKey dimensionKey, Uri enumerationValueUri, String enumerationValueTitle) {
		if(dimensionKey == null)
			throw new NullPointerException("null dimensionKey");
		if(enumerationValueTitle == null)
			throw new NullPointerException("null enumerationValueTitle");
		
		this.dimensionUri = dimensionUri;
		this.dimensionKey = dimensionKey;
		this.enumerationValueUri = enumerationValueUri;
		this.enumerationValueTitle = enumerationValueTitle;
	}
	
	/**
	 * Creates a dimension/enumeration value pair that contains just a key.
	 */
	public VvcDimensionEnumerationValuePair(VvcDimensionKey dimensionKey, String enumerationValueTitle) {
		// Only the key and title are known, so both URIs stay null until a resource-based
		// constructor is used.
		this(null, dimensionKey, null, enumerationValueTitle);
	}
	
	public VvcDimensionEnumerationValuePair(VvcDimensionEnumerationValuePair pair) {
		this(pair.dimensionUri, pair.dimensionKey, pair.enumerationValueUri, pair.enumerationValueTitle);
	}

	/**
	 * A null new title keeps the copied value. The new key is built from the shared flag only, so
	 * any namespace prefix other than "shared" on the original key is lost.
	 */
	public VvcDimensionEnumerationValuePair(VvcDimensionEnumerationValuePair pair, String newDimensionTitle, String newEnumerationValueTitle) {
		this(pair);
		
		if (newDimensionTitle != null) {
			this.dimensionKey = new VvcDimensionKey(newDimensionTitle, pair.isSharedDimension());
		}
		
		if (newEnumerationValueTitle != null) {
			this.enumerationValueTitle = newEnumerationValueTitle;
		}
	}
	
	public VvcDimensionEnumerationValuePair(VvcDimensionResource dimension, VvcEnumerationValueResource enumeration) {
		this(dimension.getFrontsideUri(), new VvcDimensionKey(dimension.getTitle(), dimension.isShared()), enumeration.getFrontsideUri(), enumeration.getTitle());
	}
	
	/**
	 * @return The dimension URI
	 */
	public Uri getDimensionUri() {
		return dimensionUri;
	}

	/**
	 * @return A dimension key object that represents this object's dimension
	 */
	public VvcDimensionKey getDimensionKey() {
		return dimensionKey;
	}
	
	/**
	 * @return The raw title of the dimension (without the namespace prefix if it's a shared dimension).
	 */
	public String getDimensionTitle() {
		return dimensionKey.getDimensionTitle();
	}

	/**
	 * @return {@code true} if the dimension is shared or not.
	 */
	public boolean isSharedDimension() {
		return dimensionKey.isSharedDimension();
	}
	
	/**
	 * @return
	 *   If a VVC dimension's enumeration has been modeled, return the URI of the enumeration
	 *   value that this object manages; otherwise {@code null}
	 */
	public Uri getEnumerationValueUri() {
		return enumerationValueUri;
	}
	
	/**
	 * @return Title of VVC Dimension enumeration value that this object manages
	 */
	public String getEnumerationValueTitle() {
		return enumerationValueTitle;
	}
	
	/**
	 * @return The display name of this object 
	 */
	public String getDisplayname() {
		String format = ProductDefinitionProperties.getInstance().getProperty("dimension.value.format");
		// Argument {0} of the configured format is the dimension display name and {1} is the value
		// title. As in any MessageFormat pattern, apostrophes in the format act as quotes.
		return MessageFormat.format(format, this.dimensionKey.getDisplayname(), getEnumerationValueTitle());
	}
	
	/**
	 * @return The temporary workspace display name of this object.
	 */
	public String getDisplaynameForClient() {
		String format = ProductDefinitionProperties.getInstance().getProperty("dimension.value.format");
		return MessageFormat.format(format, this.dimensionKey.getDisplaynameForClient(), getEnumerationValueTitle());
	}
	
	@Override
	public boolean equals(Object otherObject) {
		if(otherObject instanceof VvcDimensionEnumerationValuePair) {
			VvcDimensionEnumerationValuePair otherPair = (VvcDimensionEnumerationValuePair)otherObject;
			
			// Only the key and the title are compared; the URIs may not be filled in
			return this.dimensionKey.equals(otherPair.dimensionKey) && this.enumerationValueTitle.equals(otherPair.enumerationValueTitle);
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode(){
		// Like equals, the hash uses only the key and title, so pairs that differ only in their
		// URIs hash alike.
		return this.dimensionKey.hashCode() * 37 + this.enumerationValueTitle.hashCode();
	}
	
	public String toString() {
		return getDisplayname();
	}
}
