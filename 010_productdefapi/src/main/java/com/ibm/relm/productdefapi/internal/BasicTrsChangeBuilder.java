package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.StatementMatcher;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for building {@link TrsChangeResource} objects with simple RDF statement matchers.
 */
public class BasicTrsChangeBuilder implements TrsChangeBuilder {

    /**
     * These caches are static and keyed by the full property key. Builders with the same suffix
     * share one matcher list, and each key is read from the properties only once.
     */
    private static Map<String, List<StatementMatcher>> createStatementMatchersForPropertyKey = new HashMap<String, List<StatementMatcher>>();
    private static Map<String, List<StatementMatcher>> ignoreStatementMatchersForPropertyKey = new HashMap<String, List<StatementMatcher>>();

    // suffix of the property keys from which the statement matchers are read
    private final String propertyKeySuffix;

    /**
     * Constructor.
     *
     * @param propertyKeySuffix
     *            The suffix of the statement matcher property keys.
     */
    BasicTrsChangeBuilder(String propertyKeySuffix) {
        this.propertyKeySuffix = propertyKeySuffix;
    }

    /**
     * A resource that is not an AbstractPdRdfResource is rejected. The result is null when no
     * change resource is required or the resource is not Auditable.
     */
    @Override
    public TrsChangeCreationResource buildTrsChangeResourceResourceForCreate(AbstractResource resource)
            throws ProductDefinitionException {
        if (!(resource instanceof AbstractPdRdfResource))
            throw new IllegalArgumentException("resource is not a " + AbstractPdRdfResource.class.getName()); //$NON-NLS-1$
        AbstractPdRdfResource keyedResource = (AbstractPdRdfResource) resource;
        if (!keyedResource.isChangeResourceRequired())
            return null;
        if (!(resource instanceof Auditable))
            return null;
        Auditable auditable = (Auditable) resource;

        // create the change resource
        TrsChangeCreationResource change = new TrsChangeCreationResource(auditable);
        // With auditing off, the change is still returned but carries no triples. The order
        // matters: the creation data and comparison are saved before addToAuditForCreate, so the
        // auditable sees a filled change.
        if (auditable.isAuditEnabled()) {
            // record the matching statements of the created resource
            saveCreationData(keyedResource, change);
            if (auditable.isModelComparisonEnabled())
                saveModelComparison(keyedResource, change);
            auditable.addToAuditForCreate(change);
        }
        return change;
    }

    /**
     * Updates record only the model comparison. No creation data is saved.
     */
    @Override
    public TrsChangeModificationResource buildTrsChangeResourceResourceForUpdate(AbstractResource resource)
            throws ProductDefinitionException {
        if (!(resource instanceof AbstractPdRdfResource))
            throw new IllegalArgumentException("resource is not a " + AbstractPdRdfResource.class.getName()); //$NON-NLS-1$
        AbstractPdRdfResource keyedResource = (AbstractPdRdfResource) resource;
        if (!keyedResource.isChangeResourceRequired())
            return null;

        if (!(resource instanceof Auditable))
            return null;
        Auditable auditable = (Auditable) resource;

        // create the change resource
        TrsChangeModificationResource change = new TrsChangeModificationResource(auditable);
        if (auditable.isAuditEnabled()) {
            if (auditable.isModelComparisonEnabled())
                saveModelComparison(keyedResource, change);
            auditable.addToAuditForModify(change);
        }
        return change;
    }

    @Override
    public TrsChangeDeletionResource buildTrsChangeResourceResourceForDelete(AbstractResource resource)
            throws ProductDefinitionException {
        if (!(resource instanceof AbstractPdRdfResource))
            throw new IllegalArgumentException("resource is not a " + AbstractPdRdfResource.class.getName()); //$NON-NLS-1$
        AbstractPdRdfResource keyedResource = (AbstractPdRdfResource) resource;
        // The checks run in a different order than for create and update, but the outcome is the
        // same. Deletions never record triples.
        if (!(resource instanceof Auditable))
            return null;
        if (!keyedResource.isChangeResourceRequired())
            return null;

        Auditable auditable = (Auditable) resource;
        // create the change resource
        TrsChangeDeletionResource change = new TrsChangeDeletionResource(auditable);
        if (auditable.isAuditEnabled())
            auditable.addToAuditForDelete(change);
        return change;
    }

