/*
 * Maps each message constant to entries in the "messages" resource bundle. The constructor reads
 * the main text, takes an id and a severity from it, and reads a required for-user flag plus
 * optional explanation and user-action texts. Server-side getters use the texts cached at
 * construction from the default-locale bundle. Client-side getters reload the bundle on each call
 * for the thread's locale. Every returned format, and the log message, gets keywords from the
 * bundle's "$keyword" entries, overridden by configured product names unless the default name is
 * forced.
 */
package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.productdefapi.productRename.ProductNameUtil;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.MessageKeywordReplacer;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Definitions for all the product definition service error messages.
 */
public enum ErrorDefinition {
   
   INTERNAL_ERROR_FOR_LOG,
   
   INTERNAL_ERROR_FOR_USER,
   
   RESOURCE_MISSING_REQUIRED_DATA,
   
   RESOURCE_STATEMENT_NOT_OBJECT_RESOURCE,
   
   RESOURCE_STATEMENT_NOT_OBJECT_LITERAL,
   
   COULD_NOT_DELETE_RESOURCE,
   
   COULD_NOT_CREATE_RESOURCE,
   
   COULD_NOT_UPDATE_RESOURCE,
   
   COULD_NOT_CREATE_STORAGE_AREA,

   COULD_NOT_DELETE_STORAGE_AREA,
   
   RDF_NAMESPACE_CONFLICT,
   
   COULD_NOT_GET_STORAGE_AREA,

   INVALID_RDF_TYPE,

   COULD_NOT_GET_RESOURCE,
   
   RESOURCE_DOES_NOT_EXIST,
   
   CANNOT_DERIVE_FROM_MUTABLE,
   
   CANNOT_DERIVE_FROM_NON_TIP_VERSION,
   
   MISMATCHING_ETAG,

   RESOURCE_HAS_MULTIPLE_STATEMENTS,

   RDF_RESOURCE_IS_NOT_OF_EXPECTED_TYPE,

   BRANCH_ALREADY_EXISTS,

   CONCEPT_DOES_NOT_MATCH_PART,

   CANNOT_MODIFY_AN_IMMUTABLE_OBJECT,
   
   QUERY_INDEXER_TOOK_TOO_LONG,
   
   RESERVED_PREDICATE,
   
   UNAUTHORIZED_FOR_JFS,
   
   CANNOT_DELETE_AN_IMMUTABLE_OBJECT,
   
   NAMED_COLLECTION_FOR_USER_DOES_NOT_EXIST,
   
   INVALID_RESOURCE_FOR_COLLECTION_MEMBER,

   RDF_NAMESPACE_ALREADY_DEFINED,

   TRANSACTION_ROLLBACK_FAILED,
   
   TRANSACTION_COMMIT_FAILED,

   RESOURCE_STATEMENT_OBJECT_LITERAL_INCORRECT_DATATYPE,

   RESOURCE_IS_NOT_OF_EXPECTED_TYPE,

   ENUMERATION_MEMBER_ALREADY_EXISTS,

   DIMENSION_MUST_HAVE_TITLE_FOR_LOG,

   ENUMERATION_VALUE_MUST_HAVE_TITLE_FOR_LOG,

   ENUMERATION_VALUE_USED_FOR_DIFFERENT_DIMENSION,

   EXISTING_ENUMERATION_VALUE_USED_WITH_NEW_DIMENSION,

   DIMENSION_NAME_IS_NOT_UNIQUE_FOR_SCOPE,

   ENUMERATION_VALUE_TITLE_IS_NOT_UNIQUE_FOR_DIMENSION,

   VVC_CONFIGURATION_SPACE_FOR_RELM_NOT_DEFINED,

   VVC_CONFIGURATION_SPACE_FOR_RELM_ALREADY_SET,

   STORAGE_AREA_ALREADY_EXISTS,
   
   STORAGE_AREA_CREATED,
   
   BUILT_IN_RESOURCE_CREATED,

   INVALID_LAST_MODIFIED_HEADER,

   COULD_NOT_LOAD_PROPERTIES,
   
   MISSING_PROPERTY,
   
