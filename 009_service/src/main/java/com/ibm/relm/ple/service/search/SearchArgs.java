/*
 * Carries a search's filter choices: a read-only copy of the artifact types, and product and user
 * flags. The fields are package-visible, so the package can read them directly as well as through
 * the getters.
 */
package com.ibm.relm.ple.service.search;

import com.ibm.relm.ple.service.ArtifactType;
import com.ibm.relm.util.New;

import java.util.Collections;
import java.util.Set;

/**
 * Used to describe which search parameters to use when running the search.
 */
public class SearchArgs {

  final Set<ArtifactType> filterTypes;
  final boolean filterProducts, filterUsers;

  public SearchArgs(Set<ArtifactType> filterTypes, boolean filterProducts, boolean filterUsers) {
    super();
    this.filterTypes = Collections.unmodifiableSet(New.hashSet(filterTypes));
    this.filterProducts = filterProducts;
    this.filterUsers = filterUsers;
  }

  public Set<ArtifactType> getFilterTypes() {
    return filterTypes;
  }

  public boolean isFilterProducts() {
    return filterProducts;
  }

  public boolean isFilterUsers() {
    return filterUsers;
  }

}
