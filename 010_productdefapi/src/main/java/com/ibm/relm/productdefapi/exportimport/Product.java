package com.ibm.relm.productdefapi.exportimport;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.productdefapi.internal.ExportImportProduct;

import java.util.Collection;

/**
 * Product is a simple object that only holds data.
 */
public class Product extends ExportImportProduct {
	/**
	 * Creates an empty Product with no child products.
	 */
	public Product() {
		super();
	}

	/**
	 * Creates a Product with the a guid, concept guid, and title, and no child products.
	 */
	public Product(String guid, String conceptGuid, XmlLiteral title) {
		super(guid, conceptGuid, title);
	}

	/**
	 * Creates a Product with the a guid, concept guid, and title, and no child products.
	 */
	public Product(String guid, String conceptGuid, String title) {
		// Delegates so that both title forms go through the XmlLiteral constructor.
		this(guid, conceptGuid, new XmlLiteral(title, false));
	}

	/**
	 * Adds a product to the unpinned child products set.
	 * @param child The child product to add
	 */
	public void addUnpinnedChildProduct(Product child) {
		// Only the child's guid is passed on, so the child need not be in the same
		// ProductCollection. A null child throws NullPointerException before anything is added.
		addUnpinnedChildGuid(child.getGuid());
	}

	/**
	 * Adds several products to the unpinned child products set.
	 * @param childProducts The child products to add
	 */
	public void addUnpinnedChildProducts(Collection<Product> childProducts) {
		// Children are added one at a time with no rollback. If one add throws, the children
		// before it stay added.
		for (Product childProduct: childProducts) {
			addUnpinnedChildProduct(childProduct);
		}
	}

	/**
	 * Adds several products to the unpinned child products set.
	 * @param childProducts The child products to add
	 */
	public void addUnpinnedChildProducts(Product[] childProducts) {
		// Same as the Collection overload: if one add throws, the earlier adds are kept.
		for (Product childProduct: childProducts) {
			addUnpinnedChildProduct(childProduct);
		}
	}

	/**
	 * Removes a product from the unpinned child products set. It is an error to call this method if the product is not in the set.
	 * @param child The child product to remove
	 */
	public void removeUnpinnedChildProduct(Product child) {
		removeUnpinnedChildGuid(child.getGuid());
	}

	/**
	 * Removes several products from the unpinned child products set. It is an error to call this method if one of the products is not in the set.
	 * @param childProducts The child products to remove
	 */
	public void removeUnpinnedChildProducts(Collection<Product> childProducts) {
		// Removals run in order with no rollback. If one throws, the children before it are
		// already removed.
		for (Product childProduct: childProducts) {
			removeUnpinnedChildProduct(childProduct);
		}
	}

	/**
	 * Removes several products from the unpinned child products set. It is an error to call this method if one of the products is not in the set.
	 * @param childProducts The child products to remove
	 */
	public void removeUnpinnedChildProducts(Product[] childProducts) {
		// Same as the Collection overload: if one removal throws, the earlier removals are kept.
		for (Product childProduct: childProducts) {
			removeUnpinnedChildProduct(childProduct);
		}
	}

	/**
	 * Adds a product to the pinned child products set. It is an error to call this method if that product is already in the pinned child products set. As there are two types of child products, it *is* possible to call addPinnedChildProduct with the same parameters as a previous call to addUnpinnedChildProduct.
	 * @param child The child product to add
	 */
	public void addPinnedChildProduct(Product child) {
		// The pinned and unpinned sets are separate, so a guid already added as unpinned can also
		// be added here.
		addPinnedChildGuid(child.getGuid());
	}

	/**
	 * Adds several products to the pinned child products set. It is an error to call this method if one of the child products is already in the pinned child products set.
	 * @param childProducts The child products to add
	 */
	public void addPinnedChildProducts(Collection<Product> childProducts) {
		for (Product childProduct: childProducts) {
			addPinnedChildProduct(childProduct);
		}
	}

	/**
	 * Adds several products to the pinned child products set. It is an error to call this method if one of the child products is already in the pinned child products set.
	 * @param childProducts The child products to add
	 */
	public void addPinnedChildProducts(Product[] childProducts) {
		for (Product childProduct: childProducts) {
			addPinnedChildProduct(childProduct);
		}
	}

	/**
	 * Removes a product from the pinned child products set. It is an error to call this method if the product is not in the pinned child products set. As there are two types of child products, it *is* possible to call removePinnedChildProduct with the same parameters as a subsequent call to removeUnpinnedChildProduct.
	 * @param child The child product to remove
	 */
	public void removePinnedChildProduct(Product child) {
		removePinnedChildGuid(child.getGuid());
	}

	/**
	 * Removes several products from the pinned child products set. It is an error to call this method if one of the child products is not in the pinned child products set.
	 * @param childProducts The child products to remove
	 */
	public void removePinnedChildProducts(Collection<Product> childProducts) {
		for (Product childProduct: childProducts) {
			removePinnedChildProduct(childProduct);
		}
	}

	/**
	 * Removes several products from the pinned child products set. It is an error to call this method if one of the child products is not in the pinned child products set.
	 * @param childProducts The child products to remove
	 */
	public void removePinnedChildProducts(Product[] childProducts) {
		for (Product childProduct: childProducts) {
			removePinnedChildProduct(childProduct);
		}
	}

	/**
	 * Sets the predecessor product. This is a delayed initialization/write-once property. The predecessor cannot be replaced after it has been set.
	 * @param predecessor The predecessor product
	 */
	public void setPredecessor(Product predecessor) {
		// A null predecessor throws NullPointerException before the predecessor guid is touched.
		setPredecessorGuid(predecessor.getGuid());
	}

	/**
	 * Redeclared here so that ProductCollection can call it. ProductCollection is in this package
	 * but not in the superclass's package, and protected access includes the declaring class's
	 * package.
	 */
	@Override
	protected void addToModel(
			Model descriptionsModel,
			boolean createMissingReferencedObjects)
			throws ProductDefinitionException
	{
		super.addToModel(descriptionsModel, createMissingReferencedObjects);
	}

	/**
	 * Redeclared for the same reason as addToModel: ProductCollection.readProducts calls it.
	 */
	@Override
	protected void updateFromModel(
			Model descriptionsModel, Resource subjectResource,
			boolean createMissingReferencedObjects)
			throws ProductDefinitionException
	{
		super.updateFromModel(descriptionsModel, subjectResource, createMissingReferencedObjects);
	}

	@Override
	public String toString() {
		// Yields "Product(<guid>, <title>)", using the title as a string.
		return new StringBuilder("Product(").append(getGuid()).append(", ").
				 append(getTitleString()).append(")").toString();
	}
}