   INVALID_PROPERTY_VALUE,
   
   REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE, 
   
   VVC_ROOT_SERVICE_NOT_AVAILABLE,
   
   USING_VVC_ROOT_SERVICE,
   
   NOT_INSTALLED,

   UPGRADE_THREAD_STARTED,
   
   UPGRADE_THREAD_COMPLETED_SUCCESSFULLY,
   
   UPGRADE_THREAD_FINISHED_WITH_ERROR,
   
   UPGRADE_STEP_STARTED,

   UPGRADE_STEP_COMPLETED,
   
   UPGRADE_STEP_RESOURCES_CREATED,
   
   UPGRADE_STEP_RESOURCES_MODIFIED,
   
   UPGRADE_STEP_RESOURCES_DELETED,
   
   UPGRADE_RETRY,
   
   PROJECT_CONTEXT_REQUIRED_BUT_MISSING,
   
   PART_NOT_OWNED_BY_ITEM_VERSION,

   IMPORT_IS_MISSING_REFERENCED_RESOURCE,
   
   MULTIPLE_RESOURCES_WITH_TYPE_AND_IDENTIFIER,
   
   IMPORT_PRODUCT_IDENTIFIER_MATCHES_CONCEPT_IDENTIFIER,
   
   IMPORT_PRODUCT_UNRESOLVED_IDENTIFIER_REFERENCE,
   
   IMPORT_PRODUCT_INVALID_PREDECESSOR_CONCEPT,
   
   IMPORT_PRODUCT_INVALID_CONCEPT_IDENTIFIER_FOR_EXISTING_PREDECESSOR,
   
   IMPORT_DATA_DOES_NOT_CONTAIN_ANY_PRODUCTS,
   
   IMPORT_CREATED_PRODUCTS,
   
   IMPORT_SKIPPED_PRODUCTS,
   
   IMPORT_CREATED_PD_RESOURCES,
   
   EXPORTED_PRODUCTS,
   
