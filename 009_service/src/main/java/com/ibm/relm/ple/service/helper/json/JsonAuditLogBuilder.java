/*
 * Builds a JSON array of audit groups by acting as an AuditVisitor: each visit appends one change
 * object, tagged with a type string, to the changes array of the current group. A group carries an
 * HTML link to the user and a millisecond timestamp. Consecutive entries by the same user less
 * than a minute apart share one group. Modification entries expand into one change per visible
 * added, changed or removed property and per added or removed artifact link. Visit all entries
 * first, then call getJsonEntries, which closes the open group and returns the groups in reverse
 * visit order.
 */
package com.ibm.relm.ple.service.helper.json;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.helper.DeferredBranchNames;
import com.ibm.relm.ple.service.helper.LinkRewriter;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.AuditEntryChildAdded;
import com.ibm.relm.productdefapi.AuditEntryChildRemoved;
import com.ibm.relm.productdefapi.AuditEntryItemVersionCheckIn;
import com.ibm.relm.productdefapi.AuditEntryItemVersionCreation;
import com.ibm.relm.productdefapi.AuditEntryItemVersionModification;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.UserResource;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;

public class JsonAuditLogBuilder implements AuditVisitor {

	private static final String LINK_URL = "linkUrl";
	private static final String CHANGES = "changes";
	private static final String WHEN = "when";
	private static final String WHO = "who";
	private static final String REMOVED_ARTIFACT = "removedArtifact";
	private static final String PROPERTY_URI = "propertyUri";
	private static final String LINK_NAME = "linkName";
	private static final String TYPE_CREATED = "created";
	private static final String TYPE_SNAPSHOT = "snapshot";
	private static final String TYPE_ADDED_CHILD = "addedChild";
	private static final String BRANCH_NAME = "branchName";
	private static final String TYPE_REMOVED_CHILD = "removedChild";
	private static final String TYPE_REMOVED_PROPERTY = "removedProperty";
	private static final String TYPE_CHANGED_PROPERTY = "changedProperty";
	private static final String TYPE_ADDED_PROPERTY = "addedProperty";
	private static final String TYPE_ADDED_ARTIFACT = "addedArtifact";
	private static final String IS_CREATED_AUTOMATICALLY = "isCreatedAutomatically";
	private static final String IS_IMPORTED = "isImported";
	private static final String IS_DOORS_BASELINE = "isDoorsBaseline";
	private static final String CHILD_NAME = "childName";
	private static final String NEW_VALUE = "newValue";
	private static final String OLD_VALUE = "oldValue";
	private static final String IS_XML_VALUE = "isXmlValue";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String TYPE = "type";
	/**
	 * Closed groups in the order they were finished; getJsonEntries reverses a copy, never this
	 * array.
	 */
	private final JSONArray jsonEntryStack = new JSONArray();
	private final ResourceCache usernameCache;
	/**
	 * The entry visited just before the current one; grouping compares against it, not against the
	 * group's first entry.
	 */
	private AuditEntry lastAuditEntry;
	private final DeferredBranchNames deferredBranchNames;
	/**
	 * The open group that new changes go into; null before the first visit and again after
	 * getJsonEntries.
	 */
	private JSONObject currentJsonAuditEntry;
	private final LinkRewriter linkRewriter;
	private final ProductDefinitionApi pdApi;
	private final ItemVersionResource itemVersion;
	
	/**
	 * formatUserLink fills this with the user URI as href and the name as link text, both
	 * HTML-escaped first.
	 */
	private static final String USER_LINK = "<a href=\"%s\" class=\"jazz-ui-ResourceLink ple-ProductAudit-who\" target=\"_blank\">%s</a>";;
	
	public JsonAuditLogBuilder(ItemVersionResource itemVersion, ResourceCache usernameCache, LinkRewriter linkRewriter, ProductDefinitionApi productDefApi) {
		this.pdApi = productDefApi;
		this.usernameCache = usernameCache;
		this.linkRewriter = linkRewriter;
		this.deferredBranchNames = new DeferredBranchNames(productDefApi);
		this.itemVersion = itemVersion;
	}

	
	private static String formatUserLink(Uri user, String username) {
		return String.format(USER_LINK, StringEscapeUtils.escapeHtml4(user.asUriString()), StringEscapeUtils.escapeHtml4(username));
	}
	

