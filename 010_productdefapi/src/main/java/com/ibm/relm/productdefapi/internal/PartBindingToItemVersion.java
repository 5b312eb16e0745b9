/*
 * Binds a part to one specific item version by passing the part, pin mode, owner, item and item
 * version URIs up to PartBinding, and names the item predicate as the link to the concept. One
 * constructor takes these fields directly, and the other takes them from a part resource. copy
 * builds the same binding with an optionally replaced part or owner URI.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

/**
 * {@link PartBinding} subclass for binding Parts to Item Versions.
 */
class PartBindingToItemVersion extends PartBinding {
   
   PartBindingToItemVersion(Uri partUri, String partEquivalenceId, PinMode pinMode, Uri ownerVersionedResourceUri, Uri itemUri, Uri itemVersionUri) {
      super(partUri, partEquivalenceId, pinMode, ownerVersionedResourceUri, itemUri, itemVersionUri);
   }

   /**
    * The part resource supplies its frontside URI as the part URI and its item URI as the concept,
    * so only the version URI comes from the caller.
    */
   PartBindingToItemVersion(InternalPartResource partResource, PinMode pinMode, Uri itemVersionUri) throws ProductDefinitionException {
      this(partResource.getFrontsideUri(), partResource.getEquivalenceId(), pinMode, partResource.getOwnerUri(), partResource.getItemUri(), itemVersionUri);
   }
   
   @Override
   public PartBindingToItemVersion copy(Uri partUri, Uri ownerVersionedResourceUri) {
      // A null argument keeps this binding's current value, so copy(null, null) keeps the same
      // part and owner URIs.
      PartBindingToItemVersion copy = new PartBindingToItemVersion((partUri == null ? getPartUri() : partUri),
            getPartEquivalenceId(),
            getPinMode(),
            (ownerVersionedResourceUri == null ? getOwnerUri() : ownerVersionedResourceUri),
            getConceptUri(),
            getVersionUri());
      // The branch and foreign configuration URIs are not constructor arguments, so they have to
      // be set after construction for the copy to carry them.
      copy.setBranchUri(getBranchUri());
      copy.setVvcForeignConfigurationUri(getVvcForeignConfigurationUri());
      return copy;
   }

   Uri getPredicateToConcept() {
      return RdfConstants.PD_ITEM;
   }
   
   @Override
   public boolean equals(Object o) {
      // Only another PartBindingToItemVersion can be equal, so an instance of another PartBinding
      // subclass with the same field values never matches.
      if (o instanceof PartBindingToItemVersion)
         return super.equals(o);
      else
         return false;
   }
}
