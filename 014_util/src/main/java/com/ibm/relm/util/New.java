package com.ibm.relm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Factory methods for the common collections, so that callers need not repeat the type arguments.
 */
public final class New
{
   private New()
   {
      // Do not instantiate
   }

   public static <T> ArrayList<T> arrayList()
   {
      return new ArrayList<T>();
   }

   public static <T> ArrayList<T> arrayList(int initialCapacity)
   {
      return new ArrayList<T>(initialCapacity);
   }

   /**
    * @return a new list holding the elements of the given collection, in its iteration order.
    */
   public static <T> ArrayList<T> arrayList(Collection<? extends T> elements)
   {
      return new ArrayList<T>(elements);
   }

   /**
    * @return a new list holding the elements the given iterator returns, in that order.
    */
   public static <T> ArrayList<T> arrayList(java.util.Iterator<? extends T> elements)
   {
      ArrayList<T> list = new ArrayList<T>();
      while (elements.hasNext())
      {
         list.add(elements.next());
      }
      return list;
   }

   public static <K, V> HashMap<K, V> hashMap()
   {
      return new HashMap<K, V>();
   }

   public static <K, V> HashMap<K, V> hashMap(int initialCapacity)
   {
      return new HashMap<K, V>(initialCapacity);
   }

   /**
    * @return a new map holding the entries of the given map.
    */
   public static <K, V> HashMap<K, V> hashMap(Map<? extends K, ? extends V> entries)
   {
      return new HashMap<K, V>(entries);
   }

   /**
    * @param keysAndValues keys and values, alternating: key, value, key, value, ...
    * @return a new map holding each key with the value that follows it.
    */
   public static <T> HashMap<T, T> hashMap(T[] keysAndValues)
   {
      HashMap<T, T> map = new HashMap<T, T>();
      for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
         map.put(keysAndValues[i], keysAndValues[i + 1]);
      }
      return map;
   }

   public static <K, V> HashMap<K, V> hashMap(K key1, V value1)
   {
      HashMap<K, V> map = new HashMap<K, V>();
      map.put(key1, value1);
      return map;
   }

   public static <K, V> HashMap<K, V> hashMap(K key1, V value1, K key2, V value2)
   {
      HashMap<K, V> map = hashMap(key1, value1);
      map.put(key2, value2);
      return map;
   }

   public static <K, V> HashMap<K, V> hashMap(K key1, V value1, K key2, V value2, K key3, V value3)
   {
      HashMap<K, V> map = hashMap(key1, value1, key2, value2);
      map.put(key3, value3);
      return map;
   }

   public static <K, V> HashMap<K, V> hashMap(K key1, V value1, K key2, V value2, K key3, V value3, K key4,
         V value4)
   {
      HashMap<K, V> map = hashMap(key1, value1, key2, value2, key3, value3);
      map.put(key4, value4);
      return map;
   }

   public static <K, V> HashMap<K, V> hashMap(K key1, V value1, K key2, V value2, K key3, V value3, K key4,
         V value4, K key5, V value5)
   {
      HashMap<K, V> map = hashMap(key1, value1, key2, value2, key3, value3, key4, value4);
      map.put(key5, value5);
      return map;
   }

   public static <K, V> HashMap<K, V> hashMap(K key1, V value1, K key2, V value2, K key3, V value3, K key4,
         V value4, K key5, V value5, K key6, V value6)
   {
      HashMap<K, V> map = hashMap(key1, value1, key2, value2, key3, value3, key4, value4, key5, value5);
      map.put(key6, value6);
      return map;
   }

   public static <K, V> LinkedHashMap<K, V> linkedHashMap(int initialCapacity)
   {
      return new LinkedHashMap<K, V>(initialCapacity);
   }

   public static <T> HashSet<T> hashSet()
   {
      return new HashSet<T>();
   }

   public static <T> HashSet<T> hashSet(int initialCapacity)
   {
      return new HashSet<T>(initialCapacity);
   }

   /**
    * @return a new set holding the elements of the given collection.
    */
   public static <T> HashSet<T> hashSet(Collection<? extends T> elements)
   {
      return new HashSet<T>(elements);
   }

   /**
    * @return a new set holding the given elements.
    */
   @SafeVarargs
   public static <T> HashSet<T> hashSet(T... elements)
   {
      return new HashSet<T>(Arrays.asList(elements));
   }

   /**
    * @return a new set holding the elements of the given set and one more element; the given set
    * is left unchanged.
    */
   public static <T> HashSet<T> hashSetPlusOne(Set<? extends T> elements, T oneMore)
   {
      HashSet<T> set = new HashSet<T>(elements.size() + 1);
      set.addAll(elements);
      set.add(oneMore);
      return set;
   }
}
