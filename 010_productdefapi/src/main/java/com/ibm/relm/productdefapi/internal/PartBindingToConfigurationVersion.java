/*
 * A part binding whose concept is a configuration. It fixes the predicate to the concept as
 * PD_CONFIGURATION. It can build a binding directly from a part resource, and copy it with a new
 * part or owner. It inherits the key, hashing and audit comparison from PartBinding, and limits
 * equality to bindings of this same class.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

/**
 * Represents a binding from a part to a configuration (version).
 * 
 *
 */
class PartBindingToConfigurationVersion extends PartBinding {

	PartBindingToConfigurationVersion(
			Uri partUri, String partEquivalenceId, PinMode pinMode, Uri ownerVersionedResourceUri, Uri conceptUri, Uri versionUri ){
		super(partUri, partEquivalenceId, pinMode, ownerVersionedResourceUri, conceptUri, versionUri);
	}
	
	/**
	 * The part's frontside URI becomes partUri, its owner URI becomes the owner, and its
	 * configuration URI becomes the concept. The superclass constructor throws
	 * NullPointerException if any of these is null.
	 */
	PartBindingToConfigurationVersion(
			InternalPartResource part, PinMode pinMode, Uri versionUri ) throws ProductDefinitionException {
		this( part.getFrontsideUri(), 
			  part.getEquivalenceId(),
			  pinMode, 
			  part.getOwnerUri(), 
			  part.getConfigurationUri(), 
			  versionUri );
	}
	
	@Override
	public PartBindingToConfigurationVersion copy( Uri newPartUri, Uri newOwnerUri) {
		
		// A null newPartUri or newOwnerUri keeps the current value, so copy(null, null) gives a
		// binding equal to this one.
		PartBindingToConfigurationVersion copiedBinding =
				new PartBindingToConfigurationVersion(
				// partUri
				( newPartUri==null ? getPartUri() : newPartUri ),
				// partEquivalenceId
				getPartEquivalenceId(),
				// pinMode
				getPinMode(),
				// ownerUri
				( newOwnerUri == null ? getOwnerUri() : newOwnerUri ),
				// conceptUri
				getConceptUri(),
				// versionUri
				getVersionUri() ); 
		
				// The branch and VVC foreign configuration URIs are not constructor arguments, so
				// they are set after construction. Without them, a copy of a branch-pinned
				// binding, or of a pinned binding with a version, would not be equal to the
				// original.
				copiedBinding.setBranchUri(getBranchUri());
				copiedBinding.setVvcForeignConfigurationUri(getVvcForeignConfigurationUri());
				return copiedBinding;
	}

	@Override
	Uri getPredicateToConcept(){
		return RdfConstants.PD_CONFIGURATION; 
	}

	/**
	 * Objects of any other class are rejected before the field comparison in PartBinding.equals is
	 * reached.
	 */
	@Override
	public boolean equals( Object otherObject ){
		if( otherObject instanceof PartBindingToConfigurationVersion ){
			// Use the superclass method.
			return super.equals(otherObject); 
		}
		else{
			return false; 
		}
	}
	
}
