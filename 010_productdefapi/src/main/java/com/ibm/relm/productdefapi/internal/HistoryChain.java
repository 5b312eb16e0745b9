/*
 * Holds the item-version URIs of one history as an ordered list. The validating constructor checks
 * its arguments and sorts a copy of the URIs. It sorts with a BranchHistoryComparator built on the
 * branch of the first URI's cached item version, and every URI's resource must already be cached.
 * The single-URI constructor skips all of that. insertItemVersionUri can later grow the list, and
 * getItemVersionUris exposes it read-only. Equality, hashing and toString follow the list contents
 * in order.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class HistoryChain<T extends Uri>
{
   private List<T>           itemVersionUris;

   /**
    * The usual constructor.
    * @param resourceCache The cache must already contain the resources for the given URIs.
    */
   HistoryChain(Collection<T> itemVersionUris, ResourceCache resourceCache, Class<T> clazz) throws ProductDefinitionException
   {
      if (itemVersionUris == null)
      {
         throw new NullPointerException("null itemVersionUris");
      }
      if (itemVersionUris.isEmpty())
      {
         throw new IllegalArgumentException("empty itemVersionUris");
      }
      if (resourceCache == null)
      {
         throw new NullPointerException("null resourceCache");
      }
      // Every URI is checked before sorting, so a missing resource surfaces as
      // IllegalArgumentException naming that URI.
      Iterator<T> iterator = itemVersionUris.iterator();
      while (iterator.hasNext())
      {
         Uri itemVersionUri = iterator.next();
         if (!resourceCache.containsResource(itemVersionUri))
         {
            throw new IllegalArgumentException("item version " + itemVersionUri
                + " is not in the resource cache");
         }
      }
      if (clazz == null)
      {
         throw new NullPointerException("null clazz");
      }
      // The branch comes from whichever URI the collection yields first, so for an unordered
      // collection it depends on iteration order.
      T itemVersionUri = itemVersionUris.iterator().next();
      Uri branchUri = resourceCache.getItemVersionResource(itemVersionUri)
                                   .getBranchUri();
      // Sort a copy of the given URIs.
      this.itemVersionUris = new ArrayList<T>(itemVersionUris);
      // The comparator is given the caller's original collection, not the copy being sorted.
      Comparator<T> comparator = new BranchHistoryComparator<T>(branchUri,
                                                                resourceCache,
                                                                itemVersionUris,
                                                                clazz);
      Collections.sort(this.itemVersionUris, comparator);
   }

   HistoryChain(T itemVersionUri)
   {
      if (itemVersionUri == null)
      {
         throw new NullPointerException("null itemVersionUri");
      }
      itemVersionUris = new ArrayList<T>();
      itemVersionUris.add(itemVersionUri);
   }

   List<T> getItemVersionUris()
   {
      // A read-only view of the live list, so later inserts are visible through a view obtained
      // earlier.
      return Collections.unmodifiableList(itemVersionUris);
   }

   void insertItemVersionUri(int index, T itemVersionUri)
   {
      // The index must be between 0 and size inclusive, else List.add throws
      // IndexOutOfBoundsException.
      itemVersionUris.add(index, itemVersionUri);
   }

   int getIndexOf(T itemVersionUri)
   {
      // Returns -1 when the URI is not in the chain.
      return itemVersionUris.indexOf(itemVersionUri);
   }

   /**
    * Get (if it exists) the item version after the given one, in this history chain.
    * 
    * @param itemVersionUri
    * @return The subsequent item version, or null.
    */
   T getSuccessor(T itemVersionUri)
   {
      // Stops one short of the end, so the last URI and an absent URI both give null, and with
      // duplicates the first match wins. Example: for [a, b, c], b gives c and c gives null.
      for (int i = 0; i < itemVersionUris.size() - 1; i++)
      {
         if (itemVersionUris.get(i)
                            .equals(itemVersionUri))
         {
            return itemVersionUris.get(i + 1);
         }
      }
      return null;
   }

   @Override
   public int hashCode()
   {
      return itemVersionUris.hashCode();
   }

   @Override
   public boolean equals(Object otherObject)
   {
      if (otherObject instanceof HistoryChain<?>)
      {
         HistoryChain<?> otherHistoryChain = (HistoryChain<?>) otherObject;
         return itemVersionUris.equals(otherHistoryChain.itemVersionUris);
      }
      else
      {
         return false;
      }
   }

   @Override
   public String toString()
   {
      return itemVersionUris.toString();
   }
}
