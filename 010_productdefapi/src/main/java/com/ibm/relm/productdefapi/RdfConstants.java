/*
 * Defines shared RDF vocabulary terms as static constants: short namespace prefix strings, and Uri
 * values each built as a Qname from one of those prefixes and a local name. The Uri constants are
 * created once, during class initialization, in declaration order, and are then read by other code
 * as predicates and class terms. At the end, RESERVED_PREDICATES gathers a chosen subset of these
 * Uri constants into a hash set for membership tests, and it depends on every field it names
 * having been initialized above it. The class cannot be instantiated.
 */
package com.ibm.relm.productdefapi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A collection of static definitions for commonly used namespace prefixes, predicates and other RDF terms and vocabularies.
 *
 */
public final class RdfConstants {
    // Namespace prefixes
    public static final String NAMESPACE_RDF = "rdf";

    /**
     * These strings are bare prefixes, not namespace IRIs; every Qname below pairs one of them
     * with a local name, so changing a prefix string changes every Uri built from it.
     */
    public static final String NAMESPACE_RDFS = "rdfs";

    public static final String NAMESPACE_DCTERMS = "dcterms";

    public static final String NAMESPACE_FOAF = "foaf";

    public static final String NAMESPACE_VVC = "vvc";

    public static final String NAMESPACE_OOTB = "ootb";

    public static final String NAMESPACE_LDP = "ldp";

    public static final String NAMESPACE_PROV = "prov";

    public static final String NAMESPACE_OWL = "owl";

    public static final String NAMESPACE_OSLC_CONFIG = "oslc_config";

    public static final String NAMESPACE_TRS = "trs";

    public static final String NAMESPACE_ACP = "acp";

    public static final String NAMESPACE_PD = "pd";

    public static final String NAMESPACE_JAZZ = "jazz";

    /**
     * pd and pd_ext are separate prefixes, so the same local name under each gives two distinct
     * terms, as with PD_BINDING and PD_EXT_BINDING or PD_VIEW_TYPE and PD_EXT_VIEW_TYPE.
     */
    public static final String NAMESPACE_PD_EXT = "pd_ext";

    public static final String NAMESPACE_XSD = "xsd";

    /**
     * Each Qname is stored in a field typed Uri, so Qname is a kind of Uri; the first argument is
     * a prefix constant and the second the local name, e.g. RDF_TYPE pairs "rdf" with "type".
     */
    public static final Uri RDF_TYPE = new Qname(NAMESPACE_RDF, "type");

    public static final Uri RDF_SUBJECT = new Qname(NAMESPACE_RDF, "subject");

    public static final Uri RDF_PREDICATE = new Qname(NAMESPACE_RDF, "predicate");

    public static final Uri RDF_OBJECT = new Qname(NAMESPACE_RDF, "object");

    public static final Uri RDF_FIRST = new Qname(NAMESPACE_RDF, "first");

    public static final Uri RDF_REST = new Qname(NAMESPACE_RDF, "rest");

    /**
     * Unlike the other rdf terms here, RDF_NIL and RDF_PROPERTY are not listed in
     * RESERVED_PREDICATES.
     */
    public static final Uri RDF_NIL = new Qname(NAMESPACE_RDF, "nil");

    public static final Uri RDF_PROPERTY = new Qname(NAMESPACE_RDF, "Property");

    public static final Uri RDF_VALUE = new Qname(NAMESPACE_RDF, "value");

    /**
     * None of the rdfs terms is listed in RESERVED_PREDICATES, while seven of the nine rdf terms
     * are.
     */
    public static final Uri RDFS_SUB_CLASS_OF = new Qname(NAMESPACE_RDFS, "subClassOf");

    public static final Uri RDFS_LABEL = new Qname(NAMESPACE_RDFS, "label");

    public static final Uri RDFS_COMMENT = new Qname(NAMESPACE_RDFS, "comment");

    public static final Uri RDFS_MEMBER = new Qname(NAMESPACE_RDFS, "member");

    public static final Uri RDFS_IS_DEFINED_BY = new Qname(NAMESPACE_RDFS, "isDefinedBy");

    /**
     * Title, description, references and isPartOf are left out of RESERVED_PREDICATES; the other
     * dcterms terms here, including the deprecated replaces, are in it.
     */
    public static final Uri DCTERMS_TITLE = new Qname(NAMESPACE_DCTERMS, "title");

