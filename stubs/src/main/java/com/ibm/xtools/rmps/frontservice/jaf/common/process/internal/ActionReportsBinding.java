// Stand-in for the platform's binding of the process security report: the actions asked about and whether each is allowed.
// The report is XML in the process namespace: jp:action-reports with one jp:action-report (jp:action, jp:allowed) per action.
package com.ibm.xtools.rmps.frontservice.jaf.common.process.internal;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.util.List;

@Namespaces(@Namespace(uri = "http://jazz.net/xmlns/prod/jazz/process/0.6/", prefix = "jp"))
public interface ActionReportsBinding {

	@XPathLocation(path = "/jp:action-reports/jp:action-report")
	List<ActionReport> results();

	@Namespaces(@Namespace(uri = "http://jazz.net/xmlns/prod/jazz/process/0.6/", prefix = "jp"))
	interface ActionReport {

		@XPathLocation(path = "jp:action")
		String getActionId();

		@XPathLocation(path = "jp:allowed")
		boolean isAllowed();
	}
}
