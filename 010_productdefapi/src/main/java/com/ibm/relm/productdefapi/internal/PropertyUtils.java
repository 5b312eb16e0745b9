package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.BreakIterator;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.PropertyPredicate;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.LocaleContext;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods related to getting and setting properties such as the
 * Component, Goal, etc. properties of ItemVersion objects.
 */
final class PropertyUtils {

    /**
     * Creates standalone utilities whose property service lives under the given
     * root URL.
     */
    PropertyUtils(Uri rootUrl)
    {
        this.standalone = true;
        // The literal "property" must equal PROPERTY_SERVICE_NAME, or predicates built here fail
        // LOCAL_PROPERTY_PATTERN and isLocal. For example, root <root> gives "<root>/property/".
        this.propertyServiceUrl = new StringBuilder().append(rootUrl).append("/").append("property").append("/").toString(); //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-2$
    }

    /**
     *
     * @param standalone whether running outside the server, in which case SPARQL
     *        lookups are skipped.
     */
    public PropertyUtils(boolean standalone)
    {
        this.standalone = standalone;
        // String.valueOf turns a null root URL into the text "null" rather than throwing.
        String rootUrl = (standalone) ? "https://localhost:9443/relm" : ProductDefinitionUtils.getProductDefinitionServiceRootUrl(); //$NON-NLS-1$
        this.propertyServiceUrl = new StringBuilder(String.valueOf(rootUrl)).append("/").append(PropertyUtils.PROPERTY_SERVICE_NAME).append("/").toString(); //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-2$
    }

    /**
     * The Goal, Organization, or any other property which is set or checked is
     * expressed as a predicate.
     *
     * @param nameOrUriOrQname
     *        The permissible values are: <li>Property namespace prefix + : +
     *        property name where the namespace prefix is configured in the
     *        property namespaces</li> <li>Plain property name</li> <li>Fully
     *        qualified property URI</li>
     *
     * @throws IllegalArgumentException the argument is not a name, URI, or
     *         QName, its namespace prefix is unknown, or no property name can be
     *         found for it.
     */
    PropertyPredicate getPropertyPredicate(String nameOrUriOrQname) throws IllegalArgumentException, ProductDefinitionException
    {
        Uri propertyUri = null;
        String rdfPropertyName = null;
        // Any colon sends the text down the URI or QName path, so a plain name containing ':'
        // cannot be given here.
        if (nameOrUriOrQname.contains(":")) //$NON-NLS-1$
        {
            // The URI test must come first. "ex:goal" parses with scheme "ex" but has no
            // authority, so isUri rejects it and it is handled as a QName.
            if (PropertyUtils.isUri(nameOrUriOrQname))
            {
                propertyUri = new Uri(nameOrUriOrQname);
                // nameOrUriOrQname is the URI so compute the property name...
                rdfPropertyName = getPropertyNameFromPredicate(propertyUri);
                // Only the URI branch rejects an empty name.
                if (rdfPropertyName.isEmpty())
                {
                    throw new IllegalArgumentException("Cannot get property name from \"" + nameOrUriOrQname + "\"");
                }
            }
            else
            {
                String[] nameComponents = nameOrUriOrQname.split(":"); //$NON-NLS-1$
                // "a:b:c" has three parts and is rejected.
                if (nameComponents.length != 2)
                {
                    throw new IllegalArgumentException("\"" + nameOrUriOrQname + "\" is not a name, URI, or QName");
                }

                String qnamePrefix = nameComponents[0];
                Map<String,String> propertyPrefixNamespaceUris = ProductDefinitionProperties.getPropertyNamespacesMap();
                if (!propertyPrefixNamespaceUris.containsKey(qnamePrefix))
                {
                    throw new IllegalArgumentException("Namespace " + qnamePrefix + " is unknown");
                }
                String namespaceUri = propertyPrefixNamespaceUris.get(qnamePrefix);
                // The namespace URI is concatenated directly, so it must end with its own
                // separator. Prefix "ex" mapped to "<ns>/" turns "ex:goal" into "<ns>/goal".
                propertyUri = new Uri(namespaceUri + nameComponents[1]);

                // nameOrUriOrQname is the QName so get the property name
                // associated with the URI...
                rdfPropertyName = getPropertyNameFromPredicate(propertyUri);
            }
        }
        else
        {
            rdfPropertyName = nameOrUriOrQname;
            propertyUri = getPredicateForLocalPropertyName(rdfPropertyName);
        }
        return new PropertyPredicate(propertyUri, rdfPropertyName);
    }