    public static final Uri DCTERMS_IDENTIFIER = new Qname(NAMESPACE_DCTERMS, "identifier");

    public static final Uri DCTERMS_CREATED = new Qname(NAMESPACE_DCTERMS, "created");

    public static final Uri DCTERMS_CREATOR = new Qname(NAMESPACE_DCTERMS, "creator");

    public static final Uri DCTERMS_CONTRIBUTOR = new Qname(NAMESPACE_DCTERMS, "contributor");

    public static final Uri DCTERMS_DESCRIPTION = new Qname(NAMESPACE_DCTERMS, "description");

    public static final Uri DCTERMS_MODIFIED = new Qname(NAMESPACE_DCTERMS, "modified");

    public static final Uri DCTERMS_REFERENCES = new Qname(NAMESPACE_DCTERMS, "references");

    /**
     * Still referenced by RESERVED_PREDICATES, so deleting this field means editing that set as
     * well, or the class will not compile.
     */
    @Deprecated
    public static final Uri DCTERMS_REPLACES = new Qname(NAMESPACE_DCTERMS, "replaces");

    public static final Uri DCTERMS_IS_VERSION_OF = new Qname(NAMESPACE_DCTERMS, "isVersionOf");

    public static final Uri DCTERMS_IS_PART_OF = new Qname(NAMESPACE_DCTERMS, "isPartOf");

    /**
     * hasPart is reserved while its inverse-named isPartOf above is not.
     */
    public static final Uri DCTERMS_HAS_PART = new Qname(NAMESPACE_DCTERMS, "hasPart");

    /**
     * Constants with RDF_TYPE in the name use capitalized local names for classes, such as Person
     * here, while the others use lower-case property names.
     */
    public static final Uri FOAF_RDF_TYPE_PERSON = new Qname(NAMESPACE_FOAF, "Person");

    public static final Uri FOAF_NAME = new Qname(NAMESPACE_FOAF, "name");

    /**
     * The local name is "nick", not the longer form in the constant name, so searching data by the
     * constant name will not find it.
     */
    public static final Uri FOAF_NICKNAME = new Qname(NAMESPACE_FOAF, "nick");

    public static final Uri FOAF_MBOX = new Qname(NAMESPACE_FOAF, "mbox");

    public static final Uri FOAF_IMG = new Qname(NAMESPACE_FOAF, "img");

    public static final Uri OWL_RDF_TYPE_ONTOLOGY = new Qname(NAMESPACE_OWL, "Ontology");

    public static final Uri OWL_ONE_OF = new Qname(NAMESPACE_OWL, "oneOf");

    /**
     * No trs, acp, ldp, foaf or owl constant is listed in RESERVED_PREDICATES.
     */
    public static final Uri TRS_RDF_TYPE_TRACKED_RESOURCE_SET = new Qname(NAMESPACE_TRS, "TrackedResourceSet");

    public static final Uri TRS_BASE = new Qname(NAMESPACE_TRS, "base");

    /**
     * The local names of TRS_RDF_TYPE_CHANGELOG ("ChangeLog") and TRS_CHANGELOG ("changeLog")
     * differ only in the case of the first letter, so they are two separate terms.
     */
    public static final Uri TRS_RDF_TYPE_CHANGELOG = new Qname(NAMESPACE_TRS, "ChangeLog");

    public static final Uri TRS_CHANGELOG = new Qname(NAMESPACE_TRS, "changeLog");

    public static final Uri TRS_PREVIOUS = new Qname(NAMESPACE_TRS, "previous");

    public static final Uri TRS_CHANGES = new Qname(NAMESPACE_TRS, "changes");

    public static final Uri TRS_RDF_TYPE_CREATION = new Qname(NAMESPACE_TRS, "Creation");

    public static final Uri TRS_RDF_TYPE_MODIFICATION = new Qname(NAMESPACE_TRS, "Modification");

    public static final Uri TRS_RDF_TYPE_DELETION = new Qname(NAMESPACE_TRS, "Deletion");

    public static final Uri TRS_CHANGED = new Qname(NAMESPACE_TRS, "changed");

    /**
     * Shares the local name "order" with PD_EXT_ORDER but uses the trs prefix; only PD_EXT_ORDER
     * is reserved.
     */
    public static final Uri TRS_ORDER = new Qname(NAMESPACE_TRS, "order");

    public static final Uri TRS_CUTOFF_EVENT = new Qname(NAMESPACE_TRS, "cutoffEvent");

