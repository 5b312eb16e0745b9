package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.VvcDimensionEnumerationValuePairComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class maps one VVC dimension key to one VvC enumeration value pair.
 * 
 */
public class VvcDimensionEnumerationValuePairMap {

	/** Map of dimension keys to their corresponding enumeration/value pairs. */
	private Map<VvcDimensionKey, VvcDimensionEnumerationValuePair> pairs;

	/**
	 * Constructor
	 */
	public VvcDimensionEnumerationValuePairMap() {
		// Each dimension key holds at most one pair, so one branch never has two values for the
		// same dimension.
		this.pairs = new HashMap<VvcDimensionKey, VvcDimensionEnumerationValuePair>();
	}

	/**
	 * Cloning constructor
	 * 
	 * @param pairMap
	 *   The pair map to clone
	 */
	public VvcDimensionEnumerationValuePairMap(VvcDimensionEnumerationValuePairMap pairMap) {
		this.pairs = new HashMap<VvcDimensionKey, VvcDimensionEnumerationValuePair>();
		// The copy is shallow: both maps share the same pair objects, but adding or removing in
		// one does not affect the other.
		this.pairs.putAll(pairMap.pairs);
	}

	public VvcDimensionEnumerationValuePairMap(Map<VvcDimensionResource, VvcEnumerationValueResource> dimensions) {
		this.pairs = new HashMap<VvcDimensionKey, VvcDimensionEnumerationValuePair>();
		
		for(Map.Entry<VvcDimensionResource, VvcEnumerationValueResource> e : dimensions.entrySet()) {
			VvcDimensionKey key = e.getKey().getDimensionKey();
			// Pairs built here carry only the key and title, with no URIs. If two resources yield
			// the same dimension key, the later entry in iteration order replaces the earlier one.
			pairs.put(key, new VvcDimensionEnumerationValuePair(key, e.getValue().getTitle()));
		}
	}
	
	/**
	 * Adds a pair if one does not already exist for the pair's dimension
	 * 
	 * @param pair
	 *   Pair of dimension and enumeration value
	 * @throws IllegalArgumentException
	 *   If there is already a pair present in the pairs object for the dimension title specified in pair.
	 */
	public void addDimensionEnumerationValuePair(VvcDimensionEnumerationValuePair pair) throws IllegalArgumentException {
		if(pair == null)
			throw new NullPointerException("null pair");
		// The check is on the dimension key alone, so a second value for an existing dimension is
		// rejected even if its title differs.
		if(pairs.containsKey(pair.getDimensionKey()))
			throw new IllegalArgumentException("Pairs map already has an entry for the dimension");
		
		pairs.put(pair.getDimensionKey(), pair);
	}
	
	/**
	 * Removes the pair for the dimension key given in pair
	 * 
	 * @param pair
	 *   Pair of dimension and enumeration value
	 * @throws NullPointerException
	 *   If pair is {@code null}
	 */
	public void removeDimensionEnumerationValuePair(VvcDimensionEnumerationValuePair pair) {
		if(pair == null)
			throw new NullPointerException("null pair");
		pairs.remove(pair.getDimensionKey());
	}
	
	/**
	 * Replaces the set of pairs with the provided set of pairs.
	 * 
	 * @param pairs
	 *   The new set of dimension enumeration value pairs
	 * @throws NullPointerException
	 *   If pairs is {@code null}
	 * @throws IllegalArgumentException
	 *   If pairs contains more than one element for the same dimension
	 */
	public void setDimensionEnumerationValuePairs(Collection<VvcDimensionEnumerationValuePair> pairs) {
		if(pairs == null)
			throw new NullPointerException("null pairs");

		// The new map is filled completely before it replaces the current one, so a duplicate
		// leaves the existing contents unchanged. An empty collection empties the map.
		Map<VvcDimensionKey, VvcDimensionEnumerationValuePair> newPairs = new HashMap<VvcDimensionKey, VvcDimensionEnumerationValuePair>();
		for(VvcDimensionEnumerationValuePair pair : pairs) {
			if(newPairs.containsKey(pair.getDimensionKey()))
				throw new IllegalArgumentException("Pairs contains more than one element for the same dimension");
			newPairs.put(pair.getDimensionKey(), pair);
		}
		
		// The field is reassigned rather than cleared, so a view obtained earlier from
		// getDimensionEnumerationValuePairsMap keeps showing the old pairs.
		this.pairs = newPairs;
	}

