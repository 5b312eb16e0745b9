/*
 * Creates three item versions titled test1, test2 and test3 while PdUpgradeResourceServiceListener
 * is switched off. The listener is turned off before the first create and turned back on in a
 * finally block, so it is re-enabled even if one of the creates throws. These creates use
 * ProductDefinitionUtils.getHttpClient rather than the admin client, and call the
 * createItemVersion overload that takes a resource and one further argument.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.PdUpgradeResourceServiceListener;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.IOException;

import org.apache.http.client.HttpClient;

public class CreateDataForUpgrade implements DebugTest {

    @Override
    public void runTest()
            throws ProductDefinitionException, IOException {
        //
        // Disable the PdUpgradeResourceServiceListener
        //
        PdUpgradeResourceServiceListener.enable(false);
        final ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
        final HttpClient client = ProductDefinitionUtils.getHttpClient();
        // If a create throws, the later ones are skipped, and the finally block still switches the
        // listener back on.
        try {
            ItemVersionResource ver1 = new ItemVersionResource();
            ver1.setTitlePlainLiteral("test1");
            pdApi.createItemVersion(client, ver1, null);
            ItemVersionResource ver2 = new ItemVersionResource();
            ver2.setTitlePlainLiteral("test2");
            pdApi.createItemVersion(client, ver2, null);
            ItemVersionResource ver3 = new ItemVersionResource();
            ver3.setTitlePlainLiteral("test3");
            pdApi.createItemVersion(client, ver3, null);
        }
        finally {
            //
            // Re-enable PdUpgradeResourceServiceListener
            //
            PdUpgradeResourceServiceListener.enable(true);
        }
    }

}
