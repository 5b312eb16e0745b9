/*
 * Builds SPARQL query text and English titles for a fixed set of named queries whose bodies live
 * in a classpath properties file. Each enum constant declares its interface: named arguments with
 * an expected type, which checkInterface matches exactly against the caller's map. getQuery loads
 * the properties once, prepends PREFIX lines from the namespace map, expands $Name(args) query
 * functions in repeated passes, then replaces each $name reference with a SPARQL term. getTitle
 * checks the same interface but only substitutes plain toString values. The loaded Properties and
 * the function registry are static and shared by every constant.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.SparqlTerm;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Enumeration for SPARQL queries. When a new query is to be added follow these steps:
 * <ul>
 * <li>add the SparqlQuery enum entry</li>
 * <li>add an English title to queries.properties, using the key name + TITLE_SUFFIX</li>
 * <li>add the query to queries.properties, using the key name + QUERY_SUFFIX</li>
 * <li>create a test that calls the query. Use the arguments that are defined in the enum entry</li>
 * </ul>
 */
public enum SparqlQuery {
    
    /** get versions for concept. */
    VERSIONS_FOR_CONCEPT(uri("concept"), var("version")),
    
    /** get ItemVersions for a Branch. */
    ITEM_VERSIONS_FOR_BRANCH(uri("branch"), var("itemVersion")),

    /** get KerType Parts that reference an Item, regardless of modified time. */
    PARTS_REFERENCING_ITEM(uri("item"), var("part")),
    
    /** get KerType Parts that reference an Item whose modified time is not null. */
    IMMUTABLE_PARTS_REFERENCING_ITEM(uri("item"), var("part")),

    /** get KerType Parts that are bound to a binding whose pinConfiguration is the argument. */
    IMMUTABLE_PARTS_REFERENCING_CONFIGURATION(uri("configuration"), var("part")),
    
    /** get successors for version. */
    SUCCESSORS_FOR_VERSION(uri("version"), var("successor")),

    /** get itemVersion for Item that are bound to a variant of a VVC binding. */
    ITEM_VERSION_FOR_ITEM_AND_VVC_CONFIGURATION(uri("item"), uri("configuration"), var("itemVersion")),

    /** get TrsChangeResource for an Item. */
    TRS_CHANGE_RESOURCES_FOR_ITEM(uri("item"), var("trsChange"), var("order")),

    /** get TrsChangeResource for an ItemVersion. */
    TRS_CHANGE_RESOURCES_FOR_ITEM_VERSION(uri("itemVersion"), var("trsChange"), var("order")),

    /** get TrsChangeResource for an Branch. */
    TRS_CHANGE_RESOURCES_FOR_BRANCH(uri("branch"), var("trsChange"), var("order")),
    
    /** get TrsChangeResources for ItemVersions and auditable properties. */
    AUDIT_RESOURCE_SUMMARIES_FOR_ITEM_VERSIONS(coll("itemVersion"), var("change"), var("uri"), var("title"),
            var("created"), var("creator")),

    /** get titles of resources with type and user. */
    TITLES_FOR_TYPE_AND_USER(uri("type"), uri("user"), var("title")),

    /** get TrsChange resources that have not been published to TRS 2.0. */
    TRS_CHANGE_BACKLOG(var("trsChange"), var("timeOrder")),

    /** get the snapshots containing ItemVersions, with their names, creation dates and creators. */
    SNAPSHOT_SUMMARY_FOR_ITEM_VERSIONS(coll("itemVersion"), var("itemVersionVariable"), var("snapshot"),
            var("snapshotName"), var("created"), var("creator")),

    /** get the views containing Parts and the ItemVersions the views are of. */
    VIEW_AND_PARENT_ITEM_VERSION_FOR_PARTS(coll("part"), var("view"), var("itemVersion"), var("partVariable")),
    
    /**
     * Takes one Uri argument, configurationSpace, and one SparqlVariable, dimension; its text is
     * read from the key MOCK_VVC_HIGHEST_ORDERED_DIMENSION_FOR_CONFIGURATION_SPACE.query.
     */
    MOCK_VVC_HIGHEST_ORDERED_DIMENSION_FOR_CONFIGURATION_SPACE(uri("configurationSpace"), var("dimension")),
    
    /**
     * Takes one Uri argument, dimension, and one SparqlVariable, enumerationValue; both keys must
     * be in the argument map, and no others.
     */
    MOCK_VVC_ENUMERATION_VALUES_FOR_DIMENSION(uri("dimension"), var("enumerationValue")),
    
    /** get NamedCollections referencing members. */
    NAMED_COLLECTIONS_REFERENCING_MEMBERS(coll("member"), coll("memberPredicate"), var("namedCollection")),