    /**
     * Tells whether a string is a URI.
     *
     * @param candidateUri
     *        text which may or may not be a URI.
     *
     * @return whether the argument {@link String} is a URI.
     */
    private static boolean isUri(String candidateUri)
    {
        URI uri;
        try
        {
            uri = new URI(candidateUri);
        }
        catch (URISyntaxException e)
        {
            return false;
        }
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();

        if ((scheme == null) || (authority == null) || (path == null))
        {
            return false;
        }

        return true;
    }

    /**
     * Tells whether an in-memory property predicate has a local URL.
     *
     * @param predicate A RDF predicate
     *
     * @return whether it is a local predicate; a true query result means the URL
     *         uses the same service that RELM uses for managing properties
     */
    boolean isLocal(final Uri predicate)
    {
        if (predicate.asUriString().startsWith(this.propertyServiceUrl) && isAutoGeneratedPredicate(predicate))
        {
            return true;
        }
        return false;
    }

    /**
     * Tells whether an in-memory property predicate URL has the form of an
     * autogenerated property URL, on any host.
     *
     * @param predicate
     *        A RDF predicate
     *
     * @return whether the predicate ends with the property service path and an
     *         encoded property name.
     */
    static boolean isAutoGeneratedPredicate(final Uri predicate)
    {
        final String predicateUriText = predicate.asUriString();
        // matches() tests the whole string. ".../property/_Goal_" matches; ".../property/Goal" and
        // ".../property/__" do not.
        final Matcher matcher = PropertyUtils.LOCAL_PROPERTY_PATTERN.matcher(predicateUriText);
        if (matcher.matches())
        {
            return true;
        }
        return false;
    }

    /**
     * Rewrites an autogenerated predicate of another property service to the
     * local property service; any other predicate is returned unchanged.
     */
    Uri convertNonLocalAutoGeneratedToLocal(final Uri predicate) throws ProductDefinitionException
    {
        if (isAutoGeneratedPredicate(predicate) && ! isLocal(predicate))
        {
            final String propertyName = getPropertyNameFromPredicate(predicate);
            return getPredicateForLocalPropertyName(propertyName);
        }
        else
        {
            return predicate;
        }
    }

    /**
     * Gets the name of a property predicate for displaying to the user. The name
     * will be something appropriate for concatenating to the text "The property "
     * or "There is no property ".
     *
     * @param predicate
     *        An RDF predicate which might name a property.
     *
     * @return the property name or a title-case name if the property cannot be
     *         found
     */
    String getPropertyNameFromPredicate(final Uri predicate) throws ProductDefinitionException
    {
        final String predicateUriText = predicate.asUriString();
        final Matcher matcher = PropertyUtils.LOCAL_PROPERTY_PATTERN.matcher(predicateUriText);
        if (matcher.matches())
        {
            final String encodedPropertyName = matcher.group(1);
            // the name is URL-encoded in the predicate...
            try
            {
                // URLEncoder writes a space as '+', so decoding "My+Goal" gives "My Goal".
                return URLDecoder.decode(encodedPropertyName, "UTF-8"); //$NON-NLS-1$
            }
            catch (final UnsupportedEncodingException cannotHappen)
            {
                // Every Java platform supports UTF-8, so this branch is not reached in practice.
                return encodedPropertyName;
            }
        }
        else
        {
            // In standalone mode no SPARQL query runs, so a name comes only from the fragment or
            // the resource name.
            if (!this.standalone)
            {
                final Map<String, Object> bindingValues = new HashMap<String, Object>();

                // Only the resource is bound to a value. The other entries stay query variables.
                // Comment and description are bound but never read below.
                bindingValues.put(RESOURCE_VARIABLE, predicate);
                bindingValues.put(LABEL_VARIABLE, new SparqlVariable(LABEL_VARIABLE));
                bindingValues.put(TITLE_VARIABLE, new SparqlVariable(TITLE_VARIABLE));
                bindingValues.put(COMMENT_VARIABLE, new SparqlVariable(COMMENT_VARIABLE));
                bindingValues.put(DESCRIPTION_VARIABLE, new SparqlVariable(DESCRIPTION_VARIABLE));

                // Just get any label or title...
                final ResultSet select = ProductDefinitionUtils.getLqeServices().executeSparqlSelectQuery(SparqlQuery.LABEL_AND_COMMENT_FOR_RESOURCE, bindingValues);
                // The first solution with a literal label or title wins; solutions with neither
                // are skipped.
                while (select.hasNext())
                {
                    final QuerySolution querySolution = select.next();

                    // Prefer label but use title if no label...
                    String labelOrComment = getLiteralString(querySolution, LABEL_VARIABLE);
                    if (labelOrComment == null)
                    {
                        labelOrComment = getLiteralString(querySolution, TITLE_VARIABLE);
                    }

                    if (labelOrComment != null)
                    {
                        return labelOrComment;
                    }
                }
            }
            // Fallback: the fragment when there is one, else the resource name, with the first
            // letter title-cased. "...#goal" gives "Goal".
            final String propertyFragment = predicate.getFragment();
            if (propertyFragment != null)
            {
                return getTitleCase(propertyFragment);
            }
            else
            {
                return getTitleCase(predicate.getResourceName());
            }
        }
    }

