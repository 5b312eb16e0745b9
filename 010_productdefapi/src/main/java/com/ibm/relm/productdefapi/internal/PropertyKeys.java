package com.ibm.relm.productdefapi.internal;

/**
 * Names of Java property keys.
 */
public final class PropertyKeys {

    /**
     * Cannot instantiate this class.
     */
    private PropertyKeys() throws UnsupportedOperationException
    {
        // Throwing here also blocks instantiation through reflection, which gets past the private
        // modifier.
        throw new UnsupportedOperationException("Do not instantiate."); //$NON-NLS-1$
    }

    /**
     * Each string is the key name that is looked up; renaming one changes the key that existing
     * settings must use.
     */
    public static final String NAMESPACES = "namespaces"; //$NON-NLS-1$

    public static final String PROPERTY_NAMESPACES = "propertyNamespaces"; //$NON-NLS-1$

    public static final String CONFIGURATION_VERSION_REQUIRED_PREDICATES = "configurationversion.requiredPredicates"; //$NON-NLS-1$

    public static final String ITEM_VERSION_REQUIRED_PREDICATES = "itemversion.requiredPredicates"; //$NON-NLS-1$

    public static final String ITEM_VERSION_COPY_PREDICATES_FOR_ITEM_SUBJECT = "itemversion.copy.predicates.itemSubject"; //$NON-NLS-1$

    public static final String CONFIGURATION_VERSION_COPY_PREDICATES_FOR_CONFIGURATION_SUBJECT = "configurationversion.copy.predicates.configurationSubject"; //$NON-NLS-1$

    /**
     * Maximum number of iterations in the If-Match retry loop.
     */
    public static final String IF_MATCH_MAX_ATTEMPTS = "ifmatch.maxattempts"; //$NON-NLS-1$

    /**
     * Maximum number of milliseconds to wait for indexer.
     */
    public static final String QUERY_MAX_WAIT_MS_FOR_INDEXER = "query.max.wait.ms.for.indexer"; //$NON-NLS-1$

    /**
     * Number of milliseconds to pause between evaluations.
     */
    public static final String QUERY_SLEEP_TIME_MS_SHORT = "query.sleep.ms.short"; //$NON-NLS-1$

    /**
     * Number of milliseconds to pause between evaluations when
     * QUERY_REDUCE_POLL_FREQUENCY_AFTER_MS milliseconds have passed.
     */
    public static final String QUERY_SLEEP_TIME_MS_LONG = "query.sleep.ms.long"; //$NON-NLS-1$

    /**
     * Sleep longer between evaluations after this many milliseconds have passed.
     */
    public static final String QUERY_REDUCE_POLL_FREQUENCY_AFTER_MS = "query.reduce.poll.frequency.after.ms"; //$NON-NLS-1$

    /**
     * Maximum number of attempts to retry.
     */
    public static final String API_TRANSACTION_MAX_RETRIES = "apiTransactionRetries"; //$NON-NLS-1$

    /**
     * Prefix of a property name to indicate the RDF predicates should not be logged
     * during an audit report. The RDF predicate URI is the rest of the property
     * name.
     */
    public static final String PREFIX_AUDIT_IGNORE_STATEMENTS = "audit.ignore."; //$NON-NLS-1$

    /**
     * Prefix of a property name to indicate the RDF predicates that should be
     * logged during an audit report when create events are enountered. The type of
     * resource for which created events are audited is the rest of the property
     * name.
     *
     * @see #AUDIT_NONSINGLETON_ITEM_VERSION
     */
    public static final String PREFIX_AUDIT_CREATE_STATEMENTS = "audit.create."; //$NON-NLS-1$

    /**
     * Name of the property under ItemVersion which may be audited for the first
     * write of the object.
     */
    public static final String AUDIT_NONSINGLETON_ITEM_VERSION = "audit.nonsingleton.ItemVersion"; //$NON-NLS-1$

    /**
     * Indicates whether a mock VVC server is used.
     */
    public static final String USE_MOCK_VVC_SERVER = "use.mock.vvc"; //$NON-NLS-1$

