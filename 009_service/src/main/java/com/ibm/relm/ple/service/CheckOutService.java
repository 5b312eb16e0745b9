package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * REST service that checks out an Item Version artifact.
 * <p>
 * HTTP arguments:
 * 
 * <pre>
 * itemVersionUri=URI of item version to check out
 * contextConfigVersionUri=URI of configuration version that the item version will be checked out in                           
 * contextPartUri=URI of the part that refers to the item version
 * </pre>
 * 
 */
public class CheckOutService extends RmpsFrontService {
    private final ProductDefinitionApi api = ApiFactory.productDefinitionApi();

    public CheckOutService() {
    	// Served as POST ple/check_out.
    	registerRmpsService(Method.POST, "ple", "check_out");
    }

    @Override
    protected void rmpsPost(HttpRequest request, final HttpResponse response) throws JfsException,
            RmpsRuntimeException {
        // All three parameters are required. Check-in, by contrast, can run without a context.
        Uri itemVersionUri = Param.requiredUri(request, "itemVersionUri");
        Uri contextPartUri = Param.requiredUri(request, "contextPartUri");
        Uri contextConfigVersionUri = Param.requiredUri(request, "contextConfigVersionUri");
       
        try {
            PartContext partContext = new PartContext(contextConfigVersionUri, contextPartUri);
            api.checkOutItemVersion(RELMConfig.sharedHttpClient(), partContext, itemVersionUri, null);
        } catch (ProductDefinitionException e) {
            // API failures are reported to the client as message-box errors.
            throw ExceptionMap.asMessageBoxException(e);
        }
    }
}
