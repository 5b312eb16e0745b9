/*
 * Calls the same tracked resource set truncation as TruncateTrs with the admin HTTP client, but
 * with 10 as the limit argument instead of Integer.MAX_VALUE.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.TrackedResourceSetUpdater;

import java.io.IOException;

/**
 * Truncates the tracked resource set with a limit of 10.
 */
class TruncateTrs10
    implements DebugTest
{
    @Override
    public void runTest()
        throws ProductDefinitionException, IOException
    {
        TrackedResourceSetUpdater.truncateTrs(ProductDefinitionUtils.getAdminHttpClient(), 10);
    }
}