    /** get resources of the specified type. */
    RESOURCES_OF_SPECIFIED_TYPE(uri("type"), var("resource")),
    /** get resources of the specified type and created by the creator. */
    RESOURCES_OF_SPECIFIED_TYPE_AND_CREATOR(uri("type"), uri("creator"), var("resource")),

    /** get items and all their versions for ItemVersions. */
    ITEMS_AND_ALL_VERSIONS_FOR_ITEM_VERSIONS(coll("itemVersion"), var("item"), var("itemVersionForItem")),

    /** Get the resource with the given type and id. */
    RESOURCE_WITH_TYPE_AND_IDENTIFIER(uri("type"), new QueryInterfaceArgument("id", String.class), var("resource")),

    /** TrsChanges that created resources for a URI. */
    TRS_CHANGE_CREATION_FOR_URI(uri("uri"), var("trsChange")),

    /** get branches using a dimension, and the item. */
    BRANCHES_USING_DIMENSION(uri("dimension"), var("branch"), var("item")),

    /** get ConfigurationVersions using a dimension. */
    CONFIGURATION_VERSIONS_USING_DIMENSION(uri("dimension"), var("configurationVersion")),

    /**
     * One Uri and four SparqlVariable arguments, so the caller's map must hold exactly these five
     * keys.
     */
    LABEL_AND_COMMENT_FOR_RESOURCE(uri("resource"), var("label"), var("title"), var("comment"), var("description")),

    /**
     * Same four variables as LABEL_AND_COMMENT_FOR_RESOURCE plus member, with the enumeration
     * passed as a Uri.
     */
    UNORDERED_ENUMERATION_MEMBERS(uri("enumeration"), var("member"), var("label"), var("title"), var("comment"), var("description")),

    /**
     * Nine arguments in total: one Uri and eight SparqlVariables, and every one must be supplied
     * even if the query text does not use it.
     */
    OWL_ORDERED_ENUMERATION_MEMBERS(uri("enumeration"), var("firstBlankNode"), var("blankNode"), var("nextBlankNode"),
            var("member"), var("label"), var("title"), var("comment"), var("description")),
    
    /** get KerType Parts that do not have a dcterms:created property. */
    PARTS_WITHOUT_DCTERMS_CREATED(var("part")),
    
    /** TrsChanges that created or modified resources for a URI. */
    TRS_CHANGE_CREATION_MODIFICATION_FOR_URI(uri("uri"), var("trsChange")),
    
    /** Get TrsChanges and their trsChangeLog, matching a cutoff date and limit. */
    TRS_CHANGES_FOR_CUTOFF(new DateQueryInterfaceArgument("cutoffDate"),
            new IntegerQueryInterfaceArgument("limit"), var("trsChangeLog"), var("trsChange")),
    
    /** get the TrsBase for a tracked resource URI. */
    TRS_BASE_FOR_TRACKED_RESOURCE(uri("uri"), var("trsResource")),
    
    /** get the TrsResourceUris that are tracked by the changelogUri. */
    TRS_RESOURCE_REFERENCING_CHANGELOG(uri("uri"), var("trsResource")),
    
    /** get the ItemVersion resources that use the predicate. */
    ITEM_VERSIONS_USING_PREDICATE(uri("predicate"), var("resource")),

    /** get the ItemVersion and ConfigurationVersion resources that use the predicate. */
    ITEM_VERSIONS_AND_CONFIGURATION_VERSIONS_USING_PREDICATE(uri("predicate"), var("resource")),
    
    /**
     * Declares no Uri argument, so the caller supplies only the three SparqlVariables.
     */
    ONTOLOGY_PROPERTIES(var("ontology"), var("predicate"), var("label")),
    
    /**
     * Takes a single SparqlVariable and no input values.
     */
    IMPORT_RESULTS(var("resource")),

    /**
     * One Uri, concept, and one SparqlVariable, mapping.
     */
    VVC_MAPPINGS_FOR_CONCEPT(uri("concept"), var("mapping")),
    
    /**
     * The item Uri is the only input; configurationVersion is the result variable.
     */
    MUTABLE_CONFIGURATION_VERSIONS_UNPINNED_BINDING_ITEM(uri("item"), var("configurationVersion")),
    
    MUTABLE_CONFIGURATION_VERSIONS_BRANCH_PINNED_BINDING_BRANCH(uri("branch"), var("configurationVersion")),
    
    MUTABLE_CONFIGURATION_VERSIONS_BINDING_VERSION(uri("version"), var("configurationVersion")),
    
    /**
     * Needs both the itemVersion and the item Uri, plus the configurationVersion variable.
     */
    MUTABLE_CONFIGURATION_VERSIONS_FOR_UPDATE_ON_ITEM_VERSION_CHECKIN(uri("itemVersion"),
            uri("item"), var("configurationVersion")),

