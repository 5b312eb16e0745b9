package com.ibm.relm.productdefapi.exportimport;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.productdefapi.internal.ExportImportPredicates;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ProductCollection is a collection of Products. It can be written out in RDF format.
 */
public class ProductCollection {
	/** The string code for the RDF/XML language */
	 public static final String RDF_XML = "RDF/XML";
	/** The string code for the Turtle language */
	 public static final String TURTLE = "TURTLE";
	 /**
	  * Language names are matched exactly and case-sensitively, so "turtle" is rejected.
	  */
	 private static final Set<String> RDF_LANGUAGES = new HashSet<>(Arrays.asList(RDF_XML, TURTLE));
	 /**
	  * Reading and writing use the same base, so relative URIs resolve on read against the base
	  * they were written with.
	  */
	 private static final String BASE_URL = "https://localhost:9443/relm";
	 /**
	  * Keyed by product guid, so the collection holds at most one product per guid. HashMap
	  * iteration order is unspecified, so the order of getProducts and getModel output is too.
	  */
	 private Map<String, Product> productForId = new HashMap<>();

	/**
	 * Each object of a PRODUCT statement becomes a new Product. A guid already in the collection,
	 * or a resource named by two PRODUCT statements, makes addProduct throw, and the products
	 * added before it remain.
	 */
	public void readProducts(Model model, boolean expectRelmPrefixes) throws ProductDefinitionException {
		List<Resource> productResources = getResourcesForAnySubjectAndSpecifiedPredicate(model, ExportImportPredicates.PRODUCT);
		for (Resource productResource : productResources) {
			Product product = new Product();
			// expectRelmPrefixes is passed as createMissingReferencedObjects.
			product.updateFromModel(model,  productResource, expectRelmPrefixes);
			this.addProduct(product);
		}
	}

	public void readProducts(Model model) throws ProductDefinitionException {
		readProducts(model, true);
	}

	private static List<Resource> getResourcesForAnySubjectAndSpecifiedPredicate(Model model, Uri uri) throws ProductDefinitionException {
		List<Resource> results = new ArrayList<Resource>();
		// The null subject and null object act as wildcards. The cast picks the RDFNode overload
		// of listStatements.
		for (StmtIterator stmtIterator = model.listStatements(null, uri.asProperty(), (RDFNode) null); stmtIterator.hasNext(); ) {
			Statement stmt = stmtIterator.next();
			RDFNode objectNode = stmt.getObject();
			if (objectNode.isResource()) {
				results.add(objectNode.asResource());
			} else {
				// A literal object aborts the whole read. All resources are gathered before any
				// Product is created, so nothing has been added to the collection yet.
				throw new ProductDefinitionUserException(Arrays.asList(
					new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID),
					new PdError(ErrorDefinition.RESOURCE_STATEMENT_NOT_OBJECT_RESOURCE,
							Arrays.asList(Uri.EMPTY.asUriString(),
							stmt.getSubject().toString(),
							stmt.getPredicate().toString())))
				);
			}
		}

