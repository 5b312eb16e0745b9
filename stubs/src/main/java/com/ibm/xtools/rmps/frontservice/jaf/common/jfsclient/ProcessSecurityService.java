// Stand-in for the platform's process security client: GETs the action report of an operation from the process security
// service of the rootservices, as the client's user, and refuses (403) when an action is not allowed.
package com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient;

import com.ibm.team.jfs.app.xml.binding.BindingFactory;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IProcessSecurityService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.process.internal.ActionReportsBinding;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class ProcessSecurityService implements IProcessSecurityService {

	private final JfsBasicClient client;

	ProcessSecurityService(JfsBasicClient client) {
		this.client = client;
	}

	public boolean isActionAllowed(String operation, String context, String[] actions) {
		StringBuilder url = new StringBuilder(client.getRmpsConfig().getProcessSecurityServiceUrl());
		JfsResponse response = null;
		try {
			url.append("/operations/").append(URLEncoder.encode(operation, "UTF-8")).append("/report"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			char separator = '?';
			if (context != null) {
				url.append(separator).append("context=").append(URLEncoder.encode(context, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
				separator = '&';
			}
			for (String action : actions) {
				url.append(separator).append("action=").append(URLEncoder.encode(action, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
				separator = '&';
			}
			response = client.execute(new JfsGetRequest(url.toString(), "application/xml")); //$NON-NLS-1$
			ActionReportsBinding reports = new BindingFactory().createBinding(ActionReportsBinding.class, response.getResponseBodyAsStream());
			Set<String> allowed = new HashSet<String>();
			for (ActionReportsBinding.ActionReport report : reports.results()) {
				if (report.isAllowed()) {
					allowed.add(report.getActionId());
				}
			}
			for (String action : actions) {
				if (!allowed.contains(action)) {
					throw new RmpsRuntimeException(403, "The action " + action + " of " + operation + " is not allowed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			return true;
		} catch (JfsException e) {
			throw new RmpsRuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RmpsRuntimeException(e);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new RmpsRuntimeException("Cannot read the action report " + url, e); //$NON-NLS-1$
		} finally {
			client.releaseResponse(response);
		}
	}
}
