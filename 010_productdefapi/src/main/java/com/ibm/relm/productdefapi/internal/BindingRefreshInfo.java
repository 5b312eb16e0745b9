package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds information about which items, item versions, branches and parts need
 * to be refreshed due to changes detected by the checkOut() and checkIn() or
 * delete() operations.
 */
class BindingRefreshInfo {

  // These collections hold all Uris that need to be refreshed.
  private final Set<Uri> itemVersionUris = new HashSet<Uri>();
  private final Set<Uri> itemUris = new HashSet<Uri>();
  private final Set<Uri> branchUris = new HashSet<Uri>();
  private final Set<Uri> partUris = new HashSet<Uri>();

  private boolean refreshAll = false;
  private boolean refreshAllUnpinned = false;

  /**
   * Flags can only be set, never cleared; setters return this for chaining.
   */
  BindingRefreshInfo setRefreshAll() {
    refreshAll = true;
    return this;
  }

  BindingRefreshInfo setRefreshAllUnpinned() {
    refreshAllUnpinned = true;
    return this;
  }

  BindingRefreshInfo addMutableItemVersionWithChangedParts(
      InternalItemVersionResource itemVersion) {
    itemVersionUris.add(itemVersion.getFrontsideUri());
    return this;
  }

  BindingRefreshInfo addCheckedOutItemVersion(
      InternalItemVersionResource itemVersion, boolean isNewBranch)
      throws ProductDefinitionException {
    itemUris.add(itemVersion.getItemUri());
    // Branch bindings are refreshed only for an item version on an existing
    // branch.
    if (!isNewBranch) {
      branchUris.add(itemVersion.getBranchUri());
    }
    return this;
  }

  BindingRefreshInfo addDeletedItemVersion(InternalItemVersionResource itemVersion,
      boolean isTipAndNotSoleVersionForBranch) throws ProductDefinitionException {
    itemUris.add(itemVersion.getItemUri());
    // Branch bindings are refreshed unless the deleted item version is the tip
    // item version and not the only version of its branch.
    if (!isTipAndNotSoleVersionForBranch) {
      branchUris.add(itemVersion.getBranchUri());
    }
    return this;
  }

  /**
   * A version-pinned binding with a null version URI marks only its part.
   */
  BindingRefreshInfo addChangedBinding(PartBinding binding) {
    partUris.add(binding.getPartUri());
    // Item version pinned bindings also mark their item version for refresh.
    if (binding instanceof PartBindingToItemVersion) {
      Uri versionUri = binding.getVersionUri();
      if (versionUri != null) {
        itemVersionUris.add(versionUri);
      }
    }
    return this;
  }

  /**
   * Only part URIs are cleared; item version URIs added by addChangedBinding stay.
   */
  void clearChangedBindings() {
    partUris.clear();
  }

  BindingRefreshInfo addCheckedInItemVersion(
      InternalItemVersionResource itemVersion) throws ProductDefinitionException {
    itemUris.add(itemVersion.getItemUri());
    // Item's version pinned bindings are aligned to point to the checked in
    // item version.
    itemVersionUris.add(itemVersion.getFrontsideUri());
    return this;
  }

  /**
   * A helper without an item version adds nothing. A parent that was checked out is treated as
   * being on an existing branch, so its branch URI is also added.
   */
  BindingRefreshInfo addParentItemVersion(ItemVersionCheckOutHelper helper)
      throws ProductDefinitionException {
    InternalItemVersionResource parentItemVersion = helper.getItemVersion();
    if (parentItemVersion != null) {
      addMutableItemVersionWithChangedParts(parentItemVersion);
      if (helper.wasCheckedOut()) {
        addCheckedOutItemVersion(parentItemVersion, false);
      }
    }
    return this;
  }

  // ----------------------------------------------
  // Accessors
  Set<Uri> getItemVersionUris() {
    return Collections.unmodifiableSet(itemVersionUris);
  }

  Set<Uri> getItemUris() {
    return Collections.unmodifiableSet(itemUris);
  }

  Set<Uri> getBranchUris() {
    return Collections.unmodifiableSet(branchUris);
  }

  Set<Uri> getPartUris() {
    return Collections.unmodifiableSet(partUris);
  }

  boolean isRefreshAll() {
    return refreshAll;
  }

  /**
   * Refresh-all implies refresh-all-unpinned, so callers need only check this one for unpinned
   * bindings.
   */
  boolean isRefreshAllUnpinned() {
    return refreshAll || refreshAllUnpinned;
  }

  boolean isItemToBeRefreshed(Uri itemUri) {
    return refreshAll || itemUris.contains(itemUri);
  }

  /**
   * Depends only on part URIs; the refresh-all flags are not consulted.
   */
  boolean isBindingToBeRefreshed(PartBinding binding) {
    return partUris.contains(binding.getPartUri());
  }

  /**
   * Only item, item version and branch URIs count here; part URIs and the refresh-all flags are
   * not looked at, so an instance holding only those still reports empty.
   */
  boolean isEmpty() {
    if (itemUris.isEmpty() && itemVersionUris.isEmpty() && branchUris.isEmpty()) {
      return true;
    } else {
      return false;
    }
  }
}
