package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;

/**
 * Parent relationship.
 * 
 *
 */
class ParentReference {

	/** parent DataItemVersion or ConfigurationVersion */
	private Uri parentItemVersion; 
	
	/** view or configuration */
	private Uri parentView; 
	
	/** pd:configuration, pd:child, pd:xxx */
	private Uri parentPart; 
	
	/**
	 * Creates a ParentReference object with the specified information
	 * @param parentItemVersion
	 * @param parentView
	 * @param parentPart
	 */
	ParentReference(
			Uri parentItemVersion, 
			Uri parentView, 
			Uri parentPart){
		// All three fields are non-null, so equals, hashCode and toString dereference them without
		// checks.
		if( parentItemVersion == null ){
			throw new NullPointerException("null parentItemVersion"); 
		}
		if( parentView == null ){
			throw new NullPointerException("null parentView"); 
		}
		if( parentPart == null ){
			throw new NullPointerException("null parentPart"); 
		}
		
		this.parentItemVersion = parentItemVersion; 
		this.parentView = parentView; 
		this.parentPart = parentPart; 
	}
	
	/**
	 * @return
	 *      the parentItemVerson
	 */
	Uri getParentItemVersion(){
		return parentItemVersion; 
	}
	
	/**
	 * @return
	 *       the parentView
	 */
	Uri getParentView(){
		return parentView; 
	}
	
	/**
	 * @return
	 *      the parentPart
	 */
	Uri getParentPart(){
		return parentPart; 
	}

	@Override
	/**
	 * 
	 * Compares to another object for equality.
	 */
	public boolean equals( Object otherObject ){
		if( otherObject instanceof ParentReference ){
			ParentReference otherParentReference = (ParentReference)otherObject; 
			if( parentItemVersion.equals(otherParentReference.parentItemVersion) &&
				parentView.equals(otherParentReference.parentView) &&
				parentPart.equals(otherParentReference.parentPart)){
				return true; 
			}
		}
		return false; 
	}
	
	@Override 
	/**
	 * @return the hash code for this object.
	 */
	public int hashCode(){
		// Each field has its own weight, so swapping the view and part URIs usually changes the
		// hash. Equals and hashCode use the same three fields.
		return parentItemVersion.hashCode() * 31 +
			   parentView.hashCode() * 19 + 
			   parentPart.hashCode(); 
	}
	
	@Override
	/**
	 * @return a string representation of this object.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder(); 
		builder.append("ParentReference("); 
		builder.append(parentItemVersion.asUriString()); 
		builder.append(", "); 
		builder.append(parentView.asUriString());
		builder.append(", "); 
		builder.append(parentPart.asUriString()); 
		builder.append(")"); 
		
		return builder.toString(); 
	}
}