   IMPORT_DATA_IS_NOT_VALID,
   RESOURCE_RDF_CONTENT_IS_NOT_VALID,
   RESOURCE_CONTENTION,
   BRANCH_ALREADY_EXISTS_FOR_USER,
   DIMENSION_IS_MISSING_NAME_FOR_USER,
   DIMENSION_NAME_IS_NOT_UNIQUE,
   DIMENSION_VALUE_IS_MISSING_FOR_USER,
   DIMENSION_VALUE_IS_NOT_UNIQUE_FOR_DIMENSION_FOR_USER,
   PRODUCT_IS_NOT_LATEST_VERSION_ON_BRANCH,
   MORE_THAN_ONE_TIP_VERSION,
   /**
    * Overrides isForUserException to return false whatever the bundle's for-user flag says;
    * JTS_REQUEST_FAILED and LQE_REQUEST_FAILED below do the same.
    */
   VVC_REQUEST_FAILED {
      @Override
      public boolean isForUserException(){ return false; }
   },
   VVC_RESOURCE_DOES_NOT_EXIST,
   JTS_REQUEST_FAILED {
      @Override
      public boolean isForUserException(){ return false; }
   },
   PD_RESOURCE_DOES_NOT_EXIST,
   PRODUCT_WAS_DELETED,
   JTS_QUERY_INDEXER_TOOK_TOO_LONG,
   VVC_QUERY_INDEXER_TOOK_TOO_LONG,
   CANNOT_MODIFY_IMMUTABLE_PRODUCT,
   BRANCH_DOES_NOT_EXIST,
   PRODUCT_HAS_BEEN_MODIFIED_SINCE_VIEWED,
   CANNOT_DELETE_CHECKED_IN_PRODUCT,
   CANNOT_DELETE_RESOURCE_BECAUSE_SOLE_VERSION_USED_BY_IMMUTABLE_PARENT_ITEM_VERSION,
   CANNOT_DELETE_PRODUCT_BECAUSE_SOLE_VERSION_USED_BY_IMMUTABLE_PARENT_PRODUCT,
   CANNOT_DELETE_CONFIGURATION_BECAUSE_SOLE_VERSION_USED_BY_IMMUTABLE_PARENT_PRODUCT,
   CANNOT_DELETE_BASELINE,
   PD_API_OPERATION_ERROR,
  DIMENSION_IS_FOR_DIFFERENT_ITEM,
  CANNOT_MODIFY_EXISTING_DIMENSION_OR_DIMENSION_VALUE_FOR_BRANCH_OPERATION,
  SAVED_QUERY_DOES_NOT_EXIST,
  SAVED_QUERY_HAS_BEEN_MODIFIED_SINCE_VIEWED,
  ENUMERATION_MEMBER_LABEL_IS_NOT_UNIQUE_FOR_LOG, 
  ENUMERATION_MEMBER_LABEL_IS_NOT_UNIQUE_FOR_USER,
  NO_LQE_SERVICE_FOR_USER,
  LQE_REQUEST_FAILED {
     @Override
     public boolean isForUserException(){ return false; }
  },
  LQE_USER_NOT_AUTHORIZED,
  EXTERNAL_ENUMERATION_HAS_NO_LABEL,
  EXTERNAL_ENUMERATION_DOES_NOT_EXIST,
  UPGRADE_STEP_FAILED,
  TRS_BACKLOG,
  TRS_UPDATE_REQUEST_DURATION,
  CACHED_ONTOLOGY_PROPERTIES_EXPIRED,
  PART_IS_NOT_MEMBER_OF_CONFIGURATION_FOR_LOG,
  CONFIGURATION_VERSION_IS_IMMUTABLE_FOR_LOG,
  CONFIGURATION_VERSION_IS_IMMUTABLE_FOR_USER,
  VVC_CONFIGURATION_FUNCTION_RESOLVED_VERSION_DOES_NOT_EXIST,
  NO_BINDING_FOR_PART_IN_CONFIGURATION_VERSION,
  CONFIGURATION_VERSION_IS_ALREADY_A_BASELINE_FOR_LOG,
  CONFIGURATION_VERSION_IS_ALREADY_A_BASELINE_FOR_USER,
  REACHED_MAXIMUM_ATTEMPTS_TO_CHECKIN_MUTABLE_ITEM_VERSIONS_FOR_BASELINE,
  CANNOT_CREATE_BASELINE_BRANCH_PINNED_WHILE_MUTABLE_FOR_LOG,
  CANNOT_CREATE_BASELINE_BRANCH_PINNED_WHILE_MUTABLE_FOR_USER,
  CONFIGURATION_VERSION_HAS_BEEN_MODIFIED_SINCE_VIEWED,
  CANNOT_MOVE_PART_TO_ITS_EXISTING_OWNER,
  VERSIONED_RESOURCE_IS_NOT_BOUND_IN_CONFIGURATION_VERSION,
  CONFIGURATION_VERSION_IS_NOT_A_BASELINE,
  CONFIGURATION_WAS_DELETED,
  BINDING_FOR_PART_CONTEXT_IS_FOR_A_CONFIGURATION_VERSION,
  BINDING_FOR_PART_CONTEXT_IS_FOR_AN_ITEM_VERSION,
  BINDING_FOR_PART_CONTEXT_IS_EMPTY,
  DIMENSION_VALUE_ORDERING_CIRCULARITY,
  TRS_UPDATER_STARTED,
  TRS_UPDATER_STOPPED,
  VVC_SKIP_MAPPINGS_NOT_ENABLED_FOR_LOG,
  VVC_REQUEST_FAILED_FOR_LOG,
  NO_TRS_LICENSE,
  CONFIGURATION_TO_EXPORT_HAS_NO_PRODUCTS,
  COULD_NOT_ACQUIRE_LOCK_WITHIN_TIME,
  ITEM_VERSION_CANNOT_BE_ADDED_AS_CHILD_OF_ANY_VERSION_OF_SAME_ITEM,
  CONFIGURATION_VERSION_CANNOT_BE_ADDED_AS_MEMBER_OF_ANY_VERSION_OF_SAME_CONFIGURATION,
  PRODUCT_CANNOT_BE_ADDED_AS_CHILD_OF_SAME_PRODUCT,
  PRODUCT_CONFIGURATION_CANNOT_BE_ADDED_AS_MEMBER_OF_SAME_CONFIGURATION
  ;
  /**
   * Static switch read on every keyword lookup; when true, product names from ProductNameUtil are
   * never merged, so only the bundle's own keyword values apply.
   */
  static private boolean IS_FORCED_DEFAULT_PRODUCT_NAME = false;
   
