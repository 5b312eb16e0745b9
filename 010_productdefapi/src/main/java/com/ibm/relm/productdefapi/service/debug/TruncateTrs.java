/*
 * Truncates the tracked resource set through the admin HTTP client, passing Integer.MAX_VALUE as
 * the limit where TruncateTrs10 passes 10.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.TrackedResourceSetUpdater;

import java.io.IOException;

/**
 * Truncates the tracked resource set.
 */
class TruncateTrs
    implements DebugTest
{
    @Override
    public void runTest()
        throws ProductDefinitionException, IOException
    {
        TrackedResourceSetUpdater.truncateTrs(ProductDefinitionUtils.getAdminHttpClient(),
            Integer.MAX_VALUE);
    }
}