	/**
	 * @return
	 *   {@code true} if this object contains the provided pair, {@code false} otherwise.  Equality is determined
	 *   by the pair's equals method.  To just check whether a dimension key is present, see getDimensionEnumerationValuePairsMap() 
	 * @throws NullPointerException
	 *   If pair is {@code null}
	 */
	public boolean contains(VvcDimensionEnumerationValuePair pair) {
		if(pair == null)
			throw new NullPointerException("null pair");
		else
			return this.pairs.containsValue(pair);
	}
	
	/**
	 * @return The map of dimension keys to their corresponding enumerations, unmodifiable
	 */
	public Map<VvcDimensionKey, VvcDimensionEnumerationValuePair> getDimensionEnumerationValuePairsMap() {
		// This is a read-only view of the current map: clear and the add or remove methods show
		// through it, but setDimensionEnumerationValuePairs does not.
		return Collections.unmodifiableMap(pairs);
	}
	
	/**
	 * @return The collection of dimension and enumeration value pairs present in this object
	 */
	public Set<VvcDimensionEnumerationValuePair> getDimensionEnumerationValuePairs() {
		// Sort the collection of pairs so that the iteration order of the returned set is deterministic.
		List<VvcDimensionEnumerationValuePair> pairList = new ArrayList<VvcDimensionEnumerationValuePair>(this.pairs.values());
		Collections.sort(pairList, new VvcDimensionEnumerationValuePairComparator());
		
		// The LinkedHashSet keeps the sorted order and is a fresh copy, so changing it does not
		// touch this object.
		return new LinkedHashSet<VvcDimensionEnumerationValuePair>(pairList);
	}

	/**
	 * @return The set of dimension URIs represented in this object.  Pairs without a dimension URI
	 *   are skipped.
	 */
	public Set<Uri> getDimensionUris(){
		Set<Uri> dimensionUris = new HashSet<Uri>();
		for(VvcDimensionEnumerationValuePair pair : this.pairs.values()){
			Uri uri = pair.getDimensionUri();
			if(uri != null)
				dimensionUris.add(uri);
		}
		
		return dimensionUris;
	}

	/**
	 * @return The set of enumeration value URIs represented in this object.  Pairs without an enumeration
	 *   value URI are skipped.
	 */
	public Set<Uri> getEnumerationValueUris(){
		Set<Uri> enumerationValueUris = new HashSet<Uri>();
		for(VvcDimensionEnumerationValuePair pair : this.pairs.values()){
			Uri uri = pair.getEnumerationValueUri();
			if(uri != null)
				enumerationValueUris.add(uri);
		}
		
		return enumerationValueUris;
	}
	
	/**
	 * Removes all pairs from this map. The map will be empty after this call returns.
	 */     
	public void clear() {
		this.pairs.clear();
	}
	
	/**
	 * @return Number of dimension/enumeration pairs in this object
	 */
	public int size(){
		return pairs.size();
	}
	
	/**
	 * @return {@code true} if this object is empty, {@code false} otherwise
	 */
	public boolean isEmpty(){
		return pairs.isEmpty();
	}
	

	/**
	 * @return The unique key for this branch of the version tree, built from the display names of the
	 *  sorted pairs joined by the configured separator.
	 */
	public String getBranchName() {
		StringBuilder builder = new StringBuilder();
		String separator = ProductDefinitionProperties.getInstance().getProperty("dimension.value.separator");
		// Because the pairs come sorted, the same contents give the same name whatever the
		// insertion order. For example, pairs A and B with separator S give "ASB", and an empty
		// map gives "".
		for(VvcDimensionEnumerationValuePair dimensionEnumerationValue : getDimensionEnumerationValuePairs()) {
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(dimensionEnumerationValue.getDisplayname());
		}

		return builder.toString();
	}

	/**
	 * @return The unique key for this branch of the version tree, built from the client display names
	 *  of the sorted pairs joined by the configured separator.
	 */
	public String getBranchNameForClient() {
		StringBuilder builder = new StringBuilder();
		String separator = ProductDefinitionProperties.getInstance().getProperty("dimension.value.separator");
		for(VvcDimensionEnumerationValuePair dimensionEnumerationValue : getDimensionEnumerationValuePairs()) {
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(dimensionEnumerationValue.getDisplaynameForClient());
		}

		return builder.toString();
	}

	@Override
	public boolean equals(Object otherObject){
		if(otherObject instanceof VvcDimensionEnumerationValuePairMap) {
			// Map equality relies on pair equality, so two maps whose pairs differ only in their
			// URIs are equal.
			return this.pairs.equals(((VvcDimensionEnumerationValuePairMap)otherObject).pairs);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.pairs.hashCode();
	}

	@Override
	public String toString(){
		return this.getBranchName();
	}
}