  /**
   * Suffixes appended to a constant's name to form its related property keys, e.g. for
   * RESOURCE_CONTENTION the explanation key is "RESOURCE_CONTENTION$explanation".
   */
  final static String EXPLANATION_SUFFIX = "$explanation";
  final static String FOR_USER_SUFFIX = "$forUser";
  final static String USER_ACTION_SUFFIX="$useraction";
  
  private final static String BUNDLE_NAME = "messages";
  /**
   * Any bundle key ending with this suffix defines a keyword, named by the key with the suffix
   * removed.
   */
  final static String KEYWORD_SUFFIX = "$keyword";
   
  /**
   * Filled lazily by getResourceBundle, which the constants call while being built. Enum constants
   * are initialized before this field's own "= null" initializer runs, so the first later call
   * loads the bundle again.
   */
  private static ResourceBundle BUNDLE = null;
  
  /**
   * Raw default-locale texts captured in the constructor before keyword replacement; explanation
   * and user action stay null when the bundle has no such entry.
   */
  private String mainServerFormat;
  private String explanationServerFormat;
  private String userActionServerFormat;
  
  /**
   * Value of the "$forUser" property parsed with Boolean.valueOf, so any text other than a
   * case-insensitive "true" yields false.
   */
  private boolean forUser;
  
  private Severity severity;
  
  private String id;
  
  /**
   * Runs once per constant during class initialization. getString throws MissingResourceException
   * for a missing main or "$forUser" entry, which aborts initialization of the whole enum. Misses
   * for the optional explanation and user action are swallowed.
   */
  private ErrorDefinition() {
      ResourceBundle bundle = getResourceBundle();
      mainServerFormat = bundle.getString(name());
      // the message id is the text before the first space; its last character gives the severity
      int indexOfFirstSpace = mainServerFormat.indexOf(' ');
      // Rejects both a value with no space (index -1) and one starting with a space (index 0),
      // since either leaves no id; e.g. "X100E Text" gives id "X100E".
      if(indexOfFirstSpace < 1) {
        throw new IllegalStateException("The property value for " + name() + " is invalid.");
      }
      this.id = mainServerFormat.substring(0, indexOfFirstSpace);
      this.severity = getSeverityFromId(id);
      
      this.forUser = Boolean.valueOf(bundle.getString(name() + FOR_USER_SUFFIX)).booleanValue();
      try{
         explanationServerFormat = bundle.getString(name()+EXPLANATION_SUFFIX);
      } catch(MissingResourceException e){}
      try{
         userActionServerFormat = bundle.getString(name()+USER_ACTION_SUFFIX);
      } catch(MissingResourceException e){}
  }
  
  /**
   * Synchronized so concurrent first callers share one cached default-locale bundle.
   */
  static synchronized ResourceBundle getResourceBundle(){
    if(BUNDLE == null) {
       BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    }
    return BUNDLE;
  }
  
  /**
   * Only a last character of 'I', 'W' or 'E' is accepted, so "X100E" maps to ERROR. Any other
   * character throws, and when called from the constructor that fails enum initialization.
   */
  private Severity getSeverityFromId(String id) {
     char idChar = id.charAt(id.length()-1);
     
     switch(idChar) {
     case 'I': return Severity.INFORMATION;
     case 'W': return Severity.WARNING;
     case 'E': return Severity.ERROR;
     default: throw new IllegalArgumentException("id is missing valid severity character");
     }
  }
  
  public Severity getSeverity(){
    return severity;
  }
  
  public String getId(){
    return id;
  }
  
  public boolean isForUser(){
    return forUser;
  }
  
  /**
   * Same as isForUser by default; constants that override it return false while isForUser still
   * reports the bundle flag.
   */
  public boolean isForUserException(){
     return forUser;
  }
  