    /**
     * The value is in milliseconds, as the ".ms" ending of the key says.
     */
    public static final String LOCK_MAX_ACQUIRE_TIME_MILLIS = "lock.max.acquire.time.ms"; //$NON-NLS-1$

    /**
     * Indicates whether the debug service is enabled.
     */
    public static final String DEBUG_SERVICE_ENABLED = "debug.service.enabled"; //$NON-NLS-1$

    /**
     * Indicates whether the test service is enabled.
     */
    public static final String TEST_SERVICE_ENABLED = "test.service.enabled"; //$NON-NLS-1$

    /**
     * Indicates whether the MockVvcStorageManagement service is enabled.
     */
    public static final String MOCK_VVC_STORAGE_MANAGEMENT_SERVICE_ENABLED = "mock.vvc.storagemanagement.service.enabled"; //$NON-NLS-1$

    /**
     * Indicates whether the StorageManagement service is enabled.
     */
    public static final String STORAGE_MANAGEMENT_SERVICE_ENABLED = "storagemanagement.service.enabled"; //$NON-NLS-1$

    /**
     * Counts attempts. UPGRADE_RETRY_SLEEP_SECONDS below is in seconds, not milliseconds like the
     * query keys.
     */
    public static final String UPGRADE_MAX_NUMBER_OF_ATTEMPTS = "upgrade.max.number.of.attempts"; //$NON-NLS-1$

    public static final String UPGRADE_RETRY_SLEEP_SECONDS = "upgrade.retry.sleep.seconds"; //$NON-NLS-1$

    public static final String DIMENSION_SHARED_DISPLAYNAME = "dimension.shared.displayname"; //$NON-NLS-1$

    public static final String DIMENSION_LOCAL_DISPLAYNAME = "dimension.local.displayname"; //$NON-NLS-1$

    public static final String DIMENSION_VALUE_FORMAT = "dimension.value.format"; //$NON-NLS-1$

    public static final String DIMENSION_VALUE_SEPARATOR = "dimension.value.separator"; //$NON-NLS-1$

    /**
     * Translatable form of DIMENSION_SHARED_DISPLAYNAME; the local pair below follows the same
     * naming.
     */
    public static final String DIMENSION_SHARED_DISPLAYNAME_TRANSLATABLE = "dimension.shared.displayname.translatable"; //$NON-NLS-1$

    public static final String DIMENSION_LOCAL_DISPLAYNAME_TRANSLATABLE = "dimension.local.displayname.translatable"; //$NON-NLS-1$

    public static final String DISABLE_AUTOMATIC_UPGRADE = "disable.automatic.upgrade"; //$NON-NLS-1$

    /**
     * The unit is minutes, unlike the milliseconds of QUERY_MAX_WAIT_MS_FOR_INDEXER.
     */
    public static final String UPGRADE_INITIAL_MAX_WAIT_FOR_INDEXER_MINUTES = "upgrade.initial.max.wait.for.indexer.minutes"; //$NON-NLS-1$

    public static final String REDACT_TITLE = "redact.title"; //$NON-NLS-1$

    public static final String TRS_MAXIMUM_CHANGES_PER_CHANGELOG = "trs.maximum.changes.per.changelog"; //$NON-NLS-1$

    public static final String TRS_MAXIMUM_MEMBERS_PER_BASE = "trs.maximum.members.per.base"; //$NON-NLS-1$

    /**
     * The unit is days.
     */
    public static final String TRS_TRUNCATE_AFTER_DAYS = "trs.truncate.after.days"; //$NON-NLS-1$

    /**
     * Suffix appended to a Java interface class name to form the property name
     * for the storage cache maximum size of that class.
     */
    public static final String STORAGE_CACHE_MAX_SIZE_SUFFIX = ".storage.cache.max.size"; //$NON-NLS-1$