		return results;
	}
	/**
	 * Load in the products from a file
	 * @param filename The name of the file to read in
	 * @param language The language of the file. Supported languages are: "RDF/XML" and "TURTLE"
	 * @throws IOException IOException
	 * @throws ProductDefinitionException 
	 */
	public void readProducts(String filename, String language) throws IOException, ProductDefinitionException {
		// Checked before the file is opened, so an unsupported language never touches the file.
		if (!RDF_LANGUAGES.contains(language)) {
			throw new IllegalArgumentException("Unsupported language");
		}

		Model model = ModelFactory.createDefaultModel();
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(filename);
			model.read(stream, BASE_URL, language);
			readProducts(model, true);
		} finally {
			// stream stays null if the FileInputStream constructor threw.
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Returns the products in the collection. This collection cannot be used to modify the products in the collection, such as by using the iterator remove() method. 
	 * @return An unmodifiable collection of products
	 */
	public Collection<Product> getProducts() {
		// This is a live view, so it reflects later adds and removes. The Product objects
		// themselves can still be changed.
		return Collections.unmodifiableCollection(productForId.values());
	}

	/**
	 * Returns the root product(s), i.e., ones that are not referenced as a child product by another product 
	 * @return A collection of root product(s)
	 */
	public Collection<Product> getRootProducts() {
		// First, let's build a set of all the children of all the products so we can exclude them
		Set<Product> children = new HashSet<>();
		for (Product product : productForId.values()) {
			// Child guids with no product in this collection are ignored. Products in a cycle all
			// count as children: with A→B and B→A, neither is a root.
			for (String childGuid : product.getAllUniqueChildGuids()) {
				Product child = productForId.get(childGuid);
				if (child != null) {
					children.add(child);
				}
			}
		}

		// Then, build a set of the root products
		Set<Product> rootProducts = new HashSet<>(productForId.values());
		rootProducts.removeAll(children);

		// Returns a new, modifiable set. Changing it does not affect the collection.
		return rootProducts;
	}
	
	/**
	 * Get the mapping of ids to products. This map cannot be used to modify the products in the map, such as by using the map remove() method. 
	 * @return An unmodifiable map
	 */
	public Map<String, Product> getProductsForIds() {
		return Collections.unmodifiableMap(productForId);
	}

	/**
	 * Adds a product to the collection. It is an error to call this if the product is already in the collection.
	 * @param product The product to add
	 */
	public void addProduct(Product product) {
		String id = product.getGuid();
		// A duplicate guid is rejected and the existing entry is kept.
		if (productForId.containsKey(id)) {
			throw new IllegalArgumentException("Product is already in collection");
		}
		
		productForId.put(id, product);
	}

	/**
	 * Adds several products to the collection. It is an error to call this if one of the products is already in the collection.
	 * @param products The products to add
	 */
	public void addProducts(Collection<Product> products) {
		for (Product product : products) {
			addProduct(product);
		}
	}

	/**
	 * Adds several products to the collection. It is an error to call this if one of the products is already in the collection.
	 * @param products The products to add
	 */
	public void addProducts(Product[] products) {
		for (Product product : products) {
			addProduct(product);
		}
	}

	/**
	 * Removes a product from the collection. It is an error to call this if the product is not in the collection.
	 * @param product The product to remove
	 */
	public void removeProduct(Product product) {
		String id = product.getGuid();
		if (productForId.containsKey(id)) {
			// Removal is by guid, so any product with the same guid as the stored one removes the
			// stored one.
			productForId.remove(id);
		} else {
			throw new IllegalArgumentException("Product is not in collection");
		}
	}

	/**
	 * Removes several products from the collection. It is an error to call this if one of the products is not in the collection.
	 * @param products The products to remove
	 */
	public void removeProducts(Collection<Product> products) {
		for (Product product : products) {
			removeProduct(product);
		}
	}

	/**
	 * Removes several products from the collection. It is an error to call this if one of the products is not in the collection.
	 * @param products The products to remove
	 */
	public void removeProducts(Product[] products) {
		for (Product product : products) {
			removeProduct(product);
		}
	}

	/**
	 * Gets the product with the given guid.
	 * @param id The guid of the product to get
	 * @return The product with the given guid, or null if there is none in the collection.
	 */
	public Product getProductForGuid(String id) {
		return productForId.get(id);
	}
	
	/**
	 * Gets a collection of products with the given title.
	 * @param title The title of products to get
	 * @return A collection of products with the given title. It may be empty if there are none with that title in the collection.
	 */
	public Collection<Product> getProductsWithTitle(XmlLiteral title) {
		List<Product> products = new ArrayList<>();

		for (Product product: productForId.values()) {
			// If a product's title is null, this throws NullPointerException.
			if (product.getTitle().equals(title)) {
				products.add(product);
			}
		}

		return products;
	}

	/**
	 * Get a collection of products whose title (as a String) matches the given String
	 * @param title The title of product to get, as a String
	 * @return A collection of products whose title matches the given String. It may be empty if there are none with that title in the collection.
	 */
	public Collection<Product> getProductsWithTitle(String title) {
		List<Product> products = new ArrayList<>();

		for (Product product: productForId.values()) {
			if (product.getTitleString().equals(title)) {
				products.add(product);
			}
		}

		return products;
	}

	/**
	 * Gets the product with a given title.
	 * @param title The title of the product to get.
	 * @return The product with the given name, or null if there is no product in the collection with that title.
	 * @throws IllegalStateException Thrown if there are multiple products with the given title in the collection
	 */
	public Product getProductWithTitle(String title) {
		// If two products share the title "X", getProductWithTitle("X") throws
		// IllegalStateException rather than picking one.
		Collection<Product> products = getProductsWithTitle(title);

		if (products.isEmpty()) {
			return null;
		} else if (products.size() > 1) {
			throw new IllegalStateException(new StringBuilder("More than one product with title \"").append(title).append('"').toString());
		} else {
			return products.iterator().next();
		}
	}

	/**
	 * Generate a Jena model of the products.
	 * @param writeRelmExtensions Passed on to each product when it is added to the model
	 * @return A Jena model containing the product(s)
	 * @throws ProductDefinitionException Thrown if a user error occurs
	 */
	public Model getModel(boolean writeRelmExtensions) throws ProductDefinitionException {
		Model model = ModelFactory.createDefaultModel();

		// Prefixes only change how the output is abbreviated, not the statements written.
		Map<String, String> nspaces = ProductDefinitionProperties.getNamespacesMap();
		model.setNsPrefix("rdf", nspaces.get("rdf"));
		model.setNsPrefix("dcterms", nspaces.get("dcterms"));
		model.setNsPrefix("pd_ext", nspaces.get("pd_ext"));
		model.setNsPrefix("prov", nspaces.get("prov"));

		for (Product product: productForId.values()) {
			// writeRelmExtensions is passed as createMissingReferencedObjects.
			product.addToModel(model, writeRelmExtensions);
		}

		return model;
	}

	/**
	 * Generate a Jena model of the product(s).
	 * @return A Jena model containing the product(s)
	 * @throws ProductDefinitionException Thrown if a user error occurs
	 */
	public Model getModel() throws ProductDefinitionException {
		return getModel(true);
	}

	/**
	 * Write the products in the collection to a file in RDF format.
	 * @param filename The file to write the product to
	 * @param language The language to write in. Supported languages are: "RDF/XML" and "TURTLE".
	 * @throws ProductDefinitionException Thrown if a user error occurs
	 * @throws IOException Thrown if there is an I/O error writing to the file
	 */
	public void writeRdf(String filename, String language) throws ProductDefinitionException, IOException {
		if (!RDF_LANGUAGES.contains(language)) {
			throw new IllegalArgumentException("Unsupported RDF language");
		}

		// The model is built before the file is opened, so a ProductDefinitionException leaves any
		// existing file untouched.
		Model model = getModel();

		FileOutputStream stream = new FileOutputStream(filename);
		try {
			model.write(stream, language, BASE_URL);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Return the number of products in the collection
	 */
	public int size() {
		return productForId.size();
	}
}
