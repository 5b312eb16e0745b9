package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.internal.AbstractPdRdfResource;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This resource holds statistics about the result of an import into a product definition.
 */
public class ImportResultResource extends AbstractPdRdfResource implements ImportStatistics {

    /**
     * These pd_ext predicates hold the import statistics, file name, error message and progress in
     * this resource's own model. The two URI predicates may carry many statements; the setters
     * keep the others to a single value.
     */
    private static final Uri NUMBER_OF_PRODUCTS_CREATED = new Qname("pd_ext",
        "numberOfProductsCreated"); // internal

    private static final Uri NUMBER_OF_PRODUCTS_SKIPPED = new Qname("pd_ext",
        "numberOfProductsSkipped"); // internal

    private static final Uri NUMBER_OF_PD_RESOURCES_CREATED =
            new Qname("pd_ext", "numberOfPdResourcesCreated"); // internal

    private static final Uri IMPORTED_ITEM_VERSION_URIS = new Qname("pd_ext",
        "itemVersionUris"); // internal

    private static final Uri IMPORTED_CONFIGURATION_VERSION_URIS =
            new Qname("pd_ext", "configurationVersionUris"); // internal

    private static final Uri IMPORTED_ROOT_ITEM_VERSION_URIS =
            new Qname("pd_ext", "rootItemVersionUris"); // internal

    private static final Uri ERROR_MESSAGE = new Qname("pd_ext",
        "errorMessage"); // internal

    private static final Uri IMPORT_FILENAME =
            new Qname("pd_ext", "importFilename"); // internal

    private static final Uri IMPORT_PROGRESS =
            new Qname("pd_ext", "importProgress"); // internal