  /**
   * Keywords are resolved on each call rather than at construction, so a later change of product
   * names or of the forced-default switch shows up in the result.
   */
  public String getMainFormatForServer(){
    return MessageKeywordReplacer.replaceKeywords(mainServerFormat, getKeywordValues(getResourceBundle()));
  }
  
  public String getMainFormatForClient(){
    return getClientPropertyValue(name(), true);
  }
  
  public String getExplanationFormatForServer(){
    if(explanationServerFormat == null){
      return null;
    }
    return MessageKeywordReplacer.replaceKeywords(explanationServerFormat, getKeywordValues(getResourceBundle()));
  }
  
  public String getExplanationFormatForClient(){
    return getClientPropertyValue(name() + EXPLANATION_SUFFIX, false);
  }
  
  public String getUserActionFormatForServer(){
    if(userActionServerFormat == null) {
      return null;
    }
    return MessageKeywordReplacer.replaceKeywords(userActionServerFormat, getKeywordValues(getResourceBundle()));
  }
  
  public String getUserActionFormatForClient(){
    return getClientPropertyValue(name() + USER_ACTION_SUFFIX, false);
  }
  
  /**
   * Loads the bundle on each call for the locale in LocaleContext's thread-local and takes keyword
   * values from that same localized bundle. A missing key or bundle gives "!KEY!" when required,
   * e.g. "!RESOURCE_CONTENTION!", and null otherwise.
   */
  private String getClientPropertyValue(String propertyName, boolean required){
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME,
          LocaleContext.getFromThreadLocal());
      return MessageKeywordReplacer.replaceKeywords(bundle
          .getString(propertyName), getKeywordValues(bundle));
    } catch (MissingResourceException e) {
      if (required) {
        return '!' + propertyName + '!';
      } else {
        return null;
      }
    }
  }
  
  /**
   * Builds a fresh map on each call, e.g. a key "name$keyword" becomes keyword "name" with that
   * entry's value. Product names from ProductNameUtil are added last with putAll, so they replace
   * bundle keywords of the same name. This happens only when the default name is not forced and
   * ProductNameUtil does not report the default name.
   */
  private Map<String,String> getKeywordValues(ResourceBundle bundle){
    Map<String,String> keywordValues = new HashMap<String,String>();
    for(String key : bundle.keySet()){
      if(key.endsWith(KEYWORD_SUFFIX)){
        String realKey = key.substring(0, key.length() - KEYWORD_SUFFIX.length());
        keywordValues.put(realKey, bundle.getString(key));
      }
    }

    if(!IS_FORCED_DEFAULT_PRODUCT_NAME && ProductNameUtil.isDefaultName() == false){
       keywordValues.putAll(ProductNameUtil.getNames());
    }
    
    return keywordValues;
  }
  
  /**
   * Joins the main text, then the explanation and user action when present, each on its own line,
   * and substitutes keywords once over the combined text.
   */
  String getMessageForLog(){
    StringBuilder result = new StringBuilder();
    result.append(mainServerFormat);
    if(explanationServerFormat != null){
      result.append('\n').append(explanationServerFormat);
    }
    if(userActionServerFormat != null){
      result.append('\n').append(userActionServerFormat);
    }
    
    Map<String, String> keywordValues = getKeywordValues(getResourceBundle());
    return MessageKeywordReplacer.replaceKeywords(result.toString(), keywordValues);
  }
  
  void addToErrorModel(Model errorModel, Resource errorResource){
    // Stores the raw main format, without keyword replacement, as a plain literal on the error
    // resource.
    errorModel.add(errorResource, RdfConstants.PD_EXT_ERROR_FORMAT.asProperty(), ResourceFactory.createPlainLiteral(mainServerFormat));
  }

  @Override
  public String toString() {
    return name() + " " + mainServerFormat;
  }

  /**
   * Affects every constant at once, since the flag is static and read on each keyword lookup.
   */
  public static void setForceDefaultProductName(boolean forceDefaultProductName) {
     IS_FORCED_DEFAULT_PRODUCT_NAME = forceDefaultProductName;
  }
}
