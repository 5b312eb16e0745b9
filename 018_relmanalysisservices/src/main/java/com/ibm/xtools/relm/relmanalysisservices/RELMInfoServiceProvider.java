/*
 * Answers property and icon requests for analysis elements. init must succeed first: it stores the
 * info-service URL and builds a client from the HTTP request, and it throws if either is missing.
 * calculateProperties removes duplicate URIs, runs the helper's detail query and builds one
 * element per result row. It then passes those elements to transformToMap, which writes one record
 * per element URI with only the requested properties, or with all of them when none are named.
 * getImage returns the bundled PNG icon whatever URI it is given.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.ibm.xtools.impactanalysis.impact.provider.AnalysisServicesException;
import com.ibm.xtools.impactanalysis.impact.provider.IAnalysisElementInfoServicesProvider;
import com.ibm.xtools.impactanalysis.impact.provider.IInfoElement;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement;
import com.ibm.xtools.relm.relmanalysisservices.internal.RELMServicesHelper;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpRequest;

public class RELMInfoServiceProvider implements IAnalysisElementInfoServicesProvider {

    RELMServicesHelper helper = null;

    /**
     * Base of each generated iconUri; set only by init.
     */
    String analysisInfoURL = null;

    private IBasicJfsClient jfsClient;
    
    public void init(Map<String, ?> params) throws AnalysisServicesException {
    	// Returning normally needs both a String under INFO_SERVICE_URL and an HttpRequest under
    	// HTTP_REQUEST. If the URL is a String but the request is missing, the URL is stored
    	// before the exception is thrown.
    	Object param = params.get("INFO_SERVICE_URL");
    	if (param instanceof String) {
    		this.analysisInfoURL = (String)param;
        	param = params.get("HTTP_REQUEST");
        	if (param instanceof HttpRequest) {
        		this.jfsClient = JfsBasicClient.create((HttpRequest)param);
        		return;
        	}
    	}
    	throw new AnalysisServicesException("No compatible parameter for RELMInfoServiceProvider");
    }

    /**
     * constructor
     */
    public RELMInfoServiceProvider() {
        helper = new RELMServicesHelper();
    }

    public Map<String, List<Map<String, String>>> calculateProperties(List<String> allRequestedUris, Set<String> requestedProperties) {
        // Copying into a HashSet drops duplicate URIs before the query and discards the caller's
        // order; the result is keyed by URI, so order does not matter there.
        HashSet<String> elements = new HashSet<String>(allRequestedUris.size());
        elements.addAll(allRequestedUris);
        ResultSet result = helper.getElementsDetailsNoTypes(jfsClient, elements);
        List<IResultAnalysisElement> returnedRes = new LinkedList<IResultAnalysisElement>();
        while (result.hasNext()) {
        	QuerySolution soln = result.next();
			IResultAnalysisElement element = helper.createElement(soln);
            returnedRes.add(element);
        }
        return transformToMap(returnedRes, requestedProperties);
    }

	public IInfoElement getImage(String URI) {
		InputStream is = null;
		try {
			// A name without a leading slash is resolved relative to this class's package; the URI
			// argument plays no part.
			String iconfile = "relm.png";
			is = getClass().getResourceAsStream(iconfile);
			byte[] buf = IOUtils.toByteArray(is);

			return new RelmInfoElement(buf, "image/png");

		} catch (Exception e) {
			// Any exception while locating or reading the icon becomes this exception with a fixed
			// message, and the original exception is not attached.
			throw new AnalysisServicesException("Unable to read icon.");
		} finally {
			// closeQuietly accepts a null stream and ignores close errors, so it cannot replace an
			// exception thrown above.
			IOUtils.closeQuietly(is);
		}
	}

	public Map<String, List<Map<String, String>>> calculateProperties(
			List<String> allRequestedUris, Map<String, String> workspaceUris,
			Set<String> requestedProperties) {
		return null;
	}

	public void serviceGetProperties(List<String> allRequestedUris,
			Map<String, String> workspaceUris, Set<String> requestedProperties) {
	}

    /**
     * Every property goes through addParameter, so an empty requestedProperties set writes all
     * keys, while {"type"} yields records holding only "type".
     */
    private Map<String, List<Map<String, String>>> transformToMap(List<IResultAnalysisElement> elements, Set<String> requestedProperties) {
        // We have to return a map of uris to data records, each record is a map of 
        // property names to values.  Here we will just return a single record
        // for each uri even though the map allows for multiple records
        Map<String, List<Map<String, String>>> res = new HashMap<String, List<Map<String, String>>>(elements.size());
        for (IResultAnalysisElement elm : elements) {
            List<Map<String, String>> elmDataList = new ArrayList<Map<String, String>>();
            Map<String, String> elmDataMap = new HashMap<String, String>();
            elmDataList.add(elmDataMap);
            
            addParameter(elmDataMap, requestedProperties, "appId", elm.getTool());
            // Repeats addParameter's test so that the URI is encoded only when the icon link will
            // actually be stored.
            if (requestedProperties.contains("iconUri") || requestedProperties.size() == 0) {
	            String urlEncodedServerUri;
				try {
					// The element URI is form-encoded to fit in a query parameter: base B and
					// element URI a/b c give "B?icon=a%2Fb+c". UTF-8 is a standard charset that
					// every Java runtime supports, so the catch below is not expected to run.
					urlEncodedServerUri = URLEncoder.encode(elm.getURI(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new AnalysisServicesException(e);
				}
				StringBuilder sb = new StringBuilder();
				sb.append(analysisInfoURL);
				sb.append('?');
				sb.append("icon");
				sb.append('=');
				sb.append(urlEncodedServerUri);
				addParameter(elmDataMap, requestedProperties, "iconUri", sb.toString());
            }
            addParameter(elmDataMap, requestedProperties, "serverUri", elm.getURI());
            // When included, localUri is present as a key but always maps to null.
            addParameter(elmDataMap, requestedProperties, "localUri", null);
            
            addParameter(elmDataMap, requestedProperties, "longName", elm.getName());
            addParameter(elmDataMap, requestedProperties, "appName", 
            		helper.getLastPart(elm.getTool()));
            addParameter(elmDataMap, requestedProperties, "shortName", elm.getName());
            // isMainElement is always the string "false" for these elements.
            addParameter(elmDataMap, requestedProperties, "isMainElement", Boolean.FALSE.toString());
            addParameter(elmDataMap, requestedProperties, "type", elm.getType());
            addParameter(elmDataMap, requestedProperties, "typeName",
            		helper.getLastPart(elm.getType()));
            addParameter(elmDataMap, requestedProperties, "xmlNamespace", 
            		helper.getFirstPart(elm.getType()));
            // Elements sharing a URI overwrite one another here, so the later one in the list
            // wins.
            res.put(elm.getURI(), elmDataList);
        }
        return res;
    }

	private void addParameter(Map<String, String> elmDataMap, Set<String> requestedProperties, String name, String value) {
		// An empty set of requested properties means every property is included.
		if (requestedProperties.contains(name) || requestedProperties.size() == 0) {
			elmDataMap.put(name, value);
		}
	}

}