    /**
     * Saves the statements of the resource's model that match the creation
     * statement matchers as the existing triples of the change.
     *
     * @param keyedResource
     * @param change
     * @throws ProductDefinitionException
     */
    private void saveCreationData(AbstractPdRdfResource keyedResource, TrsChangeResource change)
            throws ProductDefinitionException {
        // determine which statements need to be recorded
        List<StatementMatcher> matchers = getStatementMatchersForCreate();
        List<Triple> savedTriples = new ArrayList<Triple>();
        // Only statements matching the create matchers for this suffix are kept as existing
        // triples.
        StmtIterator stmtI = keyedResource.getModel().listStatements();
        while (stmtI.hasNext()) {
            Statement stat = stmtI.next();
            if (ModelComparison.matches(stat, matchers))
                // save the statement as a triple
                savedTriples.add(stat.asTriple());
        }
        change.setExistingTriples(savedTriples);
    }

    /**
     * This method saves the difference in the model comparison.
     *
     * @param keyedResource
     * @param change
     * @throws ProductDefinitionException
     */
    private void saveModelComparison(AbstractPdRdfResource keyedResource, TrsChangeResource change)
            throws ProductDefinitionException {
        // get the model that was in the database before the changes were made (the comparison model)
        Model comparisonModel = keyedResource.getComparisonModel();
        // Without a comparison model, the added, changed and removed triples of the change are
        // left as they are.
        if (null == comparisonModel)
            return;

        List<StatementMatcher> removeMatchers = getStatementMatchersForIgnore();
        // This key does not use propertyKeySuffix, so every builder passes the same non-singleton
        // predicate list.
        List<Uri> nonSingletonPredicates = ProductDefinitionProperties.getUris(
                "audit.nonsingleton.ItemVersion");
        ModelComparison comparison =
                new ModelComparison(comparisonModel,
                                    keyedResource.getModel(),
                                    removeMatchers,
                                    nonSingletonPredicates);
        change.setAddedTriples(comparison.getAddedTriples());
        change.setChangedTriples(comparison.getChangedTriples());
        change.setRemovedTriples(comparison.getRemovedTriples());
    }

    /**
     * Returns the {@link StatementMatcher} {@link List} for creating a resource.
     *
     * @return The {@link StatementMatcher} {@link List} for creating a resource.
     */
    private List<StatementMatcher> getStatementMatchersForCreate() {
        synchronized (BasicTrsChangeBuilder.class) {
            // containsKey is used instead of a null test, so whatever the first read returns is cached
            // and reused.
            String statementMatcherKey = "audit.create." + propertyKeySuffix;
            if (createStatementMatchersForPropertyKey.containsKey(statementMatcherKey))
                return createStatementMatchersForPropertyKey.get(statementMatcherKey);

            // Create and save the statement matchers.
            List<StatementMatcher> matchers =
                    StatementMatcherImpl.readStatementMatchersFromProperty(statementMatcherKey);
            createStatementMatchersForPropertyKey.put(statementMatcherKey, matchers);
            return matchers;
        }
    }

    /**
     * Returns the {@link StatementMatcher} {@link List} for ignoring changes in a resource.
     *
     * @return The {@link StatementMatcher} {@link List} for ignoring changes in a resource.
     */
    private List<StatementMatcher> getStatementMatchersForIgnore() {
        synchronized (BasicTrsChangeBuilder.class) {
            String statementMatcherKey = "audit.ignore." + propertyKeySuffix;
            if (ignoreStatementMatchersForPropertyKey.containsKey(statementMatcherKey))
                return ignoreStatementMatchersForPropertyKey.get(statementMatcherKey);

            // Create and save the statement matchers.
            List<StatementMatcher> matchers =
                    StatementMatcherImpl.readStatementMatchersFromProperty(statementMatcherKey);
            ignoreStatementMatchersForPropertyKey.put(statementMatcherKey, matchers);
            return matchers;
        }
    }
}
