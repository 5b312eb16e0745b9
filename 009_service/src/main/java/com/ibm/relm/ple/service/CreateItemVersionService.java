package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.dimensions.DimensionHelper;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.CreateHelper;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * REST service that creates a new child Item Version artifact.
 * <p>
 * HTTP arguments:
 * 
 * <pre>
 * itemVersionUri=URI of the parent item version, or null if top down artifact creation
 * initialProperties=Properties of the new item version
 * configVersionUri=URI of configuration version that the new item version is created in                           
 * dimensions=Dimensions of the new item version
 * title=Title of the new item version
 * </pre>
 * 
 */
public class CreateItemVersionService extends RmpsFrontService {
    private final CreateHelper createHelper = ApiFactory.createHelper();
    private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
    private final DimensionHelper dimensionHelper = ApiFactory.dimensionHelper();

    @Override
    protected void rmpsPost(HttpRequest request, final HttpResponse response) throws JfsException,
            RmpsRuntimeException {
        // The request parameter is named configVersionUri but is used as the context configuration
        // version.
        Uri contextConfigVersionUri = Param.requiredUri(request, "configVersionUri");
        // When itemVersionUri is absent it is passed on as null, which is the top-down case.
        Uri itemVersionUri = Param.optionalUri(request, "itemVersionUri");

        // The dimensions text is only parsed inside the try below, so malformed JSON ends as a
        // RuntimeException.
        String jsonDimensions = getRequiredParameter(request, "dimensions");
        // Initial properties are parsed before the try, so their failures are not mapped to
        // message-box errors.
        Map<Uri, Object> initialProperties = parseInitialProperties(request);
        String title = getRequiredParameter(request, "title");

        try {
        	// Dimension JSON is resolved to dimension and value resources before the part is
        	// created. A failure here means nothing is created.
        	Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsToValues =
        		dimensionHelper.jsonDimensionsToResourceMap(RELMConfig.sharedHttpClient(), JSONArray.parse(new StringReader(jsonDimensions)));

            PartResource newPart = createHelper.createChildItemVersion(RELMConfig.sharedHttpClient(),
            		contextConfigVersionUri, itemVersionUri, title, initialProperties, dimensionsToValues);

            // The response describes the new part as a path-segment item.
            JSONObject pathSegmentItem = jsonItemVersions.partAsPathSegmentItem(newPart);
            RestServiceUtil.sendJsonObject(response, pathSegmentItem);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ProductDefinitionException e) {
            // API failures are reported to the client as message-box errors.
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    // Reads the optional "initialProperties" JSON object as a map from property URI to value.
	private Map<Uri, Object> parseInitialProperties(HttpRequest request) {
		// If the parameter is absent the result is an empty immutable map, so callers must not add
		// to it.
		String json = getOptionalParameter(request, "initialProperties");
		if ( json == null)
			return Collections.emptyMap();
		
		// Keys are converted to Uri; values stay as the strings parsed from the JSON.
		Map<String, String> rawMap = RestServiceUtil.parseJsonObject(json);
		// The map is presized to the parsed entry count.
		Map<Uri, Object> properties = New.hashMap(rawMap.size());
		for ( Map.Entry<String, String> entry : rawMap.entrySet() ) {
			String propertyString = entry.getKey();
			String value = entry.getValue();
			properties.put(new Uri(propertyString), value);
		}
		
		return properties;
	}
}
