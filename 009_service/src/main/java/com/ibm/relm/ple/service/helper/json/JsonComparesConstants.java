/*
 * Keys and fixed values used in the compare JSON trees built by JsonCompares. NAME, URI, LINK,
 * CHILDREN, ID and TYPE have the same strings as in JsonItemVersionConstants, so item JSON merged
 * into compare rows uses the same keys.
 */
package com.ibm.relm.ple.service.helper.json;

/**
 * constant strings in JSON returned from compare
 */
public class JsonComparesConstants {
    public static final String _IS_DELETED = "_isDeleted";
    public static final String ADD = "add";
    public static final String CHANGE = "change";
    public static final String CHILDREN = "children";
    public static final String CONTAINER = "container";
    /**
     * Its values are ADD, CHANGE and REMOVE, or "" for an unchanged product row.
     */
    public static final String DIFF_TYPE = "diffType";
    public static final String HIDDEN_TYPE = "hiddenType";
    public static final String ID = "id";
    public static final String IDENTIFIER = "identifier";
    public static final String ITEMS = "items";
    public static final String LABEL = "label";
    public static final String LEAF = "leaf";
    public static final String LINK = "link";
    public static final String NAME = "name";
    public static final String PRODUCT = "product";
    /**
     * Read back by JsonCompares to look up each product row's version in the resource cache.
     */
    public static final String RDF_ABOUT = "rdf:about";
    public static final String REMOVE = "remove";
    public static final String ROOT_CHILD = "rootChild";
    public static final String ROW_TYPE = "rowType";
    public static final String TREE1 = "tree1";
    public static final String TREE2 = "tree2";
    public static final String TYPE = "type";
    public static final String URI = "uri";

}
