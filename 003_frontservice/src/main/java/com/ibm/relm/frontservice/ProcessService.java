/*
 * Answers GET requests with a JSON object saying whether the current user holds the login license.
 * When the license is refused, the object also carries the license service's message.
 */
package com.ibm.relm.frontservice;

import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessService extends TeamRawService implements IProcessService {

	private static final String RELM_50_LOGIN = "com.ibm.50.relm.login";

	@Override
	public void perform_GET(String pathInfo, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Reports whether the login license is granted to the current user.
		ILicenseService plm = getService(ILicenseService.class);
		JSONObject data = new JSONObject();
		try {
			// assertLicense signals refusal by throwing LicenseNotGrantedException, which the
			// catch turns into granted=false plus the exception's message.
			plm.assertLicense(RELM_50_LOGIN);
			data.put("granted", true);
		} catch (LicenseNotGrantedException e) {
			data.put("granted", false);
			data.put("message", e.getMessage());
		}
		// pathInfo is not consulted, so every GET path gets the same answer, encoded as UTF-8.
		response.getOutputStream().write(data.toString().getBytes("UTF-8"));		
	}
    
}