    public static final Uri TRS_RDF_TYPE_BASE = new Qname(NAMESPACE_TRS, "Base");

    public static final Uri TRS_NEXT_PAGE = new Qname(NAMESPACE_TRS, "nextPage");

    public static final Uri ACP_ACCESS_CONTROL = new Qname(NAMESPACE_ACP, "accessControl");

    public static final Uri LDP_AGGREGATE_CONTAINER = new Qname(NAMESPACE_LDP, "AggregateContainer");

    public static final Uri LDP_MEMBERSHIP_PREDICATE = new Qname(NAMESPACE_LDP, "membershipPredicate");

    /**
     * Of the vvc terms, concept, configuration, configurationSpace, dimension, enumerationValue,
     * foreignConfiguration, mutable and point are reserved; configuration_fake, timeOrder,
     * oneGreaterThan, version and the capitalized vvc class terms are not.
     */
    public static final Uri VVC_DIMENSION = new Qname(NAMESPACE_VVC, "dimension");

    public static final Uri VVC_ENUMERATION_VALUE = new Qname(NAMESPACE_VVC, "enumerationValue");

    public static final Uri VVC_CONFIGURATION = new Qname(NAMESPACE_VVC, "configuration");

    /**
     * The local name "configuration_fake" is a different string from "configuration", so this term
     * never coincides with VVC_CONFIGURATION.
     */
    public static final Uri VVC_CONFIGURATION_FAKE = new Qname(NAMESPACE_VVC, "configuration_fake");

    public static final Uri VVC_CONFIGURATION_SPACE = new Qname(NAMESPACE_VVC, "configurationSpace");

    public static final Uri VVC_POINT = new Qname(NAMESPACE_VVC, "point");

    public static final Uri VVC_CONCEPT = new Qname(NAMESPACE_VVC, "concept");

    /**
     * Shares the local name "mutable" with OSLC_CONFIG_MUTABLE under a different prefix; both are
     * in RESERVED_PREDICATES.
     */
    public static final Uri VVC_MUTABLE = new Qname(NAMESPACE_VVC, "mutable");

    public static final Uri VVC_TIME_ORDER = new Qname(NAMESPACE_VVC, "timeOrder");

    public static final Uri VVC_ONE_GREATER_THAN = new Qname(NAMESPACE_VVC, "oneGreaterThan");

    public static final Uri VVC_FOREIGN_CONFIGURATION = new Qname(NAMESPACE_VVC, "foreignConfiguration");

    public static final Uri VVC_VERSION = new Qname(NAMESPACE_VVC, "version");

    /**
     * Both prov terms are reserved.
     */
    public static final Uri PROV_WAS_REVISION_OF = new Qname(NAMESPACE_PROV, "wasRevisionOf");

    public static final Uri PROV_WAS_DERIVED_FROM = new Qname(NAMESPACE_PROV, "wasDerivedFrom");

    public static final Uri OSLC_CONFIG_VERSION_ID = new Qname(NAMESPACE_OSLC_CONFIG, "versionId");

    public static final Uri OSLC_CONFIG_MUTABLE = new Qname(NAMESPACE_OSLC_CONFIG, "mutable");

    /**
     * Unlike versionId and mutable, cmServiceProviders is not reserved.
     */
    public static final Uri OSLC_CONFIG_CM_SERVICE_PROVIDERS = new Qname(
            NAMESPACE_OSLC_CONFIG, "cmServiceProviders");

    /**
     * The local name "ConfigurationSpace" differs from VVC_CONFIGURATION_SPACE's
     * "configurationSpace" only in its first letter; the same pattern holds for Dimension, Point
     * and Configuration.
     */
    public static final Uri VVC_RDF_TYPE_CONFIGURATION_SPACE = new Qname(NAMESPACE_VVC,
            "ConfigurationSpace");

    public static final Uri VVC_RDF_TYPE_DIMENSION = new Qname(NAMESPACE_VVC, "Dimension");

    public static final Uri VVC_RDF_TYPE_MAPPING = new Qname(NAMESPACE_VVC, "Mapping");

    public static final Uri VVC_RDF_TYPE_POINT = new Qname(NAMESPACE_VVC, "Point");

    public static final Uri VVC_RDF_TYPE_CONFIGURATION = new Qname(NAMESPACE_VVC,
            "Configuration");

