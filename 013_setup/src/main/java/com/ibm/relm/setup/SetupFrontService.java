/*
 * Serves the setup wizard's JSON: either the list of registered steps, or the details of one step
 * picked by a pageId in the request URI. The step list comes from SetupWizardManager, with each
 * step turned into a map of display name, order and page id, plus proxy and URL for scripted or
 * express requests. The database step is copied from a descriptor fetched remotely through a JFS
 * client. The finalize, JAF finalize and sample steps are local steps extended with a fixed list
 * of POST services. Every reply is serialized to UTF-8 JSON as the response entity.
 */
package com.ibm.relm.setup;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.setup.l10n.SetupMessages;
import com.ibm.team.jfs.app.RestService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.json.JSONSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class SetupFrontService extends RestService {

	private static final String EMBED_SUFFIX = "?embed=true#";
	private static final String APPLICATION = "application";
	private static final String BASE_SETUP_URL = "baseSetupURL";
	private static final String DISPLAYNAME = "displayName";
	private static final String STEPNUMBER = "stepNumber";
	private static final String PAGEID = "pageId";
	private static final String PROXY = "proxy";
	private static final String URL = "url";
	private static final String STEPS = "steps";
	private static final String SERVICES = "services";
	private static final String METHOD = "method";
	private static final String POST = "post";
	private static final String EXPRESS = "filter=EXPRESS";
	private static final String SCRIPTED = "filter=SCRIPT";
	private static final String CREATEDBSTEPID = "configure.database.page";
	private static final String JAFSTEPID = "relm.jafFinalizeSetupStep";
	private static final String FINALIZESTEPID = "relm.finalizeSetupStep";
	private static final String CREATESAMPLESTEPID = "relm.createSampleStep";

	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		String embedSuffix = EMBED_SUFFIX;
		Header refer = request.getFirstHeader("Referer");
		// A referer containing debug=true carries debug mode into the embedded page: the suffix
		// ?embed=true# becomes ?debug=true&embed=true#.
		if (refer != null && refer.getValue().contains("debug=true")) {
			embedSuffix = embedSuffix.replace("?", "?debug=true&");
		}


		RELMConfig config = RELMConfig.createInstance();
		// Every URL built below comes from this configuration; without one the request fails with
		// RmpsRuntimeException.
		if (config == null) {
			throw new RmpsRuntimeException();
		}

		Map<String, Object> result = null;
		boolean scripted = false;
		String requestURI = request.getRequestLine().getUri();

		// Matching is by substring anywhere in the URI, so filter=SCRIPT also matches any longer
		// value starting with it; either filter makes the step list include proxy flags and
		// resolved URLs.
		if (requestURI.contains(SCRIPTED) || requestURI.contains(EXPRESS))
			scripted = true;

		// Page ids are tested in this order and the first match wins; a URI with none of them gets
		// the full step list.
		if (requestURI.contains(PAGEID + "=" + CREATEDBSTEPID))
			result = getCreateDBSetupStep(request, config);
		else if (requestURI.contains(PAGEID + "=" + JAFSTEPID))
			result = getJafFinalizeSetupStep(config);
		else if (requestURI.contains(PAGEID + "=" + FINALIZESTEPID))
			result = getFinalizeSetupStep(config);
		else if (requestURI.contains(PAGEID + "=" + CREATESAMPLESTEPID))
			result = getCreateSampleStep(config);

		else {
			result = new HashMap<String, Object>();
			result.put(APPLICATION, SetupMessages.RELM_APPLICATION);
			result.put(BASE_SETUP_URL, config.getRelmSetupUrl() + embedSuffix);
			result.put(STEPS, getSetupSteps(config, scripted));
			result.put("runAfter", "Configuration Management");
		}

		// Serializing into a buffer first lets the whole JSON text be wrapped in one UTF-8
		// StringEntity.
		StringWriter buffer = new StringWriter();
		JSONSerializer.serialize(buffer, result, true);
		StringEntity entity = new StringEntity(buffer.toString(), "UTF-8");
		entity.setContentType("application/json");
		response.setEntity(entity);
	}

	/**
	 * Keeps the manager's sorted order, so the JSON steps appear by ascending order value.
	 */
	private static List<Map<String, Object>> getSetupSteps(RELMConfig config, boolean scripted) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<IWizardStep> steps = SetupWizardManager.getInstance().getRegisteredSteps();
		for (IWizardStep step : steps) {
			Map<String, Object> wstep = getSetupStep(config, step, scripted);
			result.add(wstep);
		}
		return result;
	}

	/**
	 * At most five entries are added, matching the initial capacity, and the page id is omitted
	 * when the step has none. In scripted mode the ${server-url} placeholder is replaced by the
	 * front-side URL, e.g. ${server-url}/x becomes the front-side URL followed by /x.
	 */
	private static Map<String, Object> getSetupStep(RELMConfig config, IWizardStep step, boolean scripted) {
		Map<String, Object> wstep = new HashMap<String, Object>(5);
		wstep.put(DISPLAYNAME, step.getStepName());
		wstep.put(STEPNUMBER, step.getOrder());
		String id = step.getStepId();
		if (id != null) {
			wstep.put(PAGEID, id);
		}
		if (scripted) {
			wstep.put(PROXY, step.getProxy());
			wstep.put(URL, step.getUrl().replace("${server-url}", config.getRmpsFrontSideUrl()));
		}
		return wstep;
	}

	/**
	 * Searches the registered steps linearly by id and builds the match without proxy and URL;
	 * null is returned when no step has that id.
	 */
	private static Map<String, Object> findSetupStep(RELMConfig config, String pageId) {
		List<IWizardStep> steps = SetupWizardManager.getInstance().getRegisteredSteps();
		for (IWizardStep step : steps) {
			if (pageId.equals(step.getStepId())) {
				return getSetupStep(config, step, false);
			}
		}
		return null;
	}

	/**
	 * Fetches the setup descriptor service's JSON and returns the entry of its steps array whose
	 * pageId is the database step. If several entries match, the last one is kept; if none match,
	 * the result is null. The response is released in finally whether parsing succeeds or fails,
	 * and a JfsException is reported as RmpsRuntimeException.
	 */
	private Map<String, Object> getCreateDBSetupStep(HttpRequest request, RELMConfig config) throws RmpsRuntimeException {
		String descriptor = config.internalGetServiceUrl("com.ibm.team.repository.service.internal.setup.ISetupWizardDescriptorService", null);
		JfsResponse jfsResponse = null;
		IBasicJfsClient _jfsClient = JfsBasicClient.create(request);
		Map<String, Object> result = null;
		try {

			jfsResponse = _jfsClient.execute(new JfsGetRequest(descriptor, ""));
			String jsonResponse = jfsResponse.getResponsBodyAsString("UTF-8");
			Map<String, ?> json = _jfsClient.parseJson(jsonResponse);
			List<?> steps = _jfsClient.getJSONAttribute(json, Arrays.<String> asList(new String[] { STEPS }));
			for (Object step : steps) {
				String pageId = _jfsClient.getJSONAttribute((Map<String, ?>) step, Arrays.<String> asList(new String[] { "pageId" }));
				if (CREATEDBSTEPID.equals(pageId)) {
					if (!(step instanceof Map<?, ?>))
						throw new RmpsRuntimeException();
					result = (Map<String, Object>) step;
				}
			}
		} catch (JfsException e) {
			throw new RmpsRuntimeException();
		} finally {
			_jfsClient.releaseResponse(jfsResponse);
		}
		return result;
	}

	/**
	 * Adds three POST services to the registered JAF finalize step, each URL built on the
	 * front-side URL, and the JSON list keeps this insertion order.
	 */
	private static Map<String, Object> getJafFinalizeSetupStep(RELMConfig config) {
		Map<String, Object> jafStep = findSetupStep(config, JAFSTEPID);
		List<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		jafStep.put(SERVICES, services);
		Map<String, Object> service = new HashMap<String, Object>();
		services.add(service);
		service.put(METHOD, POST);
		service.put(URL, config.getRmpsFrontSideUrl() + "/service/com.ibm.team.repository.service.internal.setup.IRegistrationHandlerService?finalize=true");
		service = new HashMap<String, Object>();
		services.add(service);
		service.put(METHOD, POST);
		service.put(URL, config.getRmpsFrontSideUrl() + "/service/com.ibm.team.repository.service.compatibility.contributor.internal.IContributorSynchronizerRestService/synchronize");
		service = new HashMap<String, Object>();
		services.add(service);
		service.put(METHOD, POST);
		service.put(URL, config.getRmpsFrontSideUrl() + "/service/com.ibm.team.repository.service.internal.setup.IRegistrationHandlerService?finalizeAdminUser=true");
		return jafStep;
	}

	/**
	 * Follows the same pattern as the JAF step: three POST services for license, process templates
	 * and installation without recreation, in that list order.
	 */
	private static Map<String, Object> getFinalizeSetupStep(RELMConfig config) {
		Map<String, Object> finalizeStep = findSetupStep(config, FINALIZESTEPID);
		List<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		finalizeStep.put(SERVICES, services);
		Map<String, Object> service = new HashMap<String, Object>();
		services.add(service);
		service.put(METHOD, POST);
		service.put(URL, config.getRmpsFrontSideUrl() + "/configure?action=applyLicense");
		service = new HashMap<String, Object>();
		services.add(service);
		service.put(METHOD, POST);
		service.put(URL, config.getRmpsFrontSideUrl() + "/configure?action=importProcessTemplates");
		service = new HashMap<String, Object>();
		services.add(service);
		service.put(METHOD, POST);
		service.put(URL, config.getRmpsFrontSideUrl() + "/relminstall?recreate=false");
		return finalizeStep;
	}

	/**
	 * Extends the sample step with two POST services, listing sample user creation before sample
	 * project creation.
	 */
	private static Map<String, Object> getCreateSampleStep(RELMConfig config) {
		Map<String, Object> finalizeStep = findSetupStep(config, CREATESAMPLESTEPID);
		List<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		finalizeStep.put(SERVICES, services);
		Map<String, Object> service = new HashMap<String, Object>();
		services.add(service);
		service.put(METHOD, POST);
		service.put(URL, config.getRmpsFrontSideUrl() + "/configure?action=createSampleUser");
		service = new HashMap<String, Object>();
		services.add(service);
		service.put(METHOD, POST);
		service.put(URL, config.getRmpsFrontSideUrl() + "/configure?action=createSampleProject");
		return finalizeStep;
	}

}