    /**
     * This makes a reasonable guess at a property name to title case.
     *
     * @param string
     *        text to convert
     *
     * @return text which has first letter in upper case and all other letters
     *         unchanged
     */
    private static String getTitleCase(final String string)
    {
    	// Returning early keeps substring(0, 1) from failing on an empty string.
    	if (string.isEmpty())
    	{
    		return string;
    	}

        final Locale currentLocale = LocaleContext.getFromThreadLocal();
        // Only the first character is title-cased, in the thread's locale. The rest is appended
        // unchanged, so "goalName" gives "GoalName".
        String titleCase = UCharacter.toTitleCase(currentLocale, string.substring(0, 1), BreakIterator.getCharacterInstance(currentLocale));
        if (string.length() > 1)
        {
        	titleCase += string.substring(1);
        }
        return titleCase;
    }


    /**
     * Forms a URL for a property predicate with a client given name. This can be install in the predicate field of a RDF triple.
     *
     * @param localPropertyName
     *        the property name, which is URL-encoded into the predicate
     *
     * @return a predicate under the local property service which identifies the
     *         property
     */
    Uri getPredicateForLocalPropertyName(String localPropertyName) throws ProductDefinitionException
    {
        try
        {
            // The underscores frame the encoded name the way LOCAL_PROPERTY_PATTERN expects.
            // URLEncoder turns '/' into %2F, so the name can never break the [^/]+ group. An empty
            // name gives "..._" + "_", which the pattern does not accept.
            return new Uri(new StringBuilder(propertyServiceUrl).append('_').append(URLEncoder.encode(localPropertyName, "UTF-8")).append('_').toString()); //$NON-NLS-1$
        }
        catch (final UnsupportedEncodingException shouldNotHappen)
        {
            throw new ProductDefinitionInternalException(shouldNotHappen);
        }
    }

    private static String getLiteralString(QuerySolution querySolution, String key)
    {
        // Null when the variable is unbound or bound to a non-literal node.
        final RDFNode labelNode = querySolution.get(key);
        if (labelNode != null)
        {
            if (labelNode.isLiteral())
            {
                return labelNode.asLiteral().getString();
            }
        }
        return null;
    }

    /**
     * @param byPredicate
     *        a Map of values keyed by explicit property predicates.
     *
     * @return a Map of the same values keyed by property predicates together
     *         with their property names.
     */
    Map<PropertyPredicate, ?> getPropertiesForPredicates(Map<Uri,?> byPredicate) throws ProductDefinitionException
    {
        Map<PropertyPredicate, Object> byPrefixedName = new HashMap<PropertyPredicate, Object>();
        for (Map.Entry<Uri,?> entry : byPredicate.entrySet())
        {
            final Uri predicate = entry.getKey();
            PropertyPredicate propertyPredicate = new PropertyPredicate(predicate, getPropertyNameFromPredicate(predicate));

            byPrefixedName.put(propertyPredicate, entry.getValue());
        }
        return byPrefixedName;
    }

