/*
 * Serves lifecycle elements under relmle/le for GET, PUT, POST and DELETE, and passes each request
 * to the LifecycleElementStore singleton. GET reads the method parameter to return one element, a
 * list, or an evaluated SPARQL string. POST either executes a query or creates an element, while
 * PUT updates and DELETE removes the addressed element. Create, update and delete first require
 * the modify artifact-element action from the SecurityContext.
 */
package com.ibm.relm.le.service;

import com.ibm.relm.frontservice.RELMFrontService;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.le.service.internal.Constants;
import com.ibm.relm.le.service.internal.LifecycleElementStore;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class LifecycleElementService extends RELMFrontService implements
		Constants {

	private static final String LE_PARAM_METHOD = "method";
	private static final String LE_METHOD_GET_LIST = "list";
	private static final String LE_METHOD_EVAL_ST = "evalST";
	private static final String LE_METHOD_POST_EXECUTE = "execute";
	private static final String LE_PARAM_AUTOID = "autoId";
	

	public LifecycleElementService() {

		super();
		
		registerRmpsService(RmpsFrontService.Method.POST, new String[] { "relmle", "le" });
		registerRmpsService(RmpsFrontService.Method.GET, new String[] { "relmle", "le" });
		registerRmpsService(RmpsFrontService.Method.POST, new String[] { "relmle", "le", "**" });
		registerRmpsService(RmpsFrontService.Method.GET, new String[] { "relmle", "le", "**" });
		registerRmpsService(RmpsFrontService.Method.PUT, new String[] { "relmle", "le", "**" });
		registerRmpsService(RmpsFrontService.Method.DELETE, new String[] { "relmle", "le", "**" });

	}

	@Override
	protected void relmGet(HttpRequest request, HttpResponse response)
			throws Exception {
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String method = HttpRequestUtil.getParamFirstValue(params, LE_PARAM_METHOD);
        // Method names match case-insensitively here, a missing method fetches a single element,
        // and an unknown method throws instead of falling back to a default.
        if (method == null)
        	 getLifecycleElement(request, response);
        else if (method.equalsIgnoreCase(LE_METHOD_GET_LIST))
        	getLifecycleElementList(request, response);
        else if (method.equalsIgnoreCase(LE_METHOD_EVAL_ST)) {
        	// Asks the store to evaluate the SPARQL with evalST set to true and sends the text
        	// back as the body.
        	String sparql = getSPARQL(request, true);
        	response.setEntity(new StringEntity(sparql));
        }
        else throw new IOException("Unknow method");
	}

	@Override
	protected void relmPut(HttpRequest request, HttpResponse response)
			throws IOException {
		
		SecurityContext.get().requireArtifactElementAction("modify");
		LifecycleElementStore.getInstance().updateResource(request, response);

	}

	@Override
	protected void relmPost(HttpRequest request, HttpResponse response)
			throws IOException {

		Map<String, String[]> params = HttpRequestUtil
				.getRequestParameterMap(request);
		String method = HttpRequestUtil.getParamFirstValue(params,
				LE_PARAM_METHOD);
		if (LE_METHOD_POST_EXECUTE.equals(method)) {
			// Unlike the root service, no id is resolved here; the store gets a null URI together
			// with the request.
			LifecycleElementStore.getInstance().executeQuery(request, response, null);
		} else {
		    SecurityContext.get().requireArtifactElementAction("modify");
		    
			String withId = HttpRequestUtil.getParamFirstValue(params, LE_PARAM_AUTOID);
			// Passes false where the root service passes true; an autoId parameter with any value
			// selects autoId, and leaving it out selects error.
			LifecycleElementStore.getInstance().createResource(request, response, false, withId != null ? LifecycleElementStore.SameIdentifierOptions.autoId : LifecycleElementStore.SameIdentifierOptions.error);
		}
	}
	

	@Override
	protected void relmDelete(HttpRequest request, HttpResponse response)
			throws Exception {
		SecurityContext.get().requireArtifactElementAction("modify");
		// Both target arguments are null, leaving the store to decide from the request what to
		// delete.
		LifecycleElementStore.getInstance().deleteResource(request, response, null, null);
	}

	private void getLifecycleElement(HttpRequest request, HttpResponse response) throws IOException {

		LifecycleElementStore.getInstance().getResource(request, response, null);
    }
	
	private String getSPARQL(HttpRequest request, boolean evalST) throws IOException {
		return LifecycleElementStore.getInstance().getSPARQL(request, evalST);
    }

	
	private void getLifecycleElementList(HttpRequest request, HttpResponse response) throws IOException {
	 	LifecycleElementStore.getInstance().getLifecycleElements(request, response);
    }
}
