package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.Date;

import org.apache.http.Header;

/**
 * Tracks HTTP Date Last Modified header values.
 */
class IndexerDate {
    private String name;
    /**
     * Stays null until a parseable header arrives; only later dates replace it.
     */
    private Date lastModifiedDate = null;

    /**
     * Constructs an IndexerDate
     *
     * @param name
     *            the name of this IndexerDate.
     */
    IndexerDate( final String name ) {
        if( name == null ) {
            throw new NullPointerException( "null name" );
        }
        this.name = name;
    }

    /**
     * Parses an HTTP Date header and stores the value as the lastModifiedDate if it is later than
     * the current one.
     *
     * @param lastModifiedHeader
     *            the HTTP Date header to parse.
     */
    synchronized void processLastModifiedHeader( final Header lastModifiedHeader ) {
        // A null header is ignored and leaves the stored date unchanged.
        if( lastModifiedHeader != null ) {
            try {
                final Date date = ProductDefinitionUtils.parseRfc1123DateString( lastModifiedHeader.getValue() );
                // Only a strictly later date replaces the stored one, so the date never moves
                // backwards.
                if( this.lastModifiedDate == null || date.after( this.lastModifiedDate ) ) {
                    ProductDefinitionUtils.getLogger().trace(
                            "IndexerDate " + this.name + ": Setting lastModifiedDate to " //$NON-NLS-1$ //$NON-NLS-2$
                                    + lastModifiedHeader.getValue() );
                    this.lastModifiedDate = date;
                }
            } catch( final ProductDefinitionException e ) {
                // An unparseable header is logged and the previous date is kept.
                new PdError( ErrorDefinition.INVALID_LAST_MODIFIED_HEADER, lastModifiedHeader.getValue() ).log();
            }
        }
    }

    /**
     * Gets the modified date to use for the next query for new changes. The default if no
     * modification date has been set is to use "now" as the modification date.
     *
     * @return the modified date to use for the next query for new changes.
     */
    synchronized String getIfModifiedSinceDate() {
        // With no date recorded, "now" is used, so the first query only asks for changes made
        // after this moment.
        final Date date = this.lastModifiedDate == null ? new Date() : this.lastModifiedDate;
        return ProductDefinitionUtils.getRfc1123DateString( date );
    }

    @Override
    public String toString() {
        // Prints "null" when unset instead of the current-time default that getIfModifiedSinceDate
        // would give.
        return "IndexerDate(" + this.name + "," + ( this.lastModifiedDate == null ? "null" : getIfModifiedSinceDate() ) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
