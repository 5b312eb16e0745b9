/*
 * Defines the RDF property names that the product definition functional tests read from their test
 * scripts, each built as a Qname in the shared pd_test namespace. Every constant is a Uri, so
 * callers can turn it into a Jena property with asProperty() or pass it to PdTestActionArguments
 * methods such as validateArgument. The select query action shows how they are used: ARG_BINDING
 * links a query solution to its binding resources, and each binding carries either ARG_LITERAL or
 * ARG_RESOURCE. The class holds only static state and cannot be instantiated.
 */
package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.Uri;

/**
 * Local RDF constants used by the product definition functional tests.
 */
final class PdTestRdfConstants
{
  /**
   * Every constant below is built with this prefix, so changing it renames every term that test
   * scripts must use.
   */
  private static final String NAMESPACE_PDTEST = "pd_test";
  /**
   * The constructor throws rather than only being private, so even a reflective call cannot create
   * an instance.
   */
  private PdTestRdfConstants()
    throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException("Do not instantiate.");
  }
  
  static final Uri ACTION       = new Qname(NAMESPACE_PDTEST, "action");
  
  static final Uri NEXT_ACTION  = new Qname(NAMESPACE_PDTEST, "nextAction");

  static final Uri ACTION_NAME  = new Qname(NAMESPACE_PDTEST, "actionName");

  static final Uri SHOW_API_STATISTICS
                                = new Qname(NAMESPACE_PDTEST, "showApiStatistics");

  static final Uri ACCUMULATE_API_TIME
                                = new Qname(NAMESPACE_PDTEST, "accumulateApiTime");
  
  static final Uri BASE_RESULTS_FILENAME
                                = new Qname(NAMESPACE_PDTEST, "baseResultsFilename");

  /**
   * ARGUMENTS has no ARG_ prefix, unlike the argument names that follow it.
   */
  static final Uri ARGUMENTS    = new Qname(NAMESPACE_PDTEST, "arguments");

  static final Uri ARG_DEFINE_RESOURCE_NAME
                                = new Qname(NAMESPACE_PDTEST, "defineResourceName");

  static final Uri ARG_DEFINE_VIEW_RESOURCE_NAME
                                = new Qname(NAMESPACE_PDTEST, "defineViewResourceName");

  static final Uri ARG_DEFINE_MODEL_NAME
                                = new Qname(NAMESPACE_PDTEST, "defineModelName");
  
  static final Uri ARG_RDF_CONTENT     = new Qname(NAMESPACE_PDTEST, "rdfContent");
  
  /**
   * Shown actions pass it to validateArgument as a required argument, and the select query action
   * reads it as the URI value of a binding.
   */
  static final Uri ARG_RESOURCE     = new Qname(NAMESPACE_PDTEST, "resource");

  static final Uri ARG_MODEL_NAME   = new Qname(NAMESPACE_PDTEST, "modelName");

  static final Uri ARG_EXPECTED_FIRST_ERROR_NAME
                                = new Qname(NAMESPACE_PDTEST, "expectedFirstErrorName");

  static final Uri ARG_ITEM_VERSION = new Qname(NAMESPACE_PDTEST, "itemVersion");

  static final Uri ARG_VIEW_TYPE_NAME
                                = new Qname(NAMESPACE_PDTEST, "viewTypeName");

  static final Uri ARG_DIMENSION_NAME
                                = new Qname(NAMESPACE_PDTEST, "dimensionName");

  static final Uri ARG_DIMENSION_VALUE
                                = new Qname(NAMESPACE_PDTEST, "dimensionValue");

  static final Uri ARG_STATEMENT_SUBJECT
                                = new Qname(NAMESPACE_PDTEST, "statementSubject");

  static final Uri ARG_STATEMENT_PREDICATE
                                = new Qname(NAMESPACE_PDTEST, "statementPredicate");

  static final Uri ARG_STATEMENT_OBJECT
                                = new Qname(NAMESPACE_PDTEST, "statementObject");
  
  static final Uri ARG_MESSAGE
                                = new Qname(NAMESPACE_PDTEST, "message");
  
  static final Uri ARG_STATEMENT_OBJECT_RESOURCE_NAME
                                = new Qname(NAMESPACE_PDTEST, "statementObjectResourceName");
  
  /**
   * PdTestUpdateViewAction reads the pinned setting through getPinned, defaulting to
   * PinMode.UNPINNED.
   */
  static final Uri ARG_PINNED   = new Qname(NAMESPACE_PDTEST, "pinned");
  
  static final Uri ARG_PART     = new Qname(NAMESPACE_PDTEST, "part");

  static final Uri ARG_USER     = new Qname(NAMESPACE_PDTEST, "user");
  
  static final Uri ARG_TREE_WIDTHS
                                = new Qname(NAMESPACE_PDTEST, "treeWidths");
  
  static final Uri ARG_QUERY    = new Qname(NAMESPACE_PDTEST, "query");

  static final Uri ARG_QUERY_SOLUTION
                                = new Qname(NAMESPACE_PDTEST, "querySolution");

  /**
   * PdTestSelectQuery follows this property from each expected query solution to its binding
   * resources.
   */
  static final Uri ARG_BINDING  = new Qname(NAMESPACE_PDTEST, "binding");
  
  /**
   * In a binding this must not appear together with ARG_RESOURCE, and one of the two must be
   * present.
   */
  static final Uri ARG_LITERAL  = new Qname(NAMESPACE_PDTEST, "literal");
  
  static final Uri ARG_DIMENSION_NAME_VALUE_PAIR
                                = new Qname(NAMESPACE_PDTEST, "dimensionNameValuePair");
  
  static final Uri ARG_RENAME_ENTRY
                                = new Qname(NAMESPACE_PDTEST, "renameEntry");

  static final Uri ARG_RENAME_FROM
                                = new Qname(NAMESPACE_PDTEST, "renameFrom");

  static final Uri ARG_RENAME_TO= new Qname(NAMESPACE_PDTEST, "renameTo");

  static final Uri ARG_SHOW_TRS
                                = new Qname(NAMESPACE_PDTEST, "showTrs");
}
