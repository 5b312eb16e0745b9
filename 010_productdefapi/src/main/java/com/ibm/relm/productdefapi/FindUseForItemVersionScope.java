package com.ibm.relm.productdefapi;

/**
 * Indicates which resources should be found when looking for the uses of an 
 * {@link ItemVersion}.
 */
@Deprecated
public enum FindUseForItemVersionScope {
  
  /**
   * Only find the results for the <b>immediate</b> parent(s) of the 
   * {@link ItemVersion}.
   * <p>
   * For {@link ProductVersion}s, these are the ProductVersions and 
   * {@link ProductBranch}es that contain the given {@link ItemVersion} as as
   * component.
   * <p>
   * For {@link ProductConfigurationVersion}s, these are the 
   * {@link ProductConfigurationVersion}s that include the given 
   * {@link ItemVersion} as a member.
   * <p>
   * For {@link SavedQuery}s, ths are the {@link SavedQuery}s that
   * refer to the given {@link ItemVersion} as an input.  (In the saved 
   * query results, the given {@link ItemVersion} is returned as a top level
   * result.)
   */
  IMMEDIATE_PARENTS,
  
  /**
   * Find all <b>root</b> parent(s) of the {@link ItemVersion}.  A root parent
   * is a top-level resource that traces ownership to the given 
   * {@link ItemVersion}.  For {@link ItemVersion}s, root parents are the 
   * {@link ProductBranch}es, {@link ProductConfigurationBranch}es, and
   * {@link FragmentBranch}es that transitively contain the 
   * {@link ItemVersion} (<i>NOTE</i>: immediate parents are excluded).
   */
  ROOT_PARENTS
}