    /**
     * Only a result variable, so the arguments map has the single key configurationVersion.
     */
    ROOT_MUTABLE_CONFIGURATION_VERSIONS(var("configurationVersion")),
    
    MUTABLE_CONFIGURATION_VERSIONS(var("configurationVersion")), 
    
    /**
     * Two Uri inputs, configurationVersion and configurationVersionGraph, and one result variable.
     */
    MUTABLE_ITEM_VERSION_MEMBERS(uri("configurationVersion"),
            uri("configurationVersionGraph"), var("itemVersion")), 
    
    /**
     * Only the item result variable is declared.
     */
    ITEMS_WITH_LOCAL_DIMENSIONS(var("item")),
    
    /**
     * A dimension Uri plus the resource result variable.
     */
    VERSIONED_RESOURCES_WITH_BRANCH_NAME_USING_DIMENSION(uri("dimension"), var("resource")),
    
    VERSIONED_RESOURCES_WITH_BRANCH_NAME_USING_ENUMERATION_VALUE(uri("enumerationValue"), var("resource")),
    
    /**
     * An item Uri plus the configurationVersion result variable.
     */
    MUTABLE_CONFIGURATION_VERSIONS_WITH_BINDING_TO_ITEM(uri("item"), var("configurationVersion")),

    /**
     * One Uri input and two result variables, part and owner.
     */
    MUTABLE_OWNERS_OF_PARTS_WITH_BINDING_TO_ITEM(uri("item"), var("part"), var("owner")),
    
    MUTABLE_OWNERS_OF_PARTS_WITH_BINDING_TO_CONFIGURATION(uri("configuration"), var("part"), var("owner")),
    
    MUTABLE_CONFIGURATION_VERSIONS_WITH_BINDING_TO_CONFIGURATION(uri("configuration"), var("configurationVersion")), 
    
    CONFIGURATION_VERSIONS_WITH_BINDING_TO_VERSIONED_MEMBER(uri("version"), var("configurationVersion")),
    
    CONFIGURATION_VERSIONS_WITH_BINDING_FOR_PART(uri("part"), var("configurationVersion")),
    
    /**
     * The title value must be an XmlLiteral instance; getSparqlTerm renders it with asSparqlTerm
     * when it is a SparqlTerm, and otherwise with toString.
     */
    PARTS_FOR_ITEM_WITH_TITLE(uri("item"), new QueryInterfaceArgument("title", XmlLiteral.class), var("part")),
    
    /** The TrsChange referencing the URI. */
    TRS_CHANGE_FOR_URI(uri("uri"), var("trsChange")),
    
    /**
     * Only the item result variable is declared.
     */
    ITEMS_WITH_OWNER_VVC_ENUMERATION_VALUE(var("item")),
    
    /**
     * A type Uri and two result variables, trsChange and resource.
     */
    TRS_CHANGES_FOR_CHANGED_TYPE_FOR_UPGRADE(uri("type"), var("trsChange"), var("resource")),
    
    /**
     * Two result variables and no input values.
     */
    ITEM_VERSIONS_REQUIRING_CONFIGURATIONS_FOR_UPGRADE(
            var("itemVersion"), var("item")),
    
    PARTS_FOR_UPGRADE(var("part")), 
    
    /**
     * equivalenceId is a String, so getSparqlTerm wraps it in double quotes and escapes it before
     * it reaches the query.
     */
    PARTS_WITH_EQUIVALENCE_ID(new QueryInterfaceArgument("equivalenceId", String.class), var("part"));
    
    /**
     * One named, typed slot in a query's interface. checkType uses isInstance, so subclasses and
     * implementations of the expected class are accepted; a Collection slot accepts any
     * collection, empty or not.
     */
    static class QueryInterfaceArgument {
        private final String name;
        private final Class<?> expectedClass;

        QueryInterfaceArgument(String name, Class<?> expectedClass) {
            this.name = name;
            this.expectedClass = expectedClass;
        }
        
        String getName() {
            return name;
        }
        
        Class<?> getExpectedClass() {
            return expectedClass;
        }
        
        /**
         * A key that is present but mapped to null fails here, because checkInterface has already
         * confirmed only that the key exists.
         */
        void checkType(Object value) throws ProductDefinitionException {
            if (value == null) {
                throw new ProductDefinitionInternalException(new PdError(
                        ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Query argument '" + name + "' should be a "
                        + expectedClass.getName() + " but was not specified."));
            }
            // Example: a String passed where a Uri slot is declared gives the message "should be a
            // <Uri class name> but is a java.lang.String".
            if (!expectedClass.isInstance(value)) {
                throw new ProductDefinitionInternalException(new PdError(
                        ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Query argument '" + name + "' should be a "
                        + expectedClass.getName() + " but is a "
                        + value.getClass().getName() + "."));
            }
        }
    }

