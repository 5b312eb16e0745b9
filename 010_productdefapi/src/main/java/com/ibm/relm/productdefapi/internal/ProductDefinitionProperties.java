package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.LocaleContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Exposes the values contained in productdef.properties and productdef_<locale>.properties.
 * This class provides utility methods which do error handling and format data (such as URIs
 * and namespaces) specific to the API.
 */

public class ProductDefinitionProperties
extends Properties
{
    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;
  
    /**
     * The name of \p productdef.properties
     */
    private static final String PROPERTIES_FILENAME = "productdef.properties";
  /**
   * The base name of properties files internationalized for many locales.
   */
    private static final String BUNDLE_NAME = "productdef";

  /**
   * The singleton instance of this class.
   */
    private static ProductDefinitionProperties properties = null;

    /**
     * A cached copy of the namespace-prefix-to-namespace map of namespaces used in Product Definition
     * resources. Elements are initially retrieved from \p productdef.properties.
     */
    private static Map<String, String> NAMESPACES_MAP = null;

    /**
     * A cached copy of the namespace-prefix-to-namespace map of namespaces used in Product Definition
     * resource properties. Elements are initially retrieved from \p productdef.properties.
     */
    private static Map<String, String> PROPERTY_NAMESPACES_MAP = null;

    /**
     * Private constructor. Use getInstance() to obtain the singleton instance.
     */
    private ProductDefinitionProperties() {}

    /**
     * Returns the singleton instance of this class.
     * @return the singleton instance of this class
     */
    public static synchronized ProductDefinitionProperties getInstance() {
        // Only a null instance triggers a load, so a failed load is never retried. The empty
        // instance stays cached, and every lookup then falls back to its default or its error
        // path.
        if (properties == null) {
            // The instance is assigned before it is loaded. This method is synchronized, so other
            // threads wait here and never see it half-filled.
            properties = new ProductDefinitionProperties();
            loadProperties(properties, ProductDefinitionProperties.class, PROPERTIES_FILENAME);
        }
        return properties;
    }

    /**
     * Loads Java \c Properties from a file at the root of the class path.
     * Errors are logged, not thrown.
     * @param properties the set of properties to load the file's contents into
     * @param resourceClass not used
     * @param filename the filename of the properties file
     */
    private static void loadProperties(Properties properties, Class<?> resourceClass, String filename) {
        InputStream propertyStream = null;
        try {
            // The leading '/' makes the lookup absolute from the class path root instead of
            // relative to this class's package.
            propertyStream = ProductDefinitionProperties.class.getResourceAsStream(new StringBuilder().append('/').append(filename).toString());
            if (propertyStream == null) {
                PdError error = new PdError(ErrorDefinition.COULD_NOT_LOAD_PROPERTIES, filename);
                error.log();
            } else {
                // Properties.load drops leading whitespace from values but keeps trailing
                // whitespace, which the parsers below do not accept.
                properties.load(propertyStream);
            }
        } catch (IOException e) { 
            new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, e.getMessage()).log(); 
        } finally  {
            if (propertyStream != null) {
                try {
                    propertyStream.close();
                } catch (IOException e) {
                    //Do nothing
                }
            }
        }
    }

    /**
     * Returns a \c Map of namespace prefixes to namespaces, and caches results for future use.
     * @return \c Map of namespace prefixes to namespaces.
     */
    public static synchronized Map<String, String> getNamespacesMap() {
        // A missing property makes the helper throw before this field is set, so the cache stays
        // null and the next call tries again.
        if (NAMESPACES_MAP == null) {
            NAMESPACES_MAP = getNamespacesMap("namespaces");
        }
        // Callers get a read-only view. The cached map is never changed after it is built, so all
        // views show the same entries.
        return Collections.unmodifiableMap(NAMESPACES_MAP);
    }

    /**
     * Returns a \c Map of property namespace prefixes to namespaces, and caches results for future use.
     * @return \c Map of property namespace prefixes to namespaces.
     */
    public static synchronized Map<String, String> getPropertyNamespacesMap() {
        if (PROPERTY_NAMESPACES_MAP == null) {
            PROPERTY_NAMESPACES_MAP = getNamespacesMap("propertyNamespaces");
        }
        return Collections.unmodifiableMap(PROPERTY_NAMESPACES_MAP);
    }

    /**
     * Returns a \c Map of namespace prefixes to namespaces built from the given property.
     * @param propertyName The name of the property
     * @return the \c Map of namespace prefixes to namespaces
     */
    private static Map<String, String> getNamespacesMap(String propertyName) {
        // This re-enters the class monitor already held by the synchronized public getters, which
        // Java permits.
        String propertyValue = getInstance().getProperty(propertyName);
        if (propertyValue == null) {
            PdError error = new PdError(ErrorDefinition.MISSING_PROPERTY, propertyName);
            error.log();
            throw new NullPointerException(error.getMessageForLogging());
        }

        Map<String, String> namespaceMap = new HashMap<String, String>();
        // StringTokenizer skips empty items, so "a=x||b=y" yields two entries, and an empty value
        // yields an empty map.
        StringTokenizer itemTokenizer = new StringTokenizer(propertyValue, "|");
        while (itemTokenizer.hasMoreTokens()) {
            String item = itemTokenizer.nextToken();
            String[] itemParts = item.split("=");
            if (itemParts.length == 2) {
                namespaceMap.put(itemParts[0], itemParts[1]);
            } else {
                new PdError(ErrorDefinition.INVALID_PROPERTY_VALUE, Arrays.asList(new String[] {propertyName, propertyValue})).log();
            }
        }

        return namespaceMap;
    }

    /**
     * Returns a URI, or a \c Qname for a prefixed value.
     * @param value Either a URI wrapped in angle brackets (e.g., "<code>&lt;http://example.com/&gt;</code>"), or a QName 
     * (i.e., a namespace prefix separated from a name by a colon like <code>rdfs:label</code>)
     * @return a URI 
     * @throws IllegalArgumentException if it could not be converted to a URI
     */
    public static Uri getUriFromValue(String value) {
        if (value.startsWith("<")) {
            if (value.endsWith(">")) {
                return new Uri(value.substring(1, value.length() - 1));
            } else {
                throw new IllegalArgumentException(new StringBuilder().append("invalid URI: ").append(value).toString());
            }
        } else {
            // "rdfs:label" splits into two parts. "a:b:c" or "label" does not, and is rejected
            // below.
            String[] parts = value.split(":");

            if (parts.length == 2) {
                String namespace = parts[0];
                // The prefix must be listed in the "namespaces" property. If that property is
                // missing, this call throws NullPointerException rather than
                // IllegalArgumentException.
                if (ProductDefinitionProperties.getNamespacesMap().containsKey(namespace)) {
                    // Qname is returned where a Uri is expected, so it is a subtype of Uri.
                    return new Qname(namespace, parts[1]);
                } else {
                    throw new IllegalArgumentException(new StringBuilder().append("Unknown namespace in URI: ").append(value).toString());
                }
            } else {
                throw new IllegalArgumentException(new StringBuilder().append("invalid URI: ").append(value).toString());
            }
        }
    }

    /**
     * Returns a URI  extracted from \p productdef.properties, given the
     * \a key of the property.
     * @param key the key of the property with the URI value
     * @return the URI if it could be extracted. If there is a problem getting
     * the URI from the \p productdef.properties, an error is logged, and \c null is returned.
     *
     */
    public static Uri getUri(String key) {

        String propertyValue = ProductDefinitionProperties.getInstance().getProperty(key);

        if (propertyValue == null) {
            new PdError(ErrorDefinition.MISSING_PROPERTY, key).log();
            return null;
        }

        try {
            return getUriFromValue(propertyValue);
        } catch (IllegalArgumentException e) {

            new PdError(ErrorDefinition.INVALID_PROPERTY_VALUE, Arrays.asList(new String[] {key, propertyValue})).log();
            ProductDefinitionUtils.getLogger().debug(new StringBuilder().append("ProductDefinitionUtils.getUri: ").append(e.getMessage()).toString());
            return null;
        }
    }

    /**
     * Returns a list of URIs  extracted from \p productdef.properties, given the
     * \a key of the property.
     * @param key the key of the property with the URI value
     * @return the list of URIs that could be extracted. Each value that cannot be
     * converted is logged and skipped. If the property is missing, an error is logged,
     * and an empty \c List is returned.
     */
    public static List<Uri> getUris(String key) {

        String propertyValue = ProductDefinitionProperties.getInstance().getProperty(key);

        if (propertyValue == null) {
            new PdError(ErrorDefinition.MISSING_PROPERTY, key).log();
            // This empty list is immutable, unlike the ArrayList returned when the property
            // exists.
            return Collections.emptyList();
        }

        List<Uri> uris = new ArrayList<Uri>();
        StringTokenizer tokenizer = new StringTokenizer(propertyValue, "|");
        while (tokenizer.hasMoreTokens()) {

            try {
                // A bad item is logged with the whole property value and skipped. The valid items
                // around it are still returned.
                uris.add(getUriFromValue(tokenizer.nextToken()));
            } catch (IllegalArgumentException e) {

                new PdError(ErrorDefinition.INVALID_PROPERTY_VALUE, Arrays.asList(new String[] {key, propertyValue})).log();
                ProductDefinitionUtils.getLogger().debug(new StringBuilder().append("ProductDefinitionUtils.getUri: ").append(e.getMessage()).toString());
            }
        }
        return uris;
    }

    /**
     * Returns a long version of the property.
     * Logs an error if the property is misformatted, and returns the default
     * value if the property is missing or misformatted.
     * @param propertyKey the property for which the long version is desired
     * @param defaultValue the default value to be used if the property is missing
     * or has an invalid value
     * @return a long value which is the value of the property, or the default
     * value if the property was not formattable as a long
     */
    static long getPropertyLong(String propertyKey, long defaultValue) {
        String propertyValue = null;
        try {
            propertyValue =  getInstance().getProperty(propertyKey);
            if (propertyValue != null) {
                // A parse failure leaves propertyValue set, so the logged error shows the bad
                // text. A missing key logs nothing and goes straight to the default.
                return Long.parseLong(propertyValue);
            }
        } catch (NumberFormatException e) { 
            new PdError(ErrorDefinition.INVALID_PROPERTY_VALUE, Arrays.asList(new String[] {propertyKey, propertyValue})).log();
        }
        ProductDefinitionUtils.getLogger().debug(new StringBuilder().append("Property ").append(
                propertyKey).append(" default value of ").append(Long.toString(defaultValue)).append
            (" used.").toString());
        return defaultValue; 
    }

    /**
     * Returns an int version of the property.
     * Logs an error if the property is misformatted, and returns the default
     * value if the property is missing or misformatted.
     * @param propertyKey the property for which the int version is desired
     * @param defaultValue the default value to be used if the property is missing
     * or has an invalid value
     * @return an int value which is the value of the property, or the default
     * value if the property was not formattable as an int
     */
    static int getPropertyInt(String propertyKey, int defaultValue) {
        String propertyValue = null;
        try {
            propertyValue =  getInstance().getProperty(propertyKey);
            if (propertyValue != null) {
                // Values outside the int range also throw NumberFormatException, so they get the
                // default too.
                return Integer.parseInt(propertyValue);
            }
        } catch (NumberFormatException e) { 
            new PdError(ErrorDefinition.INVALID_PROPERTY_VALUE, Arrays.asList(new String[] {propertyKey, propertyValue})).log();
        }
        ProductDefinitionUtils.getLogger().debug(new StringBuilder().append("Property ").append(
                propertyKey).append(" default value of ").append(Long.toString(defaultValue)).append
            (" used.").toString());
        return defaultValue; 
    }

    /**
     * Returns the maximum number of attempts allowed for programmatic
     * If-Match retries.
     * @return the maximum number of attempts allowed for programmatic
     * If-Match retries
     */
    public static int getIfMatchMaximumAttempts() {
        return getPropertyInt("ifmatch.maxattempts", 100);
    }

    /**
     * Returns the total number of milliseconds that a query will wait for the indexer.
     * @return total number of milliseconds that a query will wait for the indexer
     */
    static long getQueryMaxWaitMsForIndexer() {
        return getPropertyLong("query.max.wait.ms.for.indexer", 10000);
    }

    /**
     * Returns the short time that the API will sleep between successive query attempts.
     * @return the short time that the API will sleep between successive query attempts
     */
    static long getQuerySleepTimeShortMs() {
        return getPropertyLong("query.sleep.ms.short", 5);
    }

    /**
     * Returns the long time that the API will sleep between successive query attempts.
     * @return the long time that the API will sleep between successive query attempts
     */
    static long getQuerySleepTimeLongMs() {
        return getPropertyLong("query.sleep.ms.long", 50);
    }

    /**
     * Returns the time after which the API will reduce the poll frequency
     * between query attempts.
     * @return the time after which the API will reduce the poll frequency
     * between query attempts
     */
    static long getQueryReducePollFrequencyAfterMs() {
        return getPropertyLong("query.reduce.poll.frequency.after.ms", 200);
    }

    /**
     * Returns the initial maximum time, in minutes, that an upgrade will wait
     * for the indexer.
     * @return the initial maximum time, in minutes, that an upgrade will wait
     * for the indexer
     */
    static long getUpgradeInitialMaxWaitForIndexerMinutes() {
        return getPropertyLong("upgrade.initial.max.wait.for.indexer.minutes", 30);
    }

    /**
     * Returns the number of retries available to the public methods of the API
     * when a transaction conflict occurs.
     * @return the number of retries
     */
    public static int getMaxRetriesForTransactionConflict() {
        return getPropertyInt("apiTransactionRetries", 2);
    }

    /**
     * Returns the maximum time, in milliseconds, for acquiring a lock.
     * @return the maximum time, in milliseconds, for acquiring a lock
     */
    static long getLockMaxAcquireTimeMillis() {
        return getPropertyLong("lock.max.acquire.time.ms", 120000);
    }

    /**
     * Returns the number of days of TRS change-log to keep.
     * @return the number of days of TRS change-log to keep
     */
    static long getTrsTruncateAfterDays() {
        return getPropertyLong("trs.truncate.after.days", 30);
    }

    /**
     * Returns the maximum number of upgrade attempts.
     * @return the maximum number of upgrade attempts
     */
    static int getUpgradeMaximumNumberOfAttempts() {
        return getPropertyInt("upgrade.max.number.of.attempts", 10);
    }

    /**
     * Returns The number of seconds to sleep before retrying upgrade.
     * @return The number of seconds to sleep before retrying upgrade.
     */
    static int getUpgradeRetrySleepSeconds() {
        return getPropertyInt("upgrade.retry.sleep.seconds", 60);
    }

    /**
     * Returns the maximum number of changes a change log is allowed to contain.
     * @return the maximum number of changes a change log is allowed to contain
     */
    static int getTrsMaximumChangesPerChangeLog() {
        return getPropertyInt("trs.maximum.changes.per.changelog", 200);
    }

    /**
     * Returns the maximum number of members a TRS base is allowed to contain.
     * @return the maximum number of members a TRS base is allowed to contain
     */
    static int getTrsMaximumMembersPerBase() {
        return getPropertyInt("trs.maximum.members.per.base", 1000);
    }

    /**
     * Returns the maximum size allowed in cache area \a cacheKey.
     * @param cacheKey the name of the cache area
     * @return the maximum size allowed in cache area \a cacheKey
     */
    static int getStorageCacheMaxSize(String cacheKey) {
        // The key is built from the cache area name, so area "x" reads "x.storage.cache.max.size".
        return getPropertyInt(cacheKey + ".storage.cache.max.size", 10000);
    }

    /**
     * Returns the number of seconds after which entries in cache area \a cacheKey expire.
     * @param cacheKey the name of the cache area
     * @return the maximum lifetime for entries in \a cacheKey.
     */
    static long getStorageCacheExpirySeconds(String cacheKey) {
        return getPropertyLong(cacheKey + ".storage.cache.expiration.seconds", 1800);
    }

    /**
     * Returns a percentage value adjusting how sticky the storage cache
     * in cache area \a cacheKey is.
     * @param cacheKey the name of the cache area
     * @return the percentage stickiness of objects in \a cacheKey.
     */
    static int getStorageCacheStickyPercentage(String cacheKey) {
        return getPropertyInt(cacheKey + ".storage.cache.sticky.percentage", 50);
    }

    /**
     * Determines if the storage cache is enabled for a particular key.
     * The cache is enabled if the property is not set.
     * @param cacheKey the key of the cache area
     */
    static boolean isStorageCacheEnabled(String cacheKey) {
        String enabled = getInstance().getProperty(cacheKey + ".storage.cache.enabled");
        // A set value enables the cache only if it is "true" in any letter case. Any other text,
        // including an empty value, disables it.
        return (enabled == null) ? true : Boolean.valueOf(enabled);
    }

    /**
     * Returns the maximum length of the queue for TRS requests.
     * @return the maximum length of the queue for TRS requests
     */
    static int getTrsRequestQueueCapacity() {
        return getPropertyInt("trs.request.queue.capacity", 1000);
    }

    /**
     * Returns the maximum number of TRS change log requests allowed in a single
     * transaction.
     * @return the maximum number of TRS change log requests allowed in a single
     * transaction
     */
    static int getTrsTransactionLimit() {
        return getPropertyInt("trs.transaction.limit", 100);
    }

    /**
     * Returns the size of the TRS log which triggers an asynchronous truncate to start.
     * @return the size of the TRS log which triggers an asynchronous truncate to start
     */
    static int getTrsTruncateBacklogThreshold() {
        return getPropertyInt("trs.truncate.backlog.threshold", 100);
    }

    /**
     * Returns the request duration threshold, in seconds, for TRS truncation.
     * @return the request duration threshold, in seconds, for TRS truncation
     */
    static int getTrsTruncateRequestSecondsThreshold() {
        return getPropertyInt("trs.truncate.request.seconds.threshold", 30);
    }

    /**
     * Returns the TRS backlog size that causes an informational message to be logged.
     * @return the TRS backlog size that causes an informational message to be logged
     */
    static int getTrsBacklogForInfo() {
        return getPropertyInt("trs.backlog.for.info", 100);
    }

    /**
     * Returns the maximum number of threads that can be used for issuing
     * resource requests.
     * @return the maximum number of threads that can be used for issuing
     * resource requests
     */
    static int getTrsMaximumResourceRequestThreads() {
        return getPropertyInt("trs.maximum.resource.request.threads", 4);
    }

    /**
     * Returns the TRS request processing duration threshold, in milliseconds.
     * If the duration exceeds this it is logged at the info level.
     * @return the TRS request processing duration threshold, in milliseconds
     */
    static long getTrsRequestDurationMillisecondsForInfo() {
        // The 1000L factor makes the multiplication long, so large second counts do not overflow
        // int. The default 120 gives 120000.
        return 1000L * getPropertyInt("trs.request.duration.seconds.for.info", 120);
    }

    /**
     * Returns the time, in milliseconds, to expire cached ontology properties.
     * @return the time, in milliseconds, to expire cached ontology properties
     */
    static long getOntologyPropertyCacheExpiryMilliseconds() {
        // The default of 60 seconds gives 60000 milliseconds.
        return 1000L * getPropertyInt("ontology.properties.cache.expiry.seconds", 60);
    }

    /**
     * Returns the value of a property given a locale set in LocaleContext.
     * If the property is missing, an error is logged, no exception is thrown,
     * and the key surrounded by '!' is returned.
     * @param key the key of the property
     * @return the value of a property
     */
    public static String getPropertyForClientLocale(String key) {

        try {
            // ResourceBundle falls back through less specific locales to the base productdef
            // bundle.
            ResourceBundle clientBundle = ResourceBundle.getBundle(BUNDLE_NAME, LocaleContext.getFromThreadLocal());
            return clientBundle.getString(key);
        } catch (MissingResourceException e) {
            new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, e.getMessage()).log();
            // A missing key or bundle yields the key wrapped in '!', so "title" becomes "!title!".
            return new StringBuilder().append('!').append(key).append('!').toString();
        }
    }
}