	/**
	 * Lets other code set the branchName key on a group object.
	 */
	public static void addBranchName(JSONObject auditEntry, String branchName) {
		auditEntry.put(BRANCH_NAME, branchName);
	}

	
	/**
	 * Extracts out the last URI component.
	 */	
	public static String lastUriComponent(Uri uri) {
		return lastUriComponent( uri.asUriString());
	}
	
	
	/**
	 * Returns the text after the final '/' of the URI path, so "/a/b/c" gives "c". The whole input
	 * comes back when parsing fails, when the URI has no path or the path has no slash, or when
	 * the path ends in a slash, as "/a/b/" does.
	 */
	public static String lastUriComponent(String uri) {
		try {
			String path = new URI(uri).getPath();
			if (path == null) {
				return uri;
			}
			int i = path.lastIndexOf('/');
			if (i == -1 || i >= path.length() - 1) {
				return uri;
			}
			return path.substring(i+1);
		} catch(Exception e) {
			return uri;
		}
	}

	
	/**
	 * Falls back to the last URI component when the cache has no user resource or reading its name
	 * throws.
	 */
	private String prettyUsername(Uri user) {
		UserResource userModel = usernameCache.getUserResource(user);
		if( userModel == null ) {
		    return JsonAuditLogBuilder.lastUriComponent( user );		    
		}
		try {
		    return userModel.getUserName();
		} catch (ProductDefinitionException e) {
            return JsonAuditLogBuilder.lastUriComponent( user );
        }
	}

	/**
	 * This figures out when to make a new AuditEntry so that the same
	 * user/timestamp can be reused.
	 */
	private JSONObject getCurrentJsonEntry(AuditEntry entry) {
	    // The finally block records every entry as lastAuditEntry, including one that opened a new
	    // group, so the next call compares against it.
	    try {
	        if (currentJsonAuditEntry == null) {
	            currentJsonAuditEntry = new JSONObject();
	        } else if (lastAuditEntry != null) {
	            Uri lastUser = lastAuditEntry.getUser();
	            Date lastDate = lastAuditEntry.getDate();
	            // Because each entry is compared with the previous one, entries at 0, 50 and 100
	            // seconds by one user land in one group even though the first and last are 100
	            // seconds apart. The group keeps the user link and time of its first entry.
	            if (entry.getUser().equals(lastUser) && datesWithin(1, TimeUnit.MINUTES, entry.getDate(), lastDate)) {
	                // This pretty much lumps all audit entries by this user
	                // for one minute together.
	                return currentJsonAuditEntry;
	            } else {
	                // A different user, or a gap of a minute or more, pushes the open group onto
	                // the stack before a new one starts.
	                jsonEntryStack.add(currentJsonAuditEntry);
	                currentJsonAuditEntry = new JSONObject();
	            }
	        }
	        // A new group starts with an empty changes array, which newChangeForCurrentEntry
	        // appends to.
	        currentJsonAuditEntry.put(CHANGES, new JSONArray());
	        Uri user = entry.getUser();
	        String username = prettyUsername(user);
	        currentJsonAuditEntry.put(WHO, formatUserLink(user, username));
	        currentJsonAuditEntry.put(WHEN, entry.getDate().getTime());
	        return currentJsonAuditEntry;
	    } finally {
	        this.lastAuditEntry = entry;
	    }
	}

	
	/**
	 * The bound is strict: a difference of exactly 60000 ms against one minute returns false. The
	 * absolute value makes the order of the two dates irrelevant.
	 */
	private static boolean datesWithin(long timeRange, TimeUnit unit, Date aDate, Date anotherDate) {
	    long diff = Math.abs( aDate.getTime() - anotherDate.getTime() );  
	    if(diff < unit.toMillis(timeRange)) { 
	        return true; 
	    } else { 
	        return false;                
	    }  
	}
	

	/**
	 * Every visit method goes through here, so each call may close the previous group as a side
	 * effect before appending its change.
	 */
	private JSONObject newChangeForCurrentEntry(AuditEntry entry, String entryType) {
		JSONObject current = getCurrentJsonEntry(entry);
		JSONArray changes = (JSONArray) current.get(CHANGES);
		JSONObject change = new JSONObject();
		change.put(TYPE, entryType);
		changes.add(change);
		return change;
	}

	
	/**
	 * This flushes the open group, so a later visit starts a fresh group even for the same user
	 * within the minute. Reversal happens on a copy, leaving jsonEntryStack in visit order.
	 * deferredBranchNames.addDeferredBranchNames runs after the copy is built.
	 */
	public JSONArray getJsonEntries() {
		if (this.currentJsonAuditEntry != null) {
			this.jsonEntryStack.add(currentJsonAuditEntry);
			this.currentJsonAuditEntry = null;
		}
		JSONArray newestFirst = new JSONArray(jsonEntryStack.size());
		newestFirst.addAll(jsonEntryStack);
		Collections.reverse(newestFirst);
		this.deferredBranchNames.addDeferredBranchNames();

		return newestFirst;
	}


