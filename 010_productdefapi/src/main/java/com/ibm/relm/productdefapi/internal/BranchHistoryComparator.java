package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Compares two item versions of the given branch: 1) a recursive successor in
 * the same branch is newer, 2) a recursive predecessor in the same branch is
 * older, 3) otherwise they are compared by created time.
 */
class BranchHistoryComparator<T extends Uri> implements Comparator<T> {
  private Uri branchUri;
  private ResourceCache resourceCache;
  private Set<T> itemVersionUris;
  private Class<T> clazz;
  /**
   * Each item version maps to at most one predecessor, the first one on this branch, so the
   * history forms chains.
   */
  private Map<T, T> predecessorMap = new HashMap<T, T>();
  private Map<T, Date> dateCreated = new HashMap<T, Date>();

  BranchHistoryComparator(Uri branchUri, ResourceCache resourceCache,
      Collection<T> itemVersionUris, Class<T> clazz)
      throws ProductDefinitionException {
    if (branchUri == null) {
      throw new NullPointerException("null branchUri");
    }
    if (resourceCache == null) {
      throw new NullPointerException("null resourceCache");
    }
    if (itemVersionUris == null) {
      throw new NullPointerException("null itemVersionUris");
    }
    if (clazz == null) {
      throw new NullPointerException("null clazz");
    }
    this.branchUri = branchUri;
    this.resourceCache = resourceCache;
    // A copy, so later changes to the caller's collection do not affect membership checks.
    this.itemVersionUris = new HashSet<T>(itemVersionUris);
    this.clazz = clazz;
    for (T itemVersionUri : itemVersionUris) {
      T sameBranchPredecessorUri = getSameBranchPredecessor(itemVersionUri);
      if (sameBranchPredecessorUri != null) {
        predecessorMap.put(itemVersionUri, sameBranchPredecessorUri);
      }
      dateCreated.put(itemVersionUri, resourceCache
          .getItemVersionResource(itemVersionUri).getCreated());
    }
  }

  /**
   * Predecessors that the cache returns as null, or that lie on other branches, are skipped. The
   * predecessor need not be one of the compared URIs.
   */
  private T getSameBranchPredecessor(Uri itemVersionUri)
      throws ProductDefinitionException {
    for (Uri predecessorUri : resourceCache.getItemVersionResource(
        itemVersionUri).getPredecessorUris()) {
      ItemVersionResource predecessor = resourceCache
          .getItemVersionResource(predecessorUri);
      if (predecessor != null
          && predecessor.getBranchUri().equals(branchUri)) {
        return clazz.cast(predecessor.getFrontsideUri());
      }
    }
    return null;
  }

  /**
   * Returns true if candidateSuccessorUri reaches uri through its chain of
   * same-branch predecessors, i.e. candidateSuccessorUri is newer than uri.
   */
  boolean isRecursiveSuccessor(T uri, T candidateSuccessorUri) {
    return isRecursivePredecessor(candidateSuccessorUri, uri);
  }

  /**
   * Returns true if candidateUri is found in the chain of same-branch
   * predecessors of uri, i.e. candidateUri is older than uri.
   */
  boolean isRecursivePredecessor(T uri, T candidateUri) {
    Set<T> relatedUrisProcessed = new HashSet<T>();
    Set<T> relatedUrisToBeProcessed = new HashSet<T>();
    relatedUrisToBeProcessed.add(uri);
    while (!relatedUrisToBeProcessed.isEmpty()) {
      Set<T> newUrisToProcess = new HashSet<T>();
      for (T relatedUri : relatedUrisToBeProcessed) {
        if (predecessorMap.containsKey(relatedUri)) {
          T uriToAdd = predecessorMap.get(relatedUri);
          if (candidateUri.equals(uriToAdd)) {
            return true;
          } else if (!relatedUrisProcessed.contains(uriToAdd)) {
            newUrisToProcess.add(uriToAdd);
          }
        }
      }
      relatedUrisToBeProcessed = newUrisToProcess;
    }
    return false;
  }

  /**
   * Both URIs must have been given to the constructor, or IllegalArgumentException is thrown.
   */
  @Override
  public int compare(T uri1, T uri2) {
    if (!itemVersionUris.contains(uri1)) {
      throw new IllegalArgumentException("uri1 is not member of comparator");
    }
    if (!itemVersionUris.contains(uri2)) {
      throw new IllegalArgumentException("uri2 is not member of comparator");
    }
    if (isRecursivePredecessor(uri1, uri2)) {
      // uri1 is the more recent version
      return 1;
    }
    if (isRecursiveSuccessor(uri1, uri2)) {
      // uri1 is the older version
      return -1;
    }

    // Item versions not related through the branch history are ordered by
    // created time.
    Date dateCreated1 = dateCreated.get(uri1);
    Date dateCreated2 = dateCreated.get(uri2);
    return dateCreated1.compareTo(dateCreated2);
  }
}
