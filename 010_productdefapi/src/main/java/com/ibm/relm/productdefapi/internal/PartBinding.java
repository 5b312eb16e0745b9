package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.Uri;

/**
 * Superclass for bindings from data-item versions or configuration versions
 * to parts/concepts.
 * 
 *
 */
abstract class PartBinding {

	/** 
	 * URI of the part/concept being bound from the versioned resource
	 */
	private final Uri partUri;
	
	/**
	 * Equivalence id (DVC id or CV id)
	 */
	private final String partEquivalenceId;
	
	/** Pin mode of the binding */
	private PinMode pinMode;
	
	/** URI of ConfigurationVersion/DataItemVersion that contains the binding. 
	 * (This resource is the subject/owner of the binding in the resource's model.) */
	private final Uri ownerVersionedResourceUri;
	
	/** URI of the Configuration or DataItem to be bound to */
	private final Uri conceptUri; 
	
	/** version URI of DataItemVersion or foreign ConfigurationVersion; 
	 * null for unpinned bindings */
	private Uri versionUri; 
	
	/** URI of the DataItemBranch or ForeignConfigurationBranch; non-null for branch-pinned binding */
	private Uri branchUri = null;
	
	/** URI of the foreign ForeignConfigurationVersion; non-null for VVC binding */
	private Uri vvcForeignConfigurationUri = null;
	
	
	/**
	 * versionUri may be null for unpinned bindings; every other argument is required. branchUri
	 * and vvcForeignConfigurationUri start as null and are set afterwards.
	 */
	PartBinding(
			Uri partUri, 
		    String partEquivalenceId,
			PinMode pinMode, 
			Uri ownerVersionedResourceUri, 
			Uri conceptUri, 
			Uri versionUri ){
		if( partUri == null ){
			throw new NullPointerException("null partUri"); 
		}
		if( partEquivalenceId == null ){
			throw new NullPointerException("null partEquivalenceId"); 
		}
		if( pinMode == null ){
			throw new NullPointerException("null pinMode"); 
		}
		if( ownerVersionedResourceUri == null ){
			throw new NullPointerException("null ownerVersionedResourceUri"); 
		}
		if( conceptUri == null ){
			throw new NullPointerException("null conceptUri"); 
		}
		
		this.partUri = partUri; 
		this.partEquivalenceId = partEquivalenceId;
		this.pinMode = pinMode; 
		this.ownerVersionedResourceUri = ownerVersionedResourceUri; 
		this.conceptUri = conceptUri;
		this.versionUri = versionUri; 
	}
	
	/**
	 * @return the part URI
	 */
	Uri getPartUri(){
		return partUri; 
	}
	
	/**
	 * @return the equivalence id (DVC Id or CV Id) 
	 */
	String getPartEquivalenceId(){
		return partEquivalenceId;
	}
	
	/**
	 * @return the PinMode
	 */
	PinMode getPinMode(){
		return pinMode; 
	}
	
	/**
	 * Sets the pinMode
	 * @param pinMode
	 * @return
	 *    this binding
	 */
	PartBinding setPinMode( PinMode pinMode ) {
		if( pinMode == null ){
			throw new NullPointerException("null pinMode");
		}
		// pinMode is part of hashCode. Changing it on a binding held in a hash-based collection
		// leaves it stored under the old hash.
		this.pinMode = pinMode;
		return this;
	}
	
	/**
	 * Sets the value of branchUri.
	 * @param branchUri
	 * @return this part binding
	 */
	PartBinding setBranchUri(Uri branchUri) {
		this.branchUri = branchUri;
		return this;
	}
	
	/**
	 * Gets the value of branchUri
	 * @return
	 */
	Uri getBranchUri() {
		return branchUri;
	}
	
	/**
	 * Sets the URI of the VVC foreign configuration
	 * @param uri
	 * @return this part binding
	 */
	PartBinding setVvcForeignConfigurationUri(Uri uri) {
		this.vvcForeignConfigurationUri = uri;
		return this;
	}
	
	/**
	 * Gets the URI of the VVC foreign configuration
	 * @return
	 */
	Uri getVvcForeignConfigurationUri() {
		return vvcForeignConfigurationUri;
	}
	
	/**
	 * @return the owner URI
	 */
	Uri getOwnerUri(){
		return ownerVersionedResourceUri; 
	}
	
	/**
	 * @return the concept URI
	 */
	Uri getConceptUri(){
		return conceptUri; 
	}
	
	/**
	 * @return the version URI
	 */
	Uri getVersionUri(){
		return versionUri; 
	}

	/**
	 * Sets the version URI
	 * @param versionUri
	 * @return
	 *    this PartBinding
	 */
	PartBinding setVersionUri( Uri versionUri ){
		// versionUri is part of hashCode, with the same caution as setPinMode.
		this.versionUri = versionUri; 
		return this;
	}
	
	/**
	 * Returns the predicate from the part to the concept.
	 * Implemented by subclass.
	 */
	abstract Uri getPredicateToConcept();
	
