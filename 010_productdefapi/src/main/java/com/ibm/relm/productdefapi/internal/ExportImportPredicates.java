package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.Uri;

/**
 * Contains the constants used throughout the PDM API bundle for the export / import models.
 *
 */
public final class ExportImportPredicates
{
	/**
	 * This is a holder of predicate constants and is never instantiated. Only PRODUCT and SHARED
	 * are public; the rest are visible only within this package.
	 */
	private ExportImportPredicates() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException("Do not instantiate");
	}

	/**
	 * Flags the object of the triple as being the top-most linked product in the hierarchy. Typically the object of the
	 * triple is a blank node, which itself has properties with predicate {@link #CHILD} (where the objects are blank
	 * nodes) in order to build up a hierarchy.
	 */
	public static final Uri PRODUCT = new Qname("pd_ext", "product");
	/**
	 * The ID of the item, relative to its predecessor / classification. When created this is copied to the
	 * {@link #CONCEPT_IDENTIFIER} predicate for any newly imported item (if no suitable item exists at the specified
	 * {@code conceptIdentifier} location).
	 */
	static final Uri CONCEPT_IDENTIFIER = new Qname("pd_ext", "conceptIdentifier");

	/**
	 * Used to denote that different key-value pairs relate to properties. Typically the key and value are objects of
	 * triples with the subject being a blank node with the predicate denoting the property's key, and the property's
	 * value being denoted by the object.
	 */
	static final Uri PROPERTY = new Qname("pd_ext", "property");

	/**
	 * Used to signify the predecessor of a {@code Product} / {@code Classification}.
	 */
	static final Uri PREDECESSOR_IDENTIFIER = new Qname("pd_ext", "predecessorIdentifier");

	/**
	 * The identifier of a child item, used instead of {@code CHILD} for classification items, or classification items
	 * that were named to match a {@code Product} when originally created.
	 */
	static final Uri CHILD_IDENTIFIER = new Qname("pd_ext", "childIdentifier");

	/**
	 * Used to denote that different blank nodes relate to children items when building up a hierarchy. These child
	 * items, which may be {@code Product}s or {@code Classification}s, have properties relating
	 * {@code pd-ext:predecessorIdentifier} with previous sibling items, and
	 * {@code <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>} linking to PDM specific types so that it is known
	 * whether they are {@code Products} or {@code Classifications}
	 */
	static final Uri CHILD = new Qname("pd_ext", "child");

	/**
	 * This flags a dimension value pair, where the {@link #DIMENSION_TITLE} predicate denotes the title of dimension,
	 * and the object defines the value of that dimension applied to the enclosing classification.
	 */
	static final Uri DIMENSION_VALUE_PAIR = new Qname("pd_ext", "dimensionValuePair");

	/**
	 * The title of a dimension. The actual object being the dimension value that will be applied to a
	 * {@code Classification} when being created.
	 */
	static final Uri DIMENSION_TITLE = new Qname("pd_ext", "dimensionTitle");

	/**
	 * Used to denote the name of the snapshot that originated the imported RDF export model.
	 */
	static final Uri SNAPSHOT_NAME = new Qname("pd_ext", "snapshotName");

	/**
	 * The predicate of a property of a {@code Product}. The definition of this is the subject of the triple.
	 */
	static final Uri PROPERTY_PREDICATE = new Qname("pd_ext", "predicate");

	/**
	 * The URI in the original store of an item for which the relative addressing scheme, used by
	 * {@link #CONCEPT_IDENTIFIER}, also works.
	 */
	static final Uri LINK = new Qname("pd_ext", "link");

	/**
	 * Flags that the classification or product within which it occurs requires new content loading from its
	 * rdfs:seeAlso link.
	 */
	static final Uri IMPORT_PENDING = new Qname("pd_ext", "importPending");

	/**
	 * Flags that the {@code Product} is shared.
	 */
	public static final Uri SHARED = new Qname("pd_ext", "shared");
}