    /**
     * Item, Part, View, ItemVersion, Configuration and ConfigurationVersion are reserved; ViewType
     * and ViewVersion are not.
     */
    public static final Uri PD_RDF_TYPE_ITEM = new Qname(NAMESPACE_PD, "Item");

    public static final Uri PD_RDF_TYPE_PART = new Qname(NAMESPACE_PD, "Part");

    @Deprecated
    public static final Uri PD_RDF_TYPE_VIEW = new Qname(NAMESPACE_PD, "View");

    public static final Uri PD_RDF_TYPE_VIEW_TYPE = new Qname(NAMESPACE_PD, "ViewType");

    /**
     * Unlike the deprecated PD_RDF_TYPE_VIEW, this deprecated term is not referenced by
     * RESERVED_PREDICATES.
     */
    @Deprecated
    public static final Uri PD_RDF_TYPE_VIEW_VERSION = new Qname(NAMESPACE_PD, "ViewVersion");

    public static final Uri PD_RDF_TYPE_ITEM_VERSION = new Qname(NAMESPACE_PD, "ItemVersion");

    public static final Uri PD_RDF_TYPE_CONFIGURATION_VERSION = new Qname(NAMESPACE_PD,
            "ConfigurationVersion");

    /**
     * Local name "Configuration" versus PD_CONFIGURATION's "configuration": the first-letter case
     * alone separates the class term from the property.
     */
    public static final Uri PD_RDF_TYPE_CONFIGURATION = new Qname(NAMESPACE_PD,
            "Configuration");

    /**
     * Every pd_ext class term here is reserved except VvcAdmin.
     */
    public static final Uri PD_EXT_RDF_TYPE_BRANCH = new Qname(NAMESPACE_PD_EXT, "Branch");

    public static final Uri PD_EXT_RDF_TYPE_ENUMERATION = new Qname(NAMESPACE_PD_EXT,
            "Enumeration");

    /**
     * The local name is "EnumMember", matching the shorter form used by PD_EXT_ENUM_MEMBER's
     * "enumMember".
     */
    public static final Uri PD_EXT_RDF_TYPE_ENUMERATION_MEMBER = new Qname(NAMESPACE_PD_EXT,
            "EnumMember");

    public static final Uri PD_EXT_RDF_TYPE_COUNTER = new Qname(NAMESPACE_PD_EXT, "Counter");

    @Deprecated
    public static final Uri PD_EXT_RDF_TYPE_SNAPSHOT = new Qname(NAMESPACE_PD_EXT,
            "Snapshot");

    public static final Uri PD_EXT_RDF_TYPE_EXPORT_SUPPLEMENT = new Qname(NAMESPACE_PD_EXT,
            "ExportSupplement");

    public static final Uri PD_EXT_RDF_TYPE_NAMED_COLLECTION = new Qname(NAMESPACE_PD_EXT,
            "NamedCollection");

    public static final Uri PD_EXT_RDF_TYPE_VVC_ADMIN = new Qname(NAMESPACE_PD_EXT,
            "VvcAdmin");

    public static final Uri PD_EXT_RDF_TYPE_UPGRADE = new Qname(NAMESPACE_PD_EXT,
            "Upgrade");

    public static final Uri PD_EXT_RDF_TYPE_DIMENSION_SCOPE = new Qname(NAMESPACE_PD_EXT,
            "DimensionScope");

    public static final Uri PD_EXT_RDF_TYPE_SAVED_QUERY = new Qname(NAMESPACE_PD_EXT,
            "SavedQuery");

    public static final Uri PD_EXT_RDF_TYPE_EXTERNAL_ENUMERATIONS = new Qname(NAMESPACE_PD_EXT,
            "ExternalEnumerations");

    public static final Uri PD_EXT_RDF_TYPE_USER_CONTEXT = new Qname(NAMESPACE_PD_EXT,
            "UserContext");

    public static final Uri PD_EXT_RDF_TYPE_IMPORT_RESULT = new Qname(NAMESPACE_PD_EXT,
            "ImportResult");

    /**
     * Not listed in RESERVED_PREDICATES.
     */
    public static final Uri PD_EXT_AUDIT = new Qname(NAMESPACE_PD_EXT, "audit");

    public static final Uri PD_IS_VIEW_OF = new Qname(NAMESPACE_PD, "isViewOf");

    public static final Uri PD_ITEM = new Qname(NAMESPACE_PD, "item");

