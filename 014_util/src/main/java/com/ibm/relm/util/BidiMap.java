package com.ibm.relm.util;

import java.util.Map;

/**
 * A map that allows looking up keys based on values.
 *
 * The set of keys and the set of values are each unique (no dups).
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface BidiMap<K, V> extends Map<K, V>
{
   /**
    * Gets the key corresponding to the specified value.
    *
    * @param value a value to look up
    * @return the key corresponding to 'value' or null if it does not exist.
    */
   K getKey(V value);
}