    /**
     * Create an empty import result resource.
     */
    public ImportResultResource() {
        // The resource starts with Uri.EMPTY as its URI and its own fresh default model.
        super(RdfConstants.PD_EXT_RDF_TYPE_IMPORT_RESULT, Uri.EMPTY, ModelFactory.createDefaultModel());
        // The rdf:type statement is written into the model explicitly, so the model records the
        // import-result type.
        addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_IMPORT_RESULT);
    };

    /**
     * Create an import result resource, populated with the results of the import.
     * 
     * @param importResult the result of the import
     * @throws ProductDefinitionException thrown for a product definition-related problem
     */
    public ImportResultResource(ImportStatistics importResult) throws ProductDefinitionException {
        this(); // invoke the constructor above
        setImportStatistics(importResult);
    };

    /**
     * Set the import result instance into this resource
     * 
     * @param importResult the import result to persist in this instance
     * @throws ProductDefinitionException a problem occurred storing the import result in this instance
     */
    public void setImportStatistics(ImportStatistics importResult) throws ProductDefinitionException {
        // Old counts and URI lists are removed first, so a second call replaces the values instead
        // of adding to them. Error message and filename are left as they are.
        removeStatements(Arrays.asList(NUMBER_OF_PRODUCTS_CREATED, NUMBER_OF_PRODUCTS_SKIPPED,
            NUMBER_OF_PD_RESOURCES_CREATED, IMPORTED_ITEM_VERSION_URIS, IMPORTED_CONFIGURATION_VERSION_URIS,
            IMPORTED_ROOT_ITEM_VERSION_URIS));
        // Counts are stored as BigInteger typed literals, which getLongValue reads back with
        // ModelUtils.getBigIntegerFromLiteral.
        addStatementForObjectTypedLiteral(NUMBER_OF_PRODUCTS_CREATED,
            BigInteger.valueOf(importResult.getNumberOfProductsCreated()));
        addStatementForObjectTypedLiteral(NUMBER_OF_PRODUCTS_SKIPPED,
            BigInteger.valueOf(importResult.getNumberOfProductsSkipped()));
        addStatementForObjectTypedLiteral(NUMBER_OF_PD_RESOURCES_CREATED,
            BigInteger.valueOf(importResult.getNumberOfPdResourcesCreated()));
        // Each URI becomes its own statement under the same predicate. An empty set writes
        // nothing, which reads back as an empty set.
        for (Uri uri : importResult.getImportedItemVersionUris())
            addStatementForObjectUri(IMPORTED_ITEM_VERSION_URIS, uri);
        for (Uri uri : importResult.getImportedConfigurationVersionUris())
            addStatementForObjectUri(IMPORTED_CONFIGURATION_VERSION_URIS, uri);
        for (Uri uri : importResult.getImportedRootItemVersionUris())
            addStatementForObjectUri(IMPORTED_ROOT_ITEM_VERSION_URIS, uri);
        // Storing the statistics also marks the import as complete at 100 percent.
        setPercentageProgress(100);
    };

    /**
     * Retrieve the specified value as long
     * 
     * @param uri the uri of the value to retrieve
     * @return the value of the specified result, as long, or 0 if there was no such value
     * @throws ProductDefinitionException thrown for a product definition-related problem
     */
    private long getLongValue(Uri uri) throws ProductDefinitionException {
        // A missing value reads as 0, so an unset count and a zero count look the same. A literal
        // of the wrong datatype is rethrown as an internal exception.
        try {
            Literal literal = getObjectLiteral(uri, false);
            if (literal == null)
                return 0;
            BigInteger integer = ModelUtils.getBigIntegerFromLiteral(literal);
            return integer.longValue();
        } catch (ModelUtils.IncorrectDataTypeException e) {
            throw new ProductDefinitionInternalException(
                e.getError(getFrontsideUriForErrorReporting(), Uri.EMPTY, uri));
        }
    }

    @Override
    public long getNumberOfProductsCreated() throws ProductDefinitionException {
        return getLongValue(NUMBER_OF_PRODUCTS_CREATED);
    };

    @Override
    public long getNumberOfProductsSkipped() throws ProductDefinitionException {
        return getLongValue(NUMBER_OF_PRODUCTS_SKIPPED);
    };

    @Override
    public long getNumberOfPdResourcesCreated() throws ProductDefinitionException {
        return getLongValue(NUMBER_OF_PD_RESOURCES_CREATED);
    };

    @Override
    public Set<Uri> getImportedItemVersionUris() throws ProductDefinitionException {
        // A new HashSet is built on each call, so changing it leaves the model untouched.
        // Duplicate URIs collapse into one entry.
        return new HashSet<Uri>(getObjectUris(IMPORTED_ITEM_VERSION_URIS, false));
    };

    @Override
    public Set<Uri> getImportedConfigurationVersionUris() throws ProductDefinitionException {
        return new HashSet<Uri>(getObjectUris(IMPORTED_CONFIGURATION_VERSION_URIS, false));
    };

    @Override
    public Set<Uri> getImportedRootItemVersionUris() throws ProductDefinitionException {
        return new HashSet<Uri>(getObjectUris(IMPORTED_ROOT_ITEM_VERSION_URIS, false));
    };

    /**
     * Set an error message in this resource.
     * 
     * @param message the error message, or null to clear it
     */
    public void setErrorMessage(String message) {
        // The old message is removed first, so at most one remains. Passing null only clears it.
        removeStatements(ERROR_MESSAGE);
        if (message != null)
            addStatementForObjectLiteral(ERROR_MESSAGE, message);
    }

    /**
     * @return any error message set in this resource, or null.
     * @throws ProductDefinitionException
     */
    public String getErrorMessage() throws ProductDefinitionException {
        return getObjectLiteralString(ERROR_MESSAGE, false);
    }

    /**
     * Set the filename associated with the import in this resource.
     * 
     * @param filename the filename to set
     */
    public void setImportFilename(String filename) {
        removeStatements(IMPORT_FILENAME);
        if (filename != null)
            addStatementForObjectLiteral(IMPORT_FILENAME, filename);
    }

    /**
     * Get the filename associated with the import in this resource.
     * 
     * @return the filename previously set in this resource (or null)
     * @throws ProductDefinitionException
     */
    public String getImportFilename() throws ProductDefinitionException {
        return getObjectLiteralString(IMPORT_FILENAME, false);
    }

    /**
     * Set the percentage progress of the import in this resource.
     * 
     * @param percentage the current progress (must be in the range 0..100)
     */
    public void setPercentageProgress(int percentage) {
        // The range is checked before anything is removed, so a rejected value leaves the old
        // progress in place.
        if (percentage < 0 || percentage > 100)
            throw new IllegalArgumentException("progress must be in the range 0..100 inclusive");
        removeStatements(IMPORT_PROGRESS);
        addStatementForObjectTypedLiteral(IMPORT_PROGRESS, percentage);
    }

    /**
     * Get the percentage progress of the import in this resource.
     * 
     * @return the current percentage progress, in the range 0 to 100 inclusive.
     * @throws ProductDefinitionException
     */
    public int getPercentageProgress() throws ProductDefinitionException {
        Literal literal = getObjectLiteral(IMPORT_PROGRESS, false);
        // A missing progress statement reads as 0, the same as an import that has not started.
        return literal == null ? 0 : literal.getInt();
    }
}