    @Deprecated
    public static final Uri PD_VIEW = new Qname(NAMESPACE_PD, "view");

    @Deprecated
    public static final Uri PD_VIEW_TYPE = new Qname(NAMESPACE_PD, "viewType");

    /**
     * Not reserved, whereas PD_VIEW_TYPE, with the same local name under pd, is.
     */
    @Deprecated
    public static final Uri PD_EXT_VIEW_TYPE = new Qname(NAMESPACE_PD_EXT, "viewType");

    public static final Uri PD_OWNER = new Qname(NAMESPACE_PD, "owner");

    public static final Uri PD_BINDING = new Qname(NAMESPACE_PD, "binding");

    public static final Uri PD_CONFIGURATION = new Qname(NAMESPACE_PD, "configuration");

    public static final Uri PD_CONFIGURATION_VERSION = new Qname(NAMESPACE_PD, "configurationVersion");

    public static final Uri PD_EXT_BRANCH = new Qname(NAMESPACE_PD_EXT, "branch");

    public static final Uri PD_EXT_ITEM_VERSION = new Qname(NAMESPACE_PD_EXT, "itemVersion");

    /**
     * Deprecated yet still referenced by RESERVED_PREDICATES, as are PD_VIEW, PD_VIEW_TYPE,
     * PD_EXT_VIEW, PD_EXT_CREATOR, PD_EXT_IMMUTABLE, PD_EXT_PINNED and the other deprecated pd and
     * pd_ext properties except PD_EXT_VIEW_TYPE.
     */
    @Deprecated
    public static final Uri PD_EXT_BINDING = new Qname(NAMESPACE_PD_EXT, "binding");

    public static final Uri PD_EXT_TIP_ITEM_VERSION = new Qname(NAMESPACE_PD_EXT,
            "tipItemVersion");

    @Deprecated
    public static final Uri PD_EXT_VIEW = new Qname(NAMESPACE_PD_EXT, "view");

    public static final Uri PD_EXT_ENUMERATION = new Qname(NAMESPACE_PD_EXT, "enumeration");

    public static final Uri PD_EXT_ENUM_MEMBER = new Qname(NAMESPACE_PD_EXT, "enumMember");

    @Deprecated
    public static final Uri PD_EXT_IMMUTABLE = new Qname(NAMESPACE_PD_EXT, "immutable");

    public static final Uri PD_EXT_DATE_BOUND = new Qname(NAMESPACE_PD_EXT, "dateBound");

    public static final Uri PD_EXT_SNAPSHOT = new Qname(NAMESPACE_PD_EXT, "snapshot");

    public static final Uri PD_EXT_SNAPSHOT_MEMBER = new Qname(NAMESPACE_PD_EXT,
            "snapshotMember");

    /**
     * The local name puts "root" first ("rootSnapshotMember"), the reverse of the constant name.
     */
    public static final Uri PD_EXT_SNAPSHOT_ROOT_MEMBER = new Qname(
            NAMESPACE_PD_EXT, "rootSnapshotMember");

    public static final Uri PD_EXT_SNAPSHOT_MEMBER_MADE_IMMUTABLE = new Qname(
            NAMESPACE_PD_EXT, "snapshotMemberMadeImmutable");

    @Deprecated
    public static final Uri PD_EXT_PINNED = new Qname(NAMESPACE_PD_EXT, "pinned");

    /**
     * Reserved together with the deprecated PD_EXT_PINNED.
     */
    public static final Uri PD_EXT_PIN_MODE = new Qname(NAMESPACE_PD_EXT, "pinMode");

    public static final Uri PD_EXT_NAMED_COLLECTION = new Qname(NAMESPACE_PD_EXT,
            "namedCollection");

    @Deprecated
    public static final Uri PD_EXT_FIRST_SNAPSHOT_NAME = new Qname(NAMESPACE_PD_EXT,
            "firstSnapshotName");

    public static final Uri PD_EXT_BRANCH_NAME = new Qname(NAMESPACE_PD_EXT, "branchName");

    public static final Uri PD_EXT_IS_IMPORTED = new Qname(NAMESPACE_PD_EXT, "isImported");

    public static final Uri PD_EXT_DIMENSIONS = new Qname(NAMESPACE_PD_EXT, "dimensions");

    public static final Uri PD_EXT_POINT_FOR_MAPPING = new Qname(NAMESPACE_PD_EXT,
            "pointForMapping");

