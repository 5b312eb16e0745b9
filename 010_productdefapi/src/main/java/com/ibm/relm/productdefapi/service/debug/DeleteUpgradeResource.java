/*
 * Debug test that deletes the built-in upgrade resource through a single static call on
 * UpgradeResource.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.UpgradeResource;

import java.io.IOException;

class DeleteUpgradeResource implements DebugTest {
    @Override
    public void runTest() throws ProductDefinitionException, IOException {
        UpgradeResource.deleteBuiltInUpgradeResource();
    }
}
