/*
 * Base front service that, before the first request handled by any subclass, enables and runs RH
 * storage area initialization and then each registered upgrade helper. After that it passes every
 * request to the inherited service. When the error is an IAnalysisException, its response headers
 * are also copied onto the error response.
 */
package com.ibm.xtools.impactanalysis.common.frontservice;

import com.ibm.xtools.impactanalysis.common.IAnalysisException;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsFrontService;
import com.ibm.xtools.rmpx.common.log.RmpxLog;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Base FrontService that initializes the RH storage areas and runs the registered upgrade helpers
 * on first use. It is abstract, so it must be subclassed to be used.
 * 
 */

public abstract class RHFrontService extends BasicRmpsFrontService {

    private static final RmpxLog log = RmpxLog.getLog(RHFrontService.class);

    /**
     * Static, so one setup covers every subclass; volatile so the unlocked check in service sees
     * the write made inside the lock.
     */
    private static volatile boolean initialized = false;

    @Override
    protected void errorHandler(ServiceMethod serviceMethod, HttpRequest request,
            HttpResponse response, Throwable throwable) {
        super.errorHandler(serviceMethod, request, response, throwable);
        // Other throwables get only the inherited handling.
        if (throwable instanceof IAnalysisException) {
            for (Map.Entry<String, String> header : ((IAnalysisException) throwable)
                    .getResponseHeaders().entrySet()) {
                response.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    /*
     * @see com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsFrontService#service(java.lang.
     * String, org.apache.http.HttpRequest, org.apache.http.HttpResponse)
     */
    @Override
    public boolean service(String methodString, HttpRequest request, HttpResponse response)
            throws IOException {
        if (!initialized) {
          synchronized (RHFrontService.class) {
           if (!initialized) {
            // Must come before initialize, which returns null and creates nothing until
            // initialization is enabled.
            RHStorageAreaManager.enableInitialize();
            RHStorageAreaManager.initialize();
            // Set before the helpers run and whatever initialize returned, so this block runs only
            // once per loaded class.
            initialized = true;
            List<IImpactUpgradeHelper> upgradeHelpers = ImpactUpgradeUtil.getUpgradeHelpers();
            for (IImpactUpgradeHelper helper : upgradeHelpers) {
                // Each helper has its own try, so an exception from one is logged and the later
                // helpers still run.
                try {
                    if (helper.upgradeNeeded()) {
                        helper.performUpgrade();
                    }
                } catch (Exception e) {// A badly behaved upgrader must not make initialization fail
                    // because of runtime exceptions
                    log.error("An error occurred while upgrading some data. This upgrade may be attempted again if you restart the server.", new Object[] { e }); //$NON-NLS-1$
                }
            }
           }
          }
        }
        return super.service(methodString, request, response);
    }

}