    @Deprecated
    public static final Uri PD_EXT_DIMENSION_ENUMERATION_VALUE = new Qname(
            NAMESPACE_PD_EXT, "dimensionEnumerationValue");

    public static final Uri PD_EXT_VVC_ENUMERATION_VALUE_FOR_PURPOSE = new Qname(
            NAMESPACE_PD_EXT, "vvcEnumerationValueForPurpose");

    /**
     * vvcDimensionTitle, sharedDimension and vvcEnumerationValueTitle are not reserved;
     * vvcEnumerationValueForPurpose is.
     */
    public static final Uri PD_EXT_VVC_DIMENSION_TITLE = new Qname(NAMESPACE_PD_EXT,
            "vvcDimensionTitle");

    public static final Uri PD_EXT_SHARED_DIMENSION = new Qname(NAMESPACE_PD_EXT,
            "sharedDimension");

    public static final Uri PD_EXT_VVC_ENUMERATION_VALUE_TITLE = new Qname(
            NAMESPACE_PD_EXT, "vvcEnumerationValueTitle");

    public static final Uri PD_EXT_NEXT_BRANCH_NUMBER = new Qname(NAMESPACE_PD_EXT,
            "nextBranchNumber");

    /**
     * Not reserved, unlike PD_EXT_NEXT_BRANCH_NUMBER above.
     */
    public static final Uri PD_EXT_NEXT_MEMBER_NUMBER = new Qname(NAMESPACE_PD_EXT,
            "nextMemberNumber");

    public static final Uri PD_EXT_EXPLICITLY_UPDATED = new Qname(NAMESPACE_PD_EXT,
            "explicitlyUpdated");

    /**
     * Not listed in RESERVED_PREDICATES.
     */
    public static final Uri PD_EXT_EQUIVALENCE_ID = new Qname(NAMESPACE_PD_EXT,
            "equivalenceId");

    @Deprecated
    public static final Uri PD_EXT_CREATOR = new Qname(NAMESPACE_PD_EXT, "creator");

    public static final Uri PD_EXT_HISTORY_ROOT = new Qname(NAMESPACE_PD_EXT,
            "historyRoot");

    /**
     * historyRoot is reserved, but trsExposed, lastTrsOrder and trsBacklog are not.
     */
    public static final Uri PD_EXT_TRS_EXPOSED = new Qname(NAMESPACE_PD_EXT,
            "trsExposed");

    public static final Uri PD_EXT_ORDER = new Qname(NAMESPACE_PD_EXT, "order");

    public static final Uri PD_EXT_LAST_TRS_ORDER = new Qname(NAMESPACE_PD_EXT,
            "lastTrsOrder");

    public static final Uri PD_EXT_TRS_BACKLOG = new Qname(NAMESPACE_PD_EXT,
            "trsBacklog");
    
    /**
     * Local name "changeLog" matches TRS_CHANGELOG's, but the pd_ext prefix makes it a separate
     * term; likewise "trsBase" below is not trs:Base. None of the three counter terms is reserved.
     */
    public static final Uri PD_EXT_COUNTER_TRS_CHANGE_LOG = new Qname(NAMESPACE_PD_EXT,
            "changeLog");
    
    public static final Uri PD_EXT_COUNTER_TRS_CHANGE = new Qname(NAMESPACE_PD_EXT,
            "change");
    
    public static final Uri PD_EXT_COUNTER_TRS_BASE = new Qname(NAMESPACE_PD_EXT,
            "trsBase");

    public static final Uri PD_EXT_OWNER_VVC_ENUMERATION_VALUE = new Qname(
            NAMESPACE_PD_EXT, "ownerVvcEnumerationValue");

    /**
     * Not reserved, while PD_EXT_OWNER_VVC_ENUMERATION_VALUE above is.
     */
    public static final Uri PD_EXT_NEVER_MATCH_VVC_POINT = new Qname(
            NAMESPACE_PD_EXT, "neverMatchVvcPoint");

    public static final Uri PD_EXT_SAVED_QUERY = new Qname(NAMESPACE_PD_EXT,
            "savedQuery");

    /**
     * All six error terms, through httpRequest, are reserved.
     */
    public static final Uri PD_EXT_ERRORS = new Qname(NAMESPACE_PD_EXT, "errors");

    public static final Uri PD_EXT_ERROR_ID = new Qname(NAMESPACE_PD_EXT, "errorId");