    /**
     * Queries mapping of predicate URIs to labels for the ontology which is shared
     * by this RELM application.
     *
     * @return all ontology predicates which have a label, keyed by predicate.
     */
    static Map<Uri, OntologyProperty> queryOntologyProperties() throws ProductDefinitionException
    {
        final Map<Uri,OntologyProperty> propertiesForOntologyProperties = new HashMap<Uri,OntologyProperty>();

        final Map<String, Object> bindingValues = new HashMap<String, Object>();

        bindingValues.put(ONTOLOGY_VARIABLE, new SparqlVariable(ONTOLOGY_VARIABLE));
        bindingValues.put(PREDICATE_VARIABLE, new SparqlVariable(PREDICATE_VARIABLE));
        bindingValues.put(LABEL_VARIABLE, new SparqlVariable(LABEL_VARIABLE));

        final ResultSet select = ProductDefinitionUtils.getLqeServices().executeSparqlSelectQuery(SparqlQuery.ONTOLOGY_PROPERTIES, bindingValues);
        while (select.hasNext())
        {
            final QuerySolution querySolution = select.next();

            final RDFNode predicateNode = querySolution.get(PREDICATE_VARIABLE);
            final RDFNode propertyNode = querySolution.get(LABEL_VARIABLE);
            final RDFNode ontologyNode = querySolution.get(ONTOLOGY_VARIABLE);

            // Skip solutions whose nodes are not of the expected kinds...
            if (predicateNode.isResource() && propertyNode.isLiteral() && ontologyNode.isResource())
            {
                final Uri predicate = new Uri(predicateNode.asResource().getURI());

                final String propertyName = propertyNode.asLiteral().getString();

                Uri ontologyResource = new Uri(ontologyNode.asResource().getURI());

                // A predicate labelled in several solutions keeps only the last one seen.
                propertiesForOntologyProperties.put(predicate, new OntologyProperty(predicate, propertyName, ontologyResource));
            }
        }
        return propertiesForOntologyProperties;
    }

    /**
     * Ontology properties from the last query, also stored in an
     * OntologyResource.
     */
    private static Map<Uri, OntologyProperty> cachedOntologyProperties = null;

    /**
     * The last time that the ontology properties were cache in
     * {@link #cachedOntologyProperties}.
     */
    private static long cachedOntologyPropertiesFetchTime = 0;

    /**
     * Resource name of the stored cached ontology.
     */
    private static final String CACHED_ONTOLOGY_RESOURCE_NAME = "CachedOntology";