	@Override
	public void visitItemVersionCreation(AuditEntryItemVersionCreation entry) {
		JSONObject json = newChangeForCurrentEntry(entry, TYPE_CREATED);
		// The change's who holds the plain name, while the group's who holds the HTML link.
		json.put(WHO, prettyUsername(entry.getUser()));
		json.put(IS_CREATED_AUTOMATICALLY, entry.isCreatedAutomatically());
		json.put(IS_IMPORTED, isImported());
	}

	/**
	 * A failure reading the flag is printed and reported as not imported.
	 */
	private boolean isImported() {
        try {
            return this.itemVersion.isImported();
        } catch (ProductDefinitionException e) {
            e.printStackTrace();
            return false;
        }
	}

	
	@Override
	public void visitItemVersionModification(AuditEntryItemVersionModification entry) {
		// Added, changed and removed properties are handled in that order. An exception stops the
		// remaining steps, but changes already appended stay in the output, and the exception is
		// logged rather than thrown.
		try {
            handleAddedTriples(entry);
            handleChangedTriples(entry);
            handleRemovedTriples(entry);
		} catch (ProductDefinitionException exception) {
		    exception.log();
		}
	}	


	private String getPropertyNameForPredicate(final Uri predicate) throws ProductDefinitionException {
		// Each visible property costs one lookup through the shared HTTP client.
		return pdApi.getPropertyNameForPredicate(RELMConfig.sharedHttpClient(), predicate);
	}


	private void handleRemovedTriples(AuditEntryItemVersionModification entry)
			throws ProductDefinitionException {
		for (Map.Entry<Uri, ?> removedPropertyEntry : entry.getRemovedProperties().entrySet()) {
			Uri propertyPredicate = removedPropertyEntry.getKey();
			// Hidden predicates produce no change object, so a modification touching only these
			// predicates leaves the grouping state untouched.
			if (HIDDEN_PREDICATES.contains(propertyPredicate)) {
				continue;
			}
			JSONObject json = newChangeForCurrentEntry(entry, TYPE_REMOVED_PROPERTY);
			json.put(PROPERTY_URI, propertyPredicate.asUriString());
			putPropertyNameAndValue(json, propertyPredicate, OLD_VALUE, removedPropertyEntry.getValue());
		}

		// Removed links are handled like added ones: the title falls back to a line-breakable form
		// of the artifact URI when the link has none.
		for (ArtifactLink removedLink : entry.getRemovedArtifactLinks()) {
			final JSONObject json = newChangeForCurrentEntry(entry, REMOVED_ARTIFACT);
			String title = removedLink.getTitleString();
			if( title == null ) {
			    title = splitUri( removedLink.getArtifactUri().asUriString());
			}
			json.put(LINK_NAME, title);
			if( removedLink.isDoorsBaseline() ) {
			    json.put(IS_DOORS_BASELINE, true);
			    // Links flagged isDoorsBaseline point at their private baseline URI; other links
			    // have their artifact URI passed through linkRewriter.
			    json.put(LINK_URL, removedLink.getPrivateBaseline().asUriString() );
			} else {
	            json.put(LINK_URL, linkRewriter.rewrite( removedLink.getArtifactUri().asUriString()));
			}
		}
	}
		
	
	/**
	 * XML literals are stored unescaped and flagged true; any other value is stored via toString
	 * and flagged false, so the client knows how to render it.
	 */
	private static void putEscapedPropertyValue(JSONObject json, String key, Object value) {
		if (value instanceof XmlLiteral) {
			json.put(key, ((XmlLiteral) value).getUnescapedString());
			json.put(IS_XML_VALUE, true);
		} else {
			json.put(key, value.toString());
			json.put(IS_XML_VALUE, false);
		}
	}

	
	/**
	 * For "a/b.c" the result is "a/", a zero-width space, "b.", another zero-width space, then
	 * "c".
	 */
	private static String splitUri(String uri) {
        // \u200b is a 'zero width space' char which tells the browser where it
	    // may wrap the line.
	    return uri.replaceAll("(/|\\.)", "$1\u200b" );
	}

	
	/**
	 * All three property handlers skip predicates listed here; artifact links are not filtered by
	 * this set.
	 */
	private static final Set<Qname> HIDDEN_PREDICATES = New.hashSet( 
			PlePredictates.CONDITION_VARIABLES_PREDICATE,
			PlePredictates.DEPRECATED_RESERVED_FOR_RTC,
			PlePredictates.RTC_TITLE_PREDICATE,
			PlePredictates.RTC_STREAM_PREDICATE,
			PlePredictates.RTC_BASELINE_PREDICATE,
			PlePredictates.RTC_BASELINE_CREATION_TIME,
			PlePredictates.RTC_BASELINE_NAME,
			PlePredictates.RTC_COMPONENT_PREDICATE,
			PlePredictates.RTC_SERVER,
			PlePredictates.ORIGINAL_RTC_STREAM,
			PlePredictates.ORIGINAL_RTC_STREAM_NAME,
			PlePredictates.CONDITION_PREDICATE,
			PlePredictates.LAST_RTC_BASELINES_JSON
	);
	
	
	private void putPropertyNameAndValue(JSONObject json, Uri name, String valueKey, Object value) throws ProductDefinitionException {
        json.put(PROPERTY_NAME, getPropertyNameForPredicate( name ));
        putEscapedPropertyValue(json, valueKey, value);
	}
	