    public static final Uri PD_EXT_ERROR_FORMAT = new Qname(NAMESPACE_PD_EXT, "errorFormat");

    public static final Uri PD_EXT_ERROR_ARGUMENTS = new Qname(NAMESPACE_PD_EXT,
            "errorArguments");

    /**
     * The local name drops the "error" part of the constant name: it is "httpResponse", and the
     * next one is "httpRequest".
     */
    public static final Uri PD_EXT_ERROR_HTTP_RESPONSE = new Qname(NAMESPACE_PD_EXT,
            "httpResponse");

    public static final Uri PD_EXT_ERROR_HTTP_REQUEST = new Qname(NAMESPACE_PD_EXT,
            "httpRequest");

    public static final Uri PD_EXT_PRIVATE_BASELINE = new Qname(NAMESPACE_PD_EXT,
            "privateBaseline");

    public static final Uri PD_EXT_HIGHEST_ORDERED_DIMENSION = new Qname(NAMESPACE_PD_EXT,
            "highestOrderedDimension");

    public static final Uri PD_EXT_BASELINE_NAME = new Qname(NAMESPACE_PD_EXT,
            "baselineName");

    /**
     * Both baseline terms are reserved.
     */
    public static final Uri PD_EXT_BASELINE_VVC_TIME_ORDER = new Qname(
            NAMESPACE_PD_EXT, "baselineVvcTimeOrder");

    public static final Uri PD_EXT_IS_PATCH = new Qname(NAMESPACE_PD_EXT, "isPatch");

    public static final Uri PD_EXT_POINT_FOR_MUTABLE_VERSION = new Qname(
            NAMESPACE_PD_EXT, "pointForMutableVersion");

