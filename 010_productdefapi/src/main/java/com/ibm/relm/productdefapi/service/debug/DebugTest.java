package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.io.IOException;

interface DebugTest {

    /**
     * Run the specific test.
     * 
     * @throws ProductDefinitionException
     * @throws IOException
     */
    public abstract void runTest() throws ProductDefinitionException,
            IOException;

}
