package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 
 * This class represents a URI used in the RELM system.  All resources
 * are represented by a URI, and some predicates are also URIs.
 */
public class Uri implements SparqlTerm, Serializable {
	
	/**
	 * Instances are compared and hashed by their trimmed string alone, so they can serve as map
	 * keys and set members.
	 */
	private static final long serialVersionUID = 7024511693138421424L;

	/** An empty URI */
	public static final Uri EMPTY = new Uri("");
	
	/** An empty set of URIs */
	public static final Set<Uri> EMPTY_SET = Collections.emptySet();

	/** The URI value that this object represents */
	private final String uri;
	
	/**
	 * Constructor.
	 * 
	 * @param uri
	 *   The URI string for this object
	 * @throws NullPointerException
	 *   If uri is null
	 */
	public Uri(String uri){
		if(uri == null)
			throw new NullPointerException("null uri");
		
		// Trimming here means " a " and "a" are equal, and every derived Uri is trimmed again,
		// including the result of append.
		this.uri = uri.trim();
	}
	
	public Uri(com.hp.hpl.jena.rdf.model.Resource jenaResource) {
		// A Jena blank node has no URI, so it maps to "" and compares equal to EMPTY.
		this((jenaResource.getURI() == null) ? "" : jenaResource.getURI());
	}
	
	/**
	 * Convenience method that returns a string version of uri that was provided
	 * to this Uri object's constructor once any leading or trailing whitespace
	 * has been removed.
	 * 
	 * @return uri
	 */
	public String asUriString() {
		return uri;
	}
	
	
	/**
	 * Convenience method that returns a string version of the given {@code Uri}
	 * object.
	 * 
	 * @param uri
	 *   The Uri object to return as a string
	 * @return
	 *   The string value of uri, or {@code null} if uri is {@code null}
	 */
	public static String asUriString(Uri uri) {
		return (uri == null) ? null : uri.toString();
	}
	
	/**
	 * Convenience method that returns a Jena Property for the URI described by this object.
	 * 
	 * @return RDF property for this Uri
	 */
	public Property asProperty(){
		return ResourceFactory.createProperty(asUriString());
	}
	
	public Resource asResource() {
		return ResourceFactory.createResource(asUriString());
	}
	
	public String asSparqlTerm() {
		// The value goes between angle brackets as it stands, with no escaping.
		return new StringBuilder(String.valueOf('<')).append(uri).append('>').toString();
	}

	/**
	 * Returns a copy of the URI without the fragment.
	 * 
	 * @return
	 *   The URI without the fragment
	 * @throws ProductDefinitionException 
	 */
	public Uri withoutFragment() throws ProductDefinitionException {
		final String fragment = getFragment();
		if (fragment == null) {
			return this;
		}
		return new Uri(uri.substring(0, uri.indexOf('#')));
	}
	
	/**
	 * @return Fragment part of this URI
	 * @throws ProductDefinitionException
	 */
	public String getFragment() throws ProductDefinitionException {
		try {
			return new URI(uri).getFragment();
		}
		catch(URISyntaxException ex) {
			throw new ProductDefinitionInternalException(ex);
		}
	}

	/**
	 * @return 
	 *   Copy of this URI without the query string (everything to the right of and including the first question mark).
	 */
	public Uri withoutQuery() {
		int position = uri.indexOf('?');
		return position < 0 ? this : new Uri(uri.substring(0, position));
	}
	
	/**
	 * @return 
	 *   Copy of this URI without the trailing forward slash or backslash, if it exists
	 */
	public Uri withoutTrailingSlash(){
		// Only one trailing character is removed, so "a//" becomes "a/". Unlike withoutQuery, a
		// new object is always returned.
		if(uri.endsWith("/") || uri.endsWith("\\"))
			return new Uri(uri.substring(0, uri.length() - 1));
		else
			return new Uri(uri);
	}
	
	/**
	 * @return A new {@code Uri} object that is the concatenation of this one's string
	 *   value and appendPart.
	 * @param appendPart Part to append.
	 * @throws NullPointerException If appendPart is {@code null}.
	 */
	public Uri append(String appendPart) {
		if (appendPart == null) {
			throw new NullPointerException("null appendPart");
		}
		return new Uri(new StringBuilder(uri).append(appendPart).toString());
	}
	
	/**
	 * Gets the parameters stored in the URI in a map
	 * 
	 * @return	The query parameters
	 */
	public Map<String,String> getQueryParameters() throws ProductDefinitionException{
		try{
			HashMap<String,String> map = new HashMap<String,String>();
			
			URI uri = new URI(this.uri);
			String query = uri.getRawQuery();
			if(query != null){
				// StringTokenizer skips empty tokens, so "a=1&&b=2" yields only a and b.
				StringTokenizer st = new StringTokenizer(query, "&");
				while(st.hasMoreTokens()){
					String token = st.nextToken();
					String[] components = token.split("=");
					String key = URLDecoder.decode(components[0], "UTF-8");
					// A token with no '=' maps its key to "". Because keys go into a HashMap, a
					// repeated key keeps its last value.
					String value = components.length > 1 ? URLDecoder.decode(components[1], "UTF-8") : "";
					
					map.put(key, value);
				}
			}
			
			return map;
		}
		catch(URISyntaxException ex){
			throw new ProductDefinitionInternalException(ex);
		}
		catch(UnsupportedEncodingException ex){
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new ProductDefinitionInternalException(ex);
		}
	}
	
