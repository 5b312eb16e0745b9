/*
 * Sets up the app at startup: the supplied static context is bound into BasicRmpsConfig, its
 * instance is created, and then ProductDefinitionUtils is initialized with the same parameters and
 * context.
 */
package com.ibm.relm.productdefapi.service;

import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.IAppInitializer;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.InitializationException;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsConfig;

import java.io.IOException;

import org.apache.http.params.HttpParams;

/**
 * Application initializer for this app.
 */
public class AppInitializer implements IAppInitializer {

    @Override
    public void init(HttpParams params, IAppStaticContext configuration) throws InitializationException, IOException {
        BasicRmpsConfig.bindStaticContext(configuration);
        BasicRmpsConfig.createInstance();
        ProductDefinitionUtils.init(params, configuration);

    }

}