    /**
     * Keys are the constant name plus a suffix, e.g. VERSIONS_FOR_CONCEPT.query and
     * VERSIONS_FOR_CONCEPT.title.
     */
    private static final String QUERY_SUFFIX = ".query";
    private static final String TITLE_SUFFIX = ".title";
    
    /**
     * Looked up at the classpath root, since getProperties prefixes it with "/".
     */
    private static final String PROPERTIES_FILENAME = "queries.properties";
    
    /**
     * Mapping from query function name to query function implementation.
     */
    private static final Map<String, QueryFunction> QUERY_FUNCTION_FOR_NAME = new HashMap<String, QueryFunction>();
    
    /**
     * Stays null until the first successful getProperties call, and is reset to null when the
     * resource is missing, so a later call tries again.
     */
    private static Properties properties;

    static {
        // Query text calls these as $RdfConstants(FIELD), $UNION(collectionArg, propertyKey,
        // indent), $Boolean(value) and $PinMode(NAME); any other $Name(...) is rejected in
        // expandFunctions.
        QUERY_FUNCTION_FOR_NAME.put("RdfConstants", new RdfConstantsQueryFunction());
        QUERY_FUNCTION_FOR_NAME.put("UNION", new UnionQueryFunction());
        QUERY_FUNCTION_FOR_NAME.put("Boolean", new BooleanQueryFunction());
        QUERY_FUNCTION_FOR_NAME.put("PinMode", new PinModeQueryFunction());
    }

    /**
     * Keyed by argument name; if one constant listed the same name twice, the later argument would
     * replace the earlier one.
     */
    private final Map<String, QueryInterfaceArgument> queryInterface = new HashMap<String, QueryInterfaceArgument>();

    /**
     * Enum constants are built before the class's other static fields are initialised, so this
     * constructor and the var/uri/coll helpers it receives must touch only instance state.
     */
    private SparqlQuery(QueryInterfaceArgument ... interfaceArgs) {
        for (QueryInterfaceArgument interfaceArgument : interfaceArgs) {
            queryInterface.put(interfaceArgument.getName(), interfaceArgument);
        }
    }
    
    /**
     * Read-only view, so callers cannot change the interface shared by every use of this constant.
     */
    Map<String, QueryInterfaceArgument> getInterface() {
        return Collections.unmodifiableMap(queryInterface);
    }
    