	/**
	 * Creates a copy of this binding, optionally with a different partUri and ownerUri.
	 * Implemented by subclass.
	 * @return
	 *    copied binding
	 */
	abstract PartBinding copy( Uri newPartUri, Uri newOwnerUri );

	/**
	 * Creates a key for hash storage.
	 * @return
	 *    the part binding key
	 */
	String getKey(){
		//
		// BNF: partUri + ownerUri + conceptUri + (version or "null")
		//    (partUri, ownerUri + conceptUri) = identifies the binding resource
		//    version -- for unpinned bindings, the stored version is null;
		//               but for pinned bindings, version is significant
		//
		StringBuilder builder = new StringBuilder(); 
		builder.append(partUri);
		builder.append('+');
		builder.append(ownerVersionedResourceUri);
		builder.append('+');
		builder.append(conceptUri);
		builder.append('+');
		// For example, an unpinned binding gives "p+o+c+null" and a pinned one gives "p+o+c+v".
		// Pin mode, equivalence id, branch and VVC URIs are not in the key.
		builder.append( versionUri == null ? "null" : versionUri );  //$NON-NLS-1$
		
		return builder.toString(); 
	}
	
	/**
	 * Compares this binding to the specified binding for audit equality.
	 * @param otherBinding
	 *      the binding to be compared to this binding
	 * @return
	 *     true if both bindings are equal for audit; false otherwise
	 */
	boolean equalsForAudit(PartBinding otherBinding){
		// Audit equality ignores owner, equivalence id and VVC URI. Pin modes are compared with
		// PinMode.equalsForAudit instead of equals.
		if( !partUri.equals(otherBinding.partUri) ) {
			return false;
		}
		if( !conceptUri.equals(otherBinding.conceptUri) ){
			return false; 
		}
		
		if (!pinMode.equalsForAudit(otherBinding.pinMode)) {
			return false;
		}

		// The version must be identical.
		if( !uriEqual(versionUri, otherBinding.versionUri) ){
			return false;
		}	
		
		// The branch URI matters only for the two branch-pinned modes; for any other mode,
		// differing branch URIs are ignored.
		if (pinMode.equals(PinMode.BRANCH_PINNED) || pinMode.equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE)) {
			if (!uriEqual(branchUri, otherBinding.branchUri)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean equals( Object otherObject ){
		if( otherObject instanceof PartBinding ){
			PartBinding otherBinding = (PartBinding)otherObject;
			
			// Owner URI is not compared, so bindings with different owners can be equal even
			// though getKey differs.
			if( !partUri.equals(otherBinding.partUri) ) {
				return false;
			}
			if(!partEquivalenceId.equals(otherBinding.partEquivalenceId)){
				return false;
			}
			
			if( !conceptUri.equals(otherBinding.conceptUri) ){
				return false; 
			}
			
			if(!pinMode.equals(otherBinding.pinMode)) {
				return false;
			}
			
			// The version must be identical.
			if( !uriEqual(versionUri, otherBinding.versionUri) ){
				return false;
			}
			
			if (pinMode.equals(PinMode.BRANCH_PINNED) || pinMode.equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE)) {
				if (!uriEqual(branchUri, otherBinding.branchUri)) {
					return false;
				}
			}
			
			// For pinned VVCs, the VVC foreign configuration uri must be identical
			if (!pinMode.equals(PinMode.UNPINNED) && versionUri != null) {
				if(!uriEqual(vvcForeignConfigurationUri, otherBinding.vvcForeignConfigurationUri)) {
					return false;
				}
			}
				
			return true;
		}
		else{
			return false; 
		}
	}
	
	/**
	 * Null equals only null.
	 */
	private boolean uriEqual( Uri uri1, Uri uri2 ){
		if( uri1 == null ){
			if( uri2 == null ){
				return true; 
			}
			else{
				return false; 
			}
		}
		else{
			return uri1.equals(uri2); 
		}
	}
	
	@Override
	public int hashCode(){
		// The hash uses a subset of the fields equals compares, so equal bindings always hash
		// equally.
		int hashCode = partUri.hashCode() + 
			   conceptUri.hashCode() + 
			   pinMode.hashCode();
		
		if( versionUri != null ){
			hashCode += versionUri.hashCode(); 
		}
		 
		
		// Note that branchUri and vvcForeignConfigurationUri are not included
		return hashCode;  

	}
	
	@Override 
	public String toString(){
		StringBuilder builder = new StringBuilder(); 
		builder.append(getClass().getSimpleName());
		
		builder.append('('); 
		builder.append(partUri); 
		builder.append(", "); //$NON-NLS-1$
		builder.append(ownerVersionedResourceUri); 
		builder.append(", "); //$NON-NLS-1$
		builder.append(getConceptUri());
		builder.append(", "); //$NON-NLS-1$
		builder.append(getVersionUri()); 
		builder.append(')'); 
		
		return builder.toString(); 
	}
	
}
