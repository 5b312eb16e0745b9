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
 * REST service that checks in an Item Version artifact.
 * <p>
 * HTTP arguments:
 * 
 * <pre>
 * contextConfigVersionUri=URI of configuration version that the item version is checked in to (optional)
 * contextPartUri=URI of the checked-out part that refers to the item version (optional)
 * itemVersionUri=URI of the item version being checked in
 * </pre>
 * 
 */
public class CheckInService extends RmpsFrontService {
    private final ProductDefinitionApi api = ApiFactory.productDefinitionApi();

    @Override
    protected void rmpsPost(HttpRequest request, final HttpResponse response)
            throws JfsException, RmpsRuntimeException {
        // Both context parameters are optional here, unlike check-out, where all three are
        // required.
        Uri contextConfigVersionUri = Param.optionalUri(request, "contextConfigVersionUri");
        Uri contextPartUri = Param.optionalUri(request, "contextPartUri");
        Uri itemVersionUri = Param.requiredUri(request, "itemVersionUri");
        
        try {
            // Without a configuration version no part context is built, so contextPartUri is
            // ignored even if it is given. With one, a missing part URI goes into the context as
            // null.
            PartContext partContext = (contextConfigVersionUri == null) ? null : new PartContext(contextConfigVersionUri, contextPartUri);
            api.checkInItemVersion(RELMConfig.sharedHttpClient(), partContext, itemVersionUri);
        } catch (ProductDefinitionException e) {
            // API failures are reported to the client as message-box errors.
            throw ExceptionMap.asMessageBoxException(e);
        }
    }
}
