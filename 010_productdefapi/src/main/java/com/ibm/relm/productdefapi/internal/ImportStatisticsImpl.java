package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ImportStatistics;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.Uri;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Statistics on an import: product and resource counts and the imported version URIs.
 */
/* package */class ImportStatisticsImpl
        implements ImportStatistics {

    /**
     * Counters accumulate across calls and start at 0. The URI sets below drop duplicate adds.
     */
    private long numberOfProductsCreated;
    private long numberOfProductsSkipped;
    private long numberOfPdResourcesCreated;
    private final Set< Uri > itemVersionUris = new HashSet<>();
    private final Set< Uri > configurationVersionUris = new HashSet<>();
    private final Set< Uri > unboundItemVersionUris = new HashSet<>();

    /**
     * Increments the number of products created by the import.
     */
    /* package */void addToCreatedProducts( final long numberCreated ) {
        // Adds rather than sets, so callers may report in batches; for example, adding 3 and then
        // 2 gives 5.
        this.numberOfProductsCreated += numberCreated;
    }

    /**
     * Increments the number of products skipped by the import.
     */
    /* package */void addToSkippedProducts( final long numberSkipped ) {
        this.numberOfProductsSkipped += numberSkipped;
    }

    /**
     * Increments the number of PD resources created by the import.
     */
    /* package */void addToCreatedPdResources( final long numberCreated ) {
        this.numberOfPdResourcesCreated += numberCreated;
    }

    /**
     * Adds an ItemVersion imported into the repository.
     * 
     * @param itemVersionUri
     *            the itemVersionUri to add.
     */
    /* package */void addItemVersionUri( final Uri itemVersionUri ) {
        this.itemVersionUris.add( itemVersionUri );
    }

    /**
     * Adds a ConfigurationVersion imported into the repository.
     * 
     * @param configurationVersionUri
     *            the configurationVersionUri to add.
     */
    /* package */void addConfigurationVersionUri( final Uri configurationVersionUri ) {
        this.configurationVersionUris.add( configurationVersionUri );
    }

    /**
     * Gets the read-only set of item versions that were not bound to a configuration version in the
     * import.
     * 
     * @return the read-only set of unboundItemVersionUris.
     */
    /* package */Set< Uri > getUnboundItemVersionUris() {
        return Collections.unmodifiableSet( this.unboundItemVersionUris );
    }

    /**
     * Adds one or more ItemVersion(s) not bound to a ConfigurationVersion imported into the repository.
     * 
     * @param unboundItemVersionUris
     *            the unboundItemVersionUris to add.
     */
    /* package */void addUnboundItemVersionUris( final Collection< Uri > unboundItemVersionUris ) {
        // Merged into the set, so a URI reported unbound more than once is counted once.
        this.unboundItemVersionUris.addAll( unboundItemVersionUris );
    }

    @Override
    public long getNumberOfProductsCreated() {
        return this.numberOfProductsCreated;
    }

    @Override
    public long getNumberOfProductsSkipped() {
        return this.numberOfProductsSkipped;
    }

    @Override
    public long getNumberOfPdResourcesCreated() {
        return this.numberOfPdResourcesCreated;
    }

    @Override
    public Set< Uri > getImportedItemVersionUris() {
        return this.itemVersionUris;
    }

    @Override
    public Set< Uri > getImportedRootItemVersionUris() {
        return getUnboundItemVersionUris();
    }

    @Override
    public Set< Uri > getImportedConfigurationVersionUris() {
        return Collections.unmodifiableSet( this.configurationVersionUris );
    }

    /**
     * Logs this ImportStatisticsImpl.
     */
    /* package */ void log() {
        // Each counter is logged as its own entry, with the count as the single message argument.
        new PdError( ErrorDefinition.IMPORT_CREATED_PRODUCTS, Arrays.asList( this.numberOfProductsCreated ) ).log();
        new PdError( ErrorDefinition.IMPORT_SKIPPED_PRODUCTS, Arrays.asList( this.numberOfProductsSkipped ) ).log();
        new PdError( ErrorDefinition.IMPORT_CREATED_PD_RESOURCES, Arrays.asList( this.numberOfPdResourcesCreated ) ).log();
    }
}