    /**
     * A suffix like STORAGE_CACHE_MAX_SIZE_SUFFIX. For an interface name X the full key is
     * "X.storage.cache.expiration.seconds". The suffix carries the leading dot, so X is given
     * without one.
     */
    public static final String STORAGE_CACHE_EXPIRATION_SECONDS_SUFFIX = ".storage.cache.expiration.seconds"; //$NON-NLS-1$

    /**
     * Appended the same way, giving "X.storage.cache.enabled".
     */
    public static final String STORAGE_CACHE_ENABLED_SUFFIX = ".storage.cache.enabled"; //$NON-NLS-1$

    /**
     * Appended the same way. The value is a percentage, as in
     * DIMENSION_AND_VALUE_NAME_CACHE_PERCENTAGE_STICKY.
     */
    public static final String STORAGE_CACHE_STICKY_PERCENTAGE_SUFFIX = ".storage.cache.sticky.percentage"; //$NON-NLS-1$

    /**
     * Maximum number of cache entries to hold in memory for dimension and value
     * names.
     */
    public static final String DIMENSION_AND_VALUE_NAME_CACHE_MAX_SIZE = "dimension.and.value.name.cache.max.size"; //$NON-NLS-1$

    /**
     * Lifetime in seconds of a cached name since the point of caching.
     */
    public static final String DIMENSION_AND_VALUE_NAME_CACHE_EXPIRATION_SECONDS = "dimension.and.value.name.cache.expiration.seconds"; //$NON-NLS-1$

    /**
     * Percentage of entries to protect from cache eviction for the name cache.
     */
    public static final String DIMENSION_AND_VALUE_NAME_CACHE_PERCENTAGE_STICKY = "dimension.and.value.name.cache.percentage.sticky"; //$NON-NLS-1$

    /**
     * The size of the requests queue to the background service which generates TRS
     * resources.
     */
    public static final String TRS_REQUEST_QUEUE_CAPACITY = "trs.request.queue.capacity"; //$NON-NLS-1$

    /**
     * The maximum number of change log updates to process in one transaction.
     */
    public static final String TRS_TRANSACTION_LIMIT = "trs.transaction.limit"; //$NON-NLS-1$

    /**
     * A count threshold. TRS_TRUNCATE_REQUEST_SECONDS_THRESHOLD below is the time-based one, in
     * seconds.
     */
    public static final String TRS_TRUNCATE_BACKLOG_THRESHOLD = "trs.truncate.backlog.threshold"; //$NON-NLS-1$

    public static final String TRS_TRUNCATE_REQUEST_SECONDS_THRESHOLD = "trs.truncate.request.seconds.threshold"; //$NON-NLS-1$

    /**
     * Report on backlog progress only after this many TRS requests are processed.
     */
    public static final String TRS_BACKLOG_FOR_INFO = "trs.backlog.for.info"; //$NON-NLS-1$

    /**
     * Report on backlog progress only after the processing of TRS requests for this
     * number of seconds.
     */
    public static final String TRS_REQUEST_DURATION_SECONDS_FOR_INFO = "trs.request.duration.seconds.for.info"; //$NON-NLS-1$

    /**
     * The maximum number of threads to use for a single request for TRS
     * resources.
     */
    public static final String TRS_MAXIMUM_RESOURCE_REQUEST_THREADS = "trs.maximum.resource.request.threads"; //$NON-NLS-1$

    /**
     * How often, in seconds, to refresh the cached ontology.
     */
    public static final String ONTOLOGY_PROPERTIES_CACHE_EXPIRY_SECONDS = "ontology.properties.cache.expiry.seconds"; //$NON-NLS-1$

    /**
     * The maximum number of attempts to check in item versions of members of a
     * baseline.
     */
    public static final String BASELINE_CHECKIN_ITEM_VERSIONS_MAX_NUMBER_OF_ATTEMPTS = "baseline.checkin.max.attempts"; //$NON-NLS-1$

    /**
     * Prefix of a property for an upgrade step.
     */
    public static final String UPGRADE_STEP_PREFIX = "upgrade.step."; //$NON-NLS-1$

}