    /**
     * Get the query string.
     * @param queryArguments a Map from query argument names to values. The
     *      names must match the query interface of this query.
     * @return the query string.
     * @throws ProductDefinitionException if the arguments or the query definition are invalid.
     */
    public String getQuery(Map<String, ?> queryArguments) throws ProductDefinitionException {
        // Validates arguments first, so a missing, extra or wrongly typed argument is reported
        // before the properties file is read.
        try {
            checkInterface(queryArguments);
            return getQuery(getProperties(), name() + QUERY_SUFFIX, queryArguments);
        } catch (ProductDefinitionException e) {
            ProductDefinitionException translated;
            
            // If the first error is a plain log message, its text is re-wrapped with the query
            // name in front; otherwise a new error naming the query is raised and the original
            // errors are attached to it.
            if (e.getFirstInternalErrorDefinition().equals(ErrorDefinition.INTERNAL_ERROR_FOR_LOG)) {
                // Relies on an INTERNAL_ERROR_FOR_LOG error carrying its message as the first
                // error argument, which is how every such error in this class is built.
                PdError firstError = (PdError) e.getInternalErrors().get(0);
                String logMessage = (String) firstError.getErrorArguments().get(0);
                translated = new ProductDefinitionInternalException(new PdError(
                        ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Error getting query " + name() + ".\n" + logMessage));
            } else {
                translated = new ProductDefinitionInternalException(new PdError(
                        ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Error getting query " + name() + "."));
                translated.addErrors(e);
            }
            
            throw translated;
        }
    }
    
    /**
     * Get the English title of the query, with query arguments embedded.
     * @param queryArguments a map of query arguments.
     * @return the English title of the query. 
     * @throws ProductDefinitionException if the arguments or the title definition are invalid.
     */
    public String getTitle(Map<String, ?> queryArguments) throws ProductDefinitionException {
        // Titles go through variable substitution only, so a title must use plain $name
        // references; a $Func(...) call would fail as an undefined variable.
        try {
            checkInterface(queryArguments);
            String titleFormat = getProperty(getProperties(), name() + TITLE_SUFFIX);
            // With sparqlTerms false, values are inserted with toString, so a String appears
            // unquoted and a Uri in its toString form rather than as a SPARQL term.
            return expandVariables(titleFormat, queryArguments, false);
        } catch (ProductDefinitionException e) {
            // Unlike getQuery, the original exception is kept and has a query-naming error added
            // before it is rethrown.
            e.addError(new PdError(
                    ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                    "Error getting query " + name() + "."));
            throw e;
        }
    }

    /**
     * After both loops the argument key set equals the interface key set exactly: the first loop
     * catches missing or mistyped values, the second catches extra keys.
     */
    private void checkInterface(Map<String, ?> queryArguments) throws ProductDefinitionException {
        for (Map.Entry<String, QueryInterfaceArgument> entry : queryInterface.entrySet()) {
            String name = entry.getKey();
            if (!queryArguments.containsKey(name)) {
                throw new ProductDefinitionInternalException(new PdError(
                        ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Query argument '" + name + "' is missing."));
            }
            entry.getValue().checkType(queryArguments.get(name));
        }
        
        for (String name : queryArguments.keySet()) {
            if (!queryInterface.containsKey(name)) {
                throw new ProductDefinitionInternalException(new PdError(
                        ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Query argument '" + name + "' is specified but is not in the query interface."));
            }
        }
    }

    /**
     * Works on any Properties passed in rather than the cached file. Functions are expanded before
     * variables because $UNION needs the collection arguments still unexpanded, and
     * expandVariables rejects both collections and the $Func names.
     */
    static String getQuery(Properties properties,
            String queryName, Map<String, ?> queryArguments) throws ProductDefinitionException {
        String queryString = getPrefixes() + getProperty(properties, queryName);
        queryString = expandFunctions(queryString, properties, queryArguments);
        return expandVariables(queryString, queryArguments, true);
    }

    /**
     * Each namespace entry with key p and value U becomes the line "PREFIX p: <U>", in the map's
     * iteration order; a blank line then separates the prefixes from the query body.
     */
    static String getPrefixes() throws ProductDefinitionException {
        StringBuilder builder = new StringBuilder();
        Map<String, String> nsmap = ProductDefinitionProperties.getNamespacesMap();
        for (Map.Entry<String, String> entry : nsmap.entrySet()) {
            builder.append("PREFIX ").append(entry.getKey()).append(": ");
            builder.append('<').append(entry.getValue()).append(">\n");
        }
        builder.append('\n');
        return builder.toString();
    }
    
    private static String expandFunctions(String queryString,
            Properties properties, Map<String, ?> queryArguments)
            throws ProductDefinitionException {
        // Matches $ plus a word name, then everything up to the first closing parenthesis, so
        // function arguments cannot contain ")" and calls cannot nest inside an argument list.
        Pattern pattern = Pattern.compile("\\$(\\w+)\\(([^)]*)\\)");

        String applicablePattern = queryString;
        
        // Each pass replaces every call found; a pass that finds none returns the text. Example:
        // text with two calls whose results contain no further calls takes two passes, the second
        // finding zero.
        for (int i = 0; i < 100; i++) {
            int numFound = 0;
            // The matcher scans the text as it stood at the start of the pass, while replacements
            // go into applicablePattern, so newly inserted function output is only scanned on the
            // next pass.
            Matcher matcher = pattern.matcher(applicablePattern);
            while (matcher.find()) {
                numFound++;
                String functionName = matcher.group(1);
                String allArguments = matcher.group(2);
                
                List<String> functionArguments = new ArrayList<String>();
                // An empty argument list such as "$Boolean()" splits into one empty string and is
                // rejected here, so no function can take zero arguments; "a, ,b" is rejected the
                // same way.
                for (String argument : allArguments.split(",")) {
                    String argumentTrimmed = argument.trim();
                    if (argumentTrimmed.isEmpty()) {
                        throw new ProductDefinitionInternalException(new PdError(
                                ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                                "query function " + functionName + " specified with empty argument"));
                    }
                    functionArguments.add(argument.trim());
                }
                
                if (!QUERY_FUNCTION_FOR_NAME.containsKey(functionName)) {
                    throw new ProductDefinitionInternalException(new PdError(
                            ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                            "Query function " + functionName + " is not defined."));
                }
                QueryFunction queryFunction = QUERY_FUNCTION_FOR_NAME.get(functionName);
                
                // Checks the argument count before evaluating, so a function never sees the wrong
                // number of arguments.
                queryFunction.checkNumberOfArguments(functionArguments);
                
                String functionValue = queryFunction.getFunctionValue(functionArguments,
                        properties, queryArguments);

                // String.replace changes every occurrence of the exact call text; if the same call
                // appears twice, the later match finds nothing left to replace.
                applicablePattern = applicablePattern.replace(matcher.group(0), functionValue);
            }
            
            if (numFound == 0) {
                return applicablePattern;
            }
        }
        // Reached only when all 100 passes found at least one call, for example a function whose
        // output contains a function call again each time.
        throw new ProductDefinitionInternalException(new PdError(
                ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                "Exceeded 100 iterations of query function expansion. Check for cyclic query references."));
    }
    
    /**
     * Replaces every $name with the argument of that name: as a SPARQL term when sparqlTerms is
     * true, otherwise via toString.
     */
    private static String expandVariables(String queryString, Map<String, ?> queryArguments, boolean sparqlTerms)
            throws ProductDefinitionException {
        // Group 2 takes at most one non-word character after the name and writes it back after the
        // value. Because "$item " is matched together with its space, it does not also replace the
        // start of "$itemVersion "; at the very end of the text group 2 is empty.
        Pattern pattern = Pattern.compile("\\$(\\w+)(\\W?+)");
        String applicablePattern = queryString;
        Matcher matcher = pattern.matcher(applicablePattern);
        while (matcher.find()) {
            String variableName = matcher.group(1);
            Object queryArgument = queryArguments.get(variableName);
            // For getQuery the interface arguments are already checked, so this catches a $name in
            // the text that the constant's interface does not declare.
            if (queryArgument == null) {
                throw new ProductDefinitionInternalException(new PdError(
                        ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Variable '" + variableName + "' is not defined in the query arguments."));
            }
            // Collection arguments can be used only through $UNION, which binds one element at a
            // time before calling this method.
            if (queryArgument instanceof Collection) {
                throw new ProductDefinitionInternalException(new PdError(
                        ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Variable '" + variableName + "' is defined as a Collection in the query "
                        + "arguments when it must be a singleton."));
            }
            
            String replacementTerm = sparqlTerms ? getSparqlTerm(queryArgument) : queryArgument.toString();
            applicablePattern = applicablePattern.replace(matcher.group(0), replacementTerm + matcher.group(2));
        }
        
        return applicablePattern;
    }

    /**
     * Synchronized so that concurrent first calls load the file once. A missing resource clears
     * the cache and throws; an IOException during load is only logged and the partly filled
     * Properties is kept, so a later lookup reports MISSING_PROPERTY instead.
     */
    private static synchronized Properties getProperties() throws ProductDefinitionException {
        if (properties == null) {
            properties = new Properties();
            InputStream propertyStream = null;
            try {
                propertyStream = SparqlQuery.class.getResourceAsStream("/" + PROPERTIES_FILENAME);
                if (propertyStream == null) {
                    properties = null;
                    throw new ProductDefinitionInternalException(
                            new PdError(ErrorDefinition.COULD_NOT_LOAD_PROPERTIES, PROPERTIES_FILENAME));
                } else {
                    properties.load(propertyStream);
                }
            } catch (IOException e) {
                new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, e.getMessage()).log();
            } finally {
                if (propertyStream != null) {
                    try {
                        propertyStream.close();
                    } catch (IOException e) {
                        // nothing we can do about this
                    }
                }
            }
        }
        return properties;
    }

    /**
     * A key that is absent from the file throws MISSING_PROPERTY carrying the key, e.g.
     * "FOO.query"; an empty value is returned as is.
     */
    private static String getProperty(Properties properties, String propertyName) throws ProductDefinitionException {
        String value = properties.getProperty(propertyName);
        if (value == null) {
            throw new ProductDefinitionInternalException(
                    new PdError(ErrorDefinition.MISSING_PROPERTY, propertyName));
        }
        return value;
    }

    /**
     * A named function that query text calls as $Name(args). It has a fixed argument count, and
     * its returned text replaces the whole call.
     */
    private abstract static class QueryFunction {
        private final int numberOfArguments;
        
        QueryFunction(int numberOfArguments) {
            this.numberOfArguments = numberOfArguments;
        }
        
        void checkNumberOfArguments(List<String> functionArguments) throws ProductDefinitionException {
            if (functionArguments.size() != numberOfArguments) {
                throw new ProductDefinitionInternalException(new PdError(
                        ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        MessageFormat.format("QueryFunction {0} takes {1,choice,1#one argument|1<{1} arguments}",
                                getClass().getSimpleName(), numberOfArguments)));
            }
        }
        
        abstract String getFunctionValue(List<String> functionArguments,
                Properties properties, Map<String, ?> queryArguments) throws ProductDefinitionException;
    }

    /**
     * Declares an output variable; callers must pass a SparqlVariable for it.
     */
    private static QueryInterfaceArgument var(String name) {
        return new VariableQueryInterfaceArgument(name);
    }
    
    /**
     * Declares an input resource; callers must pass a Uri.
     */
    private static QueryInterfaceArgument uri(String name) {
        return new UriQueryInterfaceArgument(name);
    }
    
    /**
     * Declares a multi-valued input, usable only through $UNION in the query text.
     */
    private static QueryInterfaceArgument coll(String name) {
        return new CollectionQueryInterfaceArgument(name);
    }
    
    private static class VariableQueryInterfaceArgument extends QueryInterfaceArgument {
        VariableQueryInterfaceArgument(String name) {
            super(name, SparqlVariable.class);
        }
    }
    
    private static class UriQueryInterfaceArgument extends QueryInterfaceArgument {
        UriQueryInterfaceArgument(String name) {
            super(name, Uri.class);
        }
    }
    
    /**
     * Rendered through getSparqlTerm's toString branch, e.g. 10 becomes 10 in the query.
     */
    private static class IntegerQueryInterfaceArgument extends QueryInterfaceArgument {
        IntegerQueryInterfaceArgument(String name) {
            super(name, Integer.class);
        }
    }
    
    /**
     * Rendered by getSparqlTerm as a quoted lexical form with an explicit datatype URI.
     */
    private static class DateQueryInterfaceArgument extends QueryInterfaceArgument {
        DateQueryInterfaceArgument(String name) {
            super(name, Date.class);
        }
    }
    
    private static class CollectionQueryInterfaceArgument extends QueryInterfaceArgument {
        CollectionQueryInterfaceArgument(String name) {
            super(name, Collection.class);
        }
    }
    
    /**
     * $RdfConstants(X) reads the public static field X of RdfConstants by reflection and inserts
     * that Uri's SPARQL term.
     */
    private static class RdfConstantsQueryFunction extends QueryFunction {
        private RdfConstantsQueryFunction() {
            super(1);
        }
        
        @Override
        String getFunctionValue(List<String> functionArguments,
                Properties properties, Map<String, ?> queryArguments) throws ProductDefinitionException {
            String fieldName = functionArguments.get(0);
            try {
                // Passing null to get is valid only for a static field; a missing field, a
                // non-static field, a non-Uri value or a null value all end in the catch below.
                Uri value = (Uri) RdfConstants.class.getField(fieldName).get(null);
                return value.asSparqlTerm();
            } catch (Throwable e) {
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Could not get RdfConstants field '" + fieldName + "'.\n" + e.getMessage()));
            }
        }
    }
    
    private static class UnionQueryFunction extends QueryFunction {
        private UnionQueryFunction() {
            super(3);
        }

        /**
         * The parameters to UNION are:
         * <ul>
         * <li>collection-type query argument - the loop variable
         *     Each element of the collection is a substitution for the
         *     loop variable - there's a UNION member query-function-expanded
         *     and variable-expanded for each.
         * <li>Constant property naming the UNION body
         * <li>An integer to indent the body of the union by.
         * </ul>
         */
        @Override
        String getFunctionValue(List<String> functionArguments,
                Properties properties, Map<String, ?> queryArguments) throws ProductDefinitionException {
            // Example: $UNION(itemVersion, SOME_BODY, 2) with itemVersion bound to [a, b] and the
            // single-line body "?x p $itemVersion ." yields "  {", "    {?x p A .}", "    UNION",
            // "    {?x p B .}", "  }", where A and B are the SPARQL terms of a and b.
            String variableName = functionArguments.get(0);
            
            Object variableValue = queryArguments.get(variableName);
            if (variableValue == null) {
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "The variable '" + variableName + "' specified in the UNION query "
                        + "function is not in the query arguments."));
            }
            
            if (!(variableValue instanceof Collection)) {
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "The query argument '" + variableName + "' specified in the UNION query "
                        + "function is not a Collection."));
            }
            
            // An empty collection is rejected because it would produce a braces block with no
            // alternatives.
            if (((Collection<?>) variableValue).isEmpty()) {
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "The query argument '" + variableName + "' specified in the UNION query "
                        + "function is an empty Collection."));
            }
            
            int indent = 0;
            
            try {
                // The indent count is taken as text from the query, e.g. "4"; a non-numeric value
                // fails here rather than during layout.
                indent = Integer.parseInt(functionArguments.get(2));
            } catch (NumberFormatException e) {
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "The indent value '" + functionArguments.get(2) + "' specified in the UNION query "
                        + "function is not a valid integer."));
            }
            
            // The second argument is a property key, so the body text is read from the same
            // properties as the query.
            String unionQueryTerm = getProperty(properties, functionArguments.get(1));
            // A multi-line body gets its own braces lines and is indented four more spaces; a
            // single-line body is written inline between braces.
            boolean isMultipleLineTerm = unionQueryTerm.indexOf('\n') >= 0;
            
            StringBuilder builder = new StringBuilder();
            
            builder.append(indent(indent, "{")).append('\n');
            int count = 0;
            for (Object queryArgumentElement : (Collection<?>) variableValue) {
                if (count > 0) { 
                    builder.append(indent(indent, "  UNION")).append('\n');
                }
                
                // Each alternative uses a copy of the arguments with the loop name bound to one
                // element, so expandVariables sees a singleton while every other argument stays
                // unchanged.
                Map<String, Object> unionQueryArguments = new HashMap<String, Object>(queryArguments);
                unionQueryArguments.put(variableName, queryArgumentElement);

                // The body is expanded fully here, including its own function calls, before it is
                // inserted into the enclosing query.
                String expandedUnionTerm = expandFunctions(unionQueryTerm, properties, unionQueryArguments);
                expandedUnionTerm = expandVariables(expandedUnionTerm, unionQueryArguments, true);
                
                if (isMultipleLineTerm) {
                    builder.append(indent(indent, "  {")).append('\n');
                    builder.append(indent(indent + 4, expandedUnionTerm)).append('\n');
                    builder.append(indent(indent, "  }")).append('\n');
                } else {
                    builder.append(indent(indent, "  {"))
                            .append(expandedUnionTerm).append("}\n");
                }
                ++count;
            }
            builder.append(indent(indent, "}"));
            
            // Drops lines left empty or whitespace-only by the expanded bodies.
            return removeBlankLines(builder.toString());
        }
    }
    
    private static class BooleanQueryFunction extends QueryFunction {
        private BooleanQueryFunction() {
            super(1);
        }
        
        @Override
        String getFunctionValue(List<String> functionArguments,
                Properties properties, Map<String, ?> queryArguments) throws ProductDefinitionException {
            // Boolean.valueOf is true only for "true" in any letter case; any other text, such as
            // "yes", becomes false.
            boolean value = Boolean.valueOf(functionArguments.get(0));
            return ProductDefinitionUtils.getSparqlTerm(ResourceFactory.createTypedLiteral(Boolean.valueOf(value)));
        }
    }
    
    private static class PinModeQueryFunction extends QueryFunction {
        private PinModeQueryFunction() {
            super(1);
        }
        
        @Override
        String getFunctionValue(List<String> functionArguments,
                Properties properties, Map<String, ?> queryArguments) throws ProductDefinitionException {
            try {
                // Looks the constant up by its exact name; an unknown name throws
                // IllegalArgumentException, which is caught below.
                PinMode pinMode = PinMode.valueOf(functionArguments.get(0));
                return pinMode.getValue().asSparqlTerm();
            } catch (Throwable e) {
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Could not get PinMode for '" + functionArguments.get(0) + "'.\n" + e.getMessage()));
            }
        }
    }

    /**
     * SparqlTerm is checked first so that a value with its own rendering uses it; otherwise
     * Strings are quoted, Dates become typed literals, and anything else, such as an Integer, uses
     * toString.
     */
    private static String getSparqlTerm(Object queryArgument) {
        if (queryArgument instanceof SparqlTerm) {
            return ((SparqlTerm) queryArgument).asSparqlTerm();
        } else if (queryArgument instanceof String) {
            // escape so the value cannot end the literal and alter the query
            String escaped = ((String) queryArgument).replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled again; e.g. a\b"c becomes "a\\b\"c".
            return new StringBuilder().append('"').append(escaped).append('"').toString();
        } else if (queryArgument instanceof Date) {
            // Example: the Date is written as its lexical form in quotes, then ^^ and the datatype
            // URI in angle brackets.
            Literal term = ModelUtils.createTypedLiteralFromDate((Date) queryArgument);
            StringBuilder builder = new StringBuilder();
            builder.append('"').append(term.getString()).append("\"^^<").append(term.getDatatypeURI()).append('>');
            return builder.toString();
        } else {
            return queryArgument.toString();
        }
    }
    
    /**
     * Prefixes each line with indent spaces, e.g. indent(2, "a\nb") gives "  a\n  b"; zero or a
     * negative count adds nothing, and split drops trailing empty lines, so a final newline is not
     * kept.
     */
    private static String indent(int indent, String string) {
        StringBuilder builder = new StringBuilder();
        int lineCount = 0;
        for (String line : string.split("\n")) {
            if (lineCount > 0) {
                builder.append('\n');
            }
            for (int i = 0; i < indent; ++i) {
                builder.append(' ');
            }
            builder.append(line);
            ++lineCount;
        }
        return builder.toString();
    }
    
    /**
     * Keeps only lines that have non-whitespace text, e.g. "a\n  \nb" becomes "a\nb".
     */
    private static String removeBlankLines(String string) {
        StringBuilder builder = new StringBuilder();
        int lineCount = 0;
        for (String line : string.split("\n")) {
            if (!line.trim().isEmpty()) {
                if (lineCount > 0) {
                    builder.append('\n');
                }
                builder.append(line);
            }
            ++lineCount;
        }
        return builder.toString();
    }
    
}