    /**
     * Gets the ontology properties, querying them again when the cache is empty
     * or expired and storing the result in the cached OntologyResource. When the
     * LQE user is not authorized, falls back to the in-memory cache, then to the
     * stored resource, then to an empty map.
     *
     * @return a cache of all properties found in any RDF ontology graph.
     */
    static synchronized Map<Uri,OntologyProperty> getCachedOntologyProperties() throws ProductDefinitionException
    {
        // Resolved on every call, even when the cache is fresh.
        final Uri ontologyResourceUri = ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri(CACHED_ONTOLOGY_RESOURCE_NAME);
        // The fetch time starts at 0, so the first call always sees an expired age.
        final long ontologyPropertiesAgeMillis = System.currentTimeMillis() - cachedOntologyPropertiesFetchTime;
        // An age exactly equal to the expiry still counts as fresh.
        if (PropertyUtils.cachedOntologyProperties == null || ontologyPropertiesAgeMillis > ONTOLOGY_PROPERTY_CACHE_EXPIRY_MILLIS)
        {
            OntologyResource cachedOntologyResource = null;
            try
            {
                // The fetch time is recorded only after a successful query, so a failed query is
                // retried on the next call.
                PropertyUtils.cachedOntologyProperties = queryOntologyProperties();
                PropertyUtils.cachedOntologyPropertiesFetchTime = System.currentTimeMillis();
            }
            catch (ProductDefinitionException fetch)
            {
                // Only an authorization failure falls back. Any other error is rethrown below.
                if (fetch.getFirstErrorDefinition().equals(ErrorDefinition.LQE_USER_NOT_AUTHORIZED))
                {
                    new PdError(ErrorDefinition.CACHED_ONTOLOGY_PROPERTIES_EXPIRED).log();
                    if (PropertyUtils.cachedOntologyProperties != null)
                    {
                        // Fall back to the stale in-memory cache.
                        return PropertyUtils.cachedOntologyProperties;
                    }
                    try
                    {
                        // The stored copy is used without updating the fetch time, so the next
                        // call queries again.
                        cachedOntologyResource = ResourceUtils.getResource(ontologyResourceUri, OntologyResource.class);
                        PropertyUtils.cachedOntologyProperties = cachedOntologyResource.getProperties();
                        return PropertyUtils.cachedOntologyProperties;
                    }
                    catch (ProductDefinitionException fetchException)
                    {
                        if (!fetchException.getFirstInternalErrorDefinition().equals(ErrorDefinition.RESOURCE_DOES_NOT_EXIST))
                        {
                            // Always log, never throw.
                            fetchException.log();
                        }

                        // This empty map is not cached. cachedOntologyProperties stays null, so
                        // the next call tries again.
                        return Collections.emptyMap();
                    }
                }
            	throw fetch;
            }

            try
            {
                // After a successful query, the stored resource is made to mirror the fresh map.
                cachedOntologyResource = ResourceUtils.getResource(ontologyResourceUri, OntologyResource.class);
            }
            catch (ProductDefinitionException fetch)
            {
                // Only a missing resource is created here; any other failure is rethrown.
                if (!fetch.getFirstInternalErrorDefinition().equals(ErrorDefinition.RESOURCE_DOES_NOT_EXIST))
                {
                    throw fetch;
                }
                // A missing stored resource is created empty, then filled by the loops below.
                cachedOntologyResource = new OntologyResource();
                cachedOntologyResource.setResourceNameForCreate(CACHED_ONTOLOGY_RESOURCE_NAME);
                ResourceUtils.createResource(cachedOntologyResource);
            }

            // Clearing before adding removes predicates that dropped out of the ontology.
            for (final Uri removeThisProperty : cachedOntologyResource.getPropertyPredicates())
            {
                cachedOntologyResource.removeProperty(removeThisProperty);
            }
            for (final OntologyProperty addThisProperty : PropertyUtils.cachedOntologyProperties.values())
            {
                cachedOntologyResource.addProperty(addThisProperty);
            }

            // Persists the mirrored copy that the authorization fallback reads above.
            ResourceUtils.updateResource(cachedOntologyResource);
        }

        return PropertyUtils.cachedOntologyProperties;
    }

    /**
     * This name is appended to the RELM base URI.
     */
    static final String PROPERTY_SERVICE_NAME = "property";

    /**
     * Variable to use in SPARQL query.
     */
    private static final String RESOURCE_VARIABLE = "resource";

    /**
     * Variable to use in SPARQL query.
     */
    private static final String LABEL_VARIABLE = "label";

    /**
     * Variable to use in SPARQL query.
     */
    private static final String TITLE_VARIABLE = "title";

    /**
     * Variable to use in SPARQL query.
     */
    private static final String COMMENT_VARIABLE = "comment";

    /**
     * Variable to use in SPARQL query.
     */
    private static final String DESCRIPTION_VARIABLE = "description";

    /**
     * Variable to use in SPARQL query.
     */
    private static final String PREDICATE_VARIABLE = "predicate";

    /**
     * Variable to use in SPARQL query.
     */
    private static final String ONTOLOGY_VARIABLE = "ontology";

    /**
     * Read once when the class loads, so changing the property later has no effect on this value.
     */
    private static final long ONTOLOGY_PROPERTY_CACHE_EXPIRY_MILLIS = ProductDefinitionProperties.getOntologyPropertyCacheExpiryMilliseconds();

    /**
     * Identifies an RDF property predicate which has a URL for the property
     * webservice; group 1 is the URL-encoded property name.
     */
    private static final Pattern LOCAL_PROPERTY_PATTERN = Pattern.compile("^.*/" + PROPERTY_SERVICE_NAME + "/_([^/]+)_$"); //$NON-NLS-1$ //$NON-NLS-3$

    /**
     * True when running outside the server; SPARQL lookups of property names are
     * then skipped.
     */
    private final boolean standalone;

    /**
     * The Product Definition pathway and then the property path. For example: https://localhost:9443/relm/property/
     */
    private final String propertyServiceUrl;
}