    /**
     * Built from Arrays.asList into a HashSet, so listing a constant twice is harmless, and
     * lookups rely on the equals and hashCode of the Uri instances. This field must stay below
     * every constant it names: the qualified RdfConstants references compile even before their
     * declarations, but would read null during class initialization, and HashSet would accept that
     * null. Membership covers most pd and pd_ext terms plus selected rdf, dcterms, prov, vvc and
     * oslc_config terms, including class terms such as PD_RDF_TYPE_ITEM, not just properties.
     */
    public static final Set<Uri> RESERVED_PREDICATES = new HashSet<>(Arrays.asList(
            RdfConstants.DCTERMS_CONTRIBUTOR, RdfConstants.DCTERMS_CREATED, RdfConstants.DCTERMS_CREATOR,
            RdfConstants.DCTERMS_IDENTIFIER, RdfConstants.DCTERMS_HAS_PART,
            RdfConstants.DCTERMS_IS_VERSION_OF, RdfConstants.DCTERMS_MODIFIED,
            RdfConstants.DCTERMS_REPLACES, RdfConstants.OSLC_CONFIG_VERSION_ID,
            RdfConstants.OSLC_CONFIG_MUTABLE, RdfConstants.PD_BINDING,
            RdfConstants.PD_CONFIGURATION_VERSION, RdfConstants.PD_CONFIGURATION,
            RdfConstants.PD_IS_VIEW_OF, RdfConstants.PD_ITEM,
            RdfConstants.PD_OWNER, RdfConstants.PD_RDF_TYPE_CONFIGURATION_VERSION,
            RdfConstants.PD_RDF_TYPE_CONFIGURATION, RdfConstants.PD_RDF_TYPE_ITEM,
            RdfConstants.PD_RDF_TYPE_ITEM_VERSION, RdfConstants.PD_RDF_TYPE_VIEW,
            RdfConstants.PD_RDF_TYPE_PART, RdfConstants.PD_VIEW,
            RdfConstants.PD_VIEW_TYPE, RdfConstants.PD_EXT_BASELINE_NAME,
            RdfConstants.PD_EXT_BASELINE_VVC_TIME_ORDER, RdfConstants.PD_EXT_BINDING,
            RdfConstants.PD_EXT_BRANCH, RdfConstants.PD_EXT_BRANCH_NAME,
            RdfConstants.PD_EXT_CREATOR, RdfConstants.PD_EXT_DATE_BOUND,
            RdfConstants.PD_EXT_DIMENSIONS, RdfConstants.PD_EXT_DIMENSION_ENUMERATION_VALUE,
            RdfConstants.PD_EXT_ENUM_MEMBER, RdfConstants.PD_EXT_ENUMERATION,
            RdfConstants.PD_EXT_ERROR_ARGUMENTS, RdfConstants.PD_EXT_ERROR_FORMAT,
            RdfConstants.PD_EXT_ERROR_HTTP_REQUEST, RdfConstants.PD_EXT_ERROR_HTTP_RESPONSE,
            RdfConstants.PD_EXT_ERROR_ID, RdfConstants.PD_EXT_ERRORS,
            RdfConstants.PD_EXT_EXPLICITLY_UPDATED, RdfConstants.PD_EXT_FIRST_SNAPSHOT_NAME,
            RdfConstants.PD_EXT_HIGHEST_ORDERED_DIMENSION, RdfConstants.PD_EXT_HISTORY_ROOT,
            RdfConstants.PD_EXT_IMMUTABLE,
            RdfConstants.PD_EXT_IS_IMPORTED, RdfConstants.PD_EXT_IS_PATCH,
            RdfConstants.PD_EXT_ITEM_VERSION, RdfConstants.PD_EXT_NAMED_COLLECTION,
            RdfConstants.PD_EXT_NEXT_BRANCH_NUMBER, RdfConstants.PD_EXT_ORDER,
            RdfConstants.PD_EXT_OWNER_VVC_ENUMERATION_VALUE,
            RdfConstants.PD_EXT_PINNED, RdfConstants.PD_EXT_PIN_MODE,
            RdfConstants.PD_EXT_POINT_FOR_MAPPING,
            RdfConstants.PD_EXT_POINT_FOR_MUTABLE_VERSION, RdfConstants.PD_EXT_PRIVATE_BASELINE,
            RdfConstants.PD_EXT_RDF_TYPE_BRANCH, RdfConstants.PD_EXT_RDF_TYPE_COUNTER,
            RdfConstants.PD_EXT_RDF_TYPE_DIMENSION_SCOPE, RdfConstants.PD_EXT_RDF_TYPE_ENUMERATION,
            RdfConstants.PD_EXT_RDF_TYPE_ENUMERATION_MEMBER,
            RdfConstants.PD_EXT_RDF_TYPE_EXTERNAL_ENUMERATIONS,
            RdfConstants.PD_EXT_RDF_TYPE_EXPORT_SUPPLEMENT, RdfConstants.PD_EXT_RDF_TYPE_IMPORT_RESULT,
            RdfConstants.PD_EXT_RDF_TYPE_NAMED_COLLECTION,
            RdfConstants.PD_EXT_RDF_TYPE_SAVED_QUERY,
            RdfConstants.PD_EXT_RDF_TYPE_SNAPSHOT, RdfConstants.PD_EXT_RDF_TYPE_UPGRADE,
            RdfConstants.PD_EXT_RDF_TYPE_USER_CONTEXT,
            RdfConstants.PD_EXT_SAVED_QUERY, RdfConstants.PD_EXT_SNAPSHOT,
            RdfConstants.PD_EXT_SNAPSHOT_MEMBER, RdfConstants.PD_EXT_SNAPSHOT_MEMBER_MADE_IMMUTABLE,
            RdfConstants.PD_EXT_SNAPSHOT_ROOT_MEMBER, RdfConstants.PD_EXT_TIP_ITEM_VERSION,
            RdfConstants.PD_EXT_VIEW, RdfConstants.PD_EXT_VVC_ENUMERATION_VALUE_FOR_PURPOSE,
            RdfConstants.PROV_WAS_DERIVED_FROM, RdfConstants.PROV_WAS_REVISION_OF,
            RdfConstants.RDF_FIRST, RdfConstants.RDF_OBJECT, RdfConstants.RDF_PREDICATE,
            RdfConstants.RDF_REST, RdfConstants.RDF_SUBJECT, RdfConstants.RDF_TYPE,
            RdfConstants.RDF_VALUE, RdfConstants.VVC_CONCEPT, RdfConstants.VVC_CONFIGURATION,
            RdfConstants.VVC_CONFIGURATION_SPACE, RdfConstants.VVC_DIMENSION,
            RdfConstants.VVC_ENUMERATION_VALUE, RdfConstants.VVC_FOREIGN_CONFIGURATION,
            RdfConstants.VVC_MUTABLE, RdfConstants.VVC_POINT));

    /**
     * Private so no outside code can construct it; the throw also stops construction through
     * reflection or from within the class.
     */
    private RdfConstants() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Do not instantiate.");
    }
}
