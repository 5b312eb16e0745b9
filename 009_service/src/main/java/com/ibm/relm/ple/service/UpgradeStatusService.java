package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.UpgradeInfo;
import com.ibm.relm.productdefapi.UpgradeStatus;
import com.ibm.relm.productdefapi.UpgradeStepInfo;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Date;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Service for getting upgrade status
 */
public class UpgradeStatusService extends RmpsFrontService {

	private final ProductDefinitionApi api = ProductDefinitionApiFactory.getProductDefinitionApi();

	/**
	 * Get upgrade info
	 */
	@Override
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {

		try {
			JSONObject status = new JSONObject();

			UpgradeInfo upgradeInfo = api.getUpgradeInfo(RELMConfig.sharedHttpClient());

			// json values of all the steps of the upgrade
			JSONArray jsonSteps = getUpgradeSteps(upgradeInfo);
			status.put("allSteps", jsonSteps);

			// json value of the overall status of upgrading
			UpgradeStatus overallUpgradeStatus = upgradeInfo.getStatus();
			status.put("overallStatus", overallUpgradeStatus.getValue().asUriString());

			RestServiceUtil.sendJsonObject(response, status);

		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
	}

	/**
	 * Gets all of the upgrade steps
	 *
	 * @param upgradeInfo
	 * @return a JSON array where each element is a JSON object of a step with the following properties
	 *     - status  - status of the step as a URL
	 *     - startDate - the Unix time in milliseconds of when the step started processing. 0 if there's no value for it
	 *     - completeDate - the Unix time in milliseconds of when the step completed processing. 0 if there's no value for it
	 *     - name - name of the step without status
	 *     - id - id of the step
	 * @throws ProductDefinitionException
	 */
	JSONArray getUpgradeSteps(UpgradeInfo upgradeInfo) throws ProductDefinitionException {

		List<UpgradeStepInfo> stepInfos = upgradeInfo.getUpgradeStepInfos();

		JSONArray jsonSteps = new JSONArray(stepInfos.size());

		for (UpgradeStepInfo upgradeStepInfo : stepInfos) {
			JSONObject jsonStep = jsonUpgradeStepInfo(upgradeStepInfo);
			jsonSteps.add(jsonStep);
		}

		return jsonSteps;
	}

	/**
	 * Converts the upgrade step info into a JSON object
	 * @param upgradeStepInfo
	 * @return
	 */
	private JSONObject jsonUpgradeStepInfo(UpgradeStepInfo upgradeStepInfo) {

		JSONObject jsonStep = new JSONObject();

		UpgradeStatus status = upgradeStepInfo.getStatus();
		Date startDate = upgradeStepInfo.getStartedDate();
		Date completeDate = upgradeStepInfo.getCompletedDate();
		String name = upgradeStepInfo.getName();
		String id = upgradeStepInfo.getIdentifier();

		jsonStep.put("status", status.getValue().asUriString());
		jsonStep.put("startDate", startDate == null ? 0 : startDate.getTime());
		jsonStep.put("completeDate", completeDate == null ? 0 : completeDate.getTime());
		jsonStep.put("name", name);
		jsonStep.put("id", id);

		return jsonStep;
	}

}