	/**
	 * Returns a Uri object that has the provided absoluteUri as the prefix of this Uri string (meaning, this Uri string relative to the provided absolute Uri).
	 * If the Uri object of this Uri string does not have the provided absoluteUri as a prefix, then null is returned.
	 * 
	 * @param absoluteUri Absolute Uri to relativize this Uri to.
	 * @return Uri created from the prefix, or {@code null} if absoluteUri is not the left prefix of this uri string.
	 */
	public Uri relativeTo(Uri absoluteUri) {
		return (this.uri.startsWith(absoluteUri.uri)) ? 
				new Uri(this.uri.substring(absoluteUri.uri.length())) : null;
	}
	
	/**
	 * 
	 * @return	String that appears after the last slash in the URI once the fragment has been removed,
	 * 			or the whole URI without the fragment if there is no slash
	 * @throws ProductDefinitionException 
	 */
	public String getResourceName() throws ProductDefinitionException {
		final String str = withoutFragment().asUriString();
		
		int slash = str.lastIndexOf('/');
		if (slash < 0) {
			return str;
		}
		return str.substring(slash + 1);
	}
	
	/**
	 * Renames URI, if it begins with a key in renameMap, to the corresponding value in the map.
	 * 
	 * @param renameMap
	 *   Renaming map source URI to destination URI
	 * @return
	 *   New URI; will be same string as original URL unless original URL began with one of the keys in
	 *   renameMap.
	 */
	public Uri rename(Map<Uri, Uri> renameMap) {
		for(Map.Entry<Uri, Uri> entry : renameMap.entrySet()) {
			final String prefix = entry.getKey().asUriString();
			if (uri.startsWith(prefix)) {
				final String replacement = entry.getValue().asUriString();
				return new Uri(new StringBuilder(replacement).append(uri.substring(prefix.length())).toString());
			}
		}
		return this;
	}

	public boolean isEmpty(){
		return uri.trim().isEmpty();
	}
	
	@Override
	public boolean equals(Object otherObject){
		if (otherObject instanceof Uri) {
			// Comparison is exact and case-sensitive, with no URI normalization.
			return uri.equals(((Uri)otherObject).uri);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}
	
	@Override
	public String toString(){
		return uri;
	}

	/**
	 * Converts a collection of URI objects to a list of strings
	 * 
	 * @param uris
	 *   Collection of URIs to convert
	 * @return
	 *   List of strings for the provided URIs, in the same order as the collection
	 */
	public static List<String> getUriStringList(Collection<Uri> uris) {
		List<String> uriStrings = new ArrayList<String>();
		for (Uri uri : uris) {
			uriStrings.add(uri.asUriString());
		}
		return uriStrings;
	}

	/**
	 * Converts a collection of URI objects to a set of strings
	 * 
	 * @param uris
	 *   Collection of URIs to convert
	 * @return
	 *   Set of strings for the provided URIs
	 */
	public static Set<String> getUriStringSet(Collection<Uri> uris) {
		// Duplicate strings collapse into one element.
		return new HashSet<String>(getUriStringList(uris));
	}

	/**
	 * Converts a collection of strings to a list of URI objects
	 * 
	 * @param uriStrings
	 *   Collection of strings to convert
	 * @return
	 *   List of URIs for the provided strings, in the same order as the collection
	 */
	public static List<Uri> getUriList(Collection<String> uriStrings) {
		List<Uri> uris = new ArrayList<Uri>();
		for (String uriString : uriStrings) {
			uris.add(new Uri(uriString));
		}
		return uris;
	}

	/**
	 * Converts a collection of strings to a set of URI objects
	 * 
	 * @param uriStrings
	 *   Collection of strings to convert
	 * @return
	 *   Set of URIs for the provided strings
	 */
	public static Set<Uri> getUriSet(Collection<String> uriStrings) {
		return new HashSet<Uri>(getUriList(uriStrings));
	}

	/**
	 * Splits list of URIs (provided as a collection) into a list of lists.  Specifically, splits the collection into
	 * lists that each hold at most maximumNumberPerList URIs.
	 * 
	 * @param uris
	 *   Set of Uris to split
	 * @param maximumNumberPerList
	 *   Maximum size of a list of Uris
	 * @return The set of Uris split into a list of lists
	 * @throws IllegalArgumentException
	 *   If maximumNumberPerList is less than or equal to zero
	 */
	public static List<List<Uri>> splitCollection(Collection<Uri> uris, int maximumNumberPerList) {
		if(maximumNumberPerList <= 0)
			throw new IllegalArgumentException("maximumNumberPerList cannot be less than or equal to zero");
		
	    List<List<Uri>> listOfLists = new ArrayList<List<Uri>>();

	    List<Uri> currentList = new ArrayList<Uri>();
	    // The first list is added before the loop, so empty input returns one empty list, never an
	    // empty outer list.
	    listOfLists.add(currentList);

	    for(Uri uri : uris){
	    	// For example, five URIs with a maximum of 2 give [[a,b],[c,d],[e]], in the
	    	// collection's iteration order.
	    	if(currentList.size() >= maximumNumberPerList){
	    		currentList = new ArrayList<Uri>();
	    		listOfLists.add(currentList);
	    	}
	    	
	    	currentList.add(uri);
	    }

	    return listOfLists;
	}

}