	private void handleChangedTriples(AuditEntryItemVersionModification entry)
			throws ProductDefinitionException {
		for (Map.Entry<Uri, ?> changedPropertyEntry : entry.getChangedProperties().entrySet()) {
			Uri propertyPredicate = changedPropertyEntry.getKey();
			if (HIDDEN_PREDICATES.contains(propertyPredicate)) {
				continue;
			}
			JSONObject json = newChangeForCurrentEntry(entry, TYPE_CHANGED_PROPERTY);
			json.put(PROPERTY_URI, propertyPredicate.asUriString());
			
			// Only the new value is recorded for a changed property; the change object has no old
			// value.
			putPropertyNameAndValue(json, propertyPredicate, NEW_VALUE, changedPropertyEntry.getValue());
		}
	}

	
	private void handleAddedTriples(AuditEntryItemVersionModification entry)
			throws ProductDefinitionException {
		for (Map.Entry<Uri, ?> changedPropertyEntry : entry.getAddedProperties().entrySet()) {
			Uri propertyPredicate = changedPropertyEntry.getKey();
			if (HIDDEN_PREDICATES.contains(propertyPredicate)) {
				continue;
			}
			JSONObject json = newChangeForCurrentEntry(entry, TYPE_ADDED_PROPERTY);
			json.put(PROPERTY_URI, propertyPredicate.asUriString());
			putPropertyNameAndValue(json, propertyPredicate, NEW_VALUE, changedPropertyEntry.getValue());
		}

		for (ArtifactLink addedLink : entry.getAddedArtifactLinks()) {
			final JSONObject json = newChangeForCurrentEntry(entry, TYPE_ADDED_ARTIFACT);
            String title = addedLink.getTitleString();
            if( title == null ) {
                title = splitUri( addedLink.getArtifactUri().asUriString());
            }
            json.put(LINK_NAME, title);
            // Same branching as for removed links: a baseline link gets the flag and its private
            // baseline URI, and any other link gets the rewritten artifact URI.
            if( addedLink.isDoorsBaseline() ) {
                json.put(IS_DOORS_BASELINE, true);
                json.put(LINK_URL, addedLink.getPrivateBaseline().asUriString() );
            } else {
                json.put(LINK_URL, linkRewriter.rewrite( addedLink.getArtifactUri().asUriString()));
            }
		}
	}
	

	@Override
	public void visitItemVersionCheckIn(AuditEntryItemVersionCheckIn auditEntry) {
		// A check-in becomes a snapshot change that carries the plain user name.
		JSONObject json = newChangeForCurrentEntry(auditEntry, TYPE_SNAPSHOT);
		json.put(WHO, prettyUsername(auditEntry.getUser()));
	}


	@Override
	public void visitChildAdded(AuditEntryChildAdded auditEntry) {
		JSONObject json = newChangeForCurrentEntry(auditEntry, TYPE_ADDED_CHILD);
		ResourceSummary childSummary = auditEntry.getConceptSummary();
		// When the entry has no concept summary the change is still added, only without childName.
		if( childSummary != null ) {
			json.put(CHILD_NAME, childSummary.getTitle());
		}
	}


	@Override
	public void visitChildRemoved(AuditEntryChildRemoved auditEntry) {
		JSONObject json = newChangeForCurrentEntry(auditEntry, TYPE_REMOVED_CHILD);
		ResourceSummary summary = auditEntry.getConceptSummary();
		if( summary != null ) {
			json.put(CHILD_NAME, summary.getTitle());
		}
	}

	
}
