// Stand-in for the application server's process specification model: the team configuration of a specification document.
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.ModelElement;

public class ProcessSpecificationModel {

	private final ModelElement root;

	public ProcessSpecificationModel(ModelElement root) {
		this.root = root;
	}

	/** @return the first <team-configuration> element, or null */
	public TeamConfigurationElement getTeamConfiguration() {
		ModelElement teamConfiguration = "team-configuration".equals(root.getName()) ? root : root.find("team-configuration"); //$NON-NLS-1$ //$NON-NLS-2$
		return teamConfiguration == null ? null : new TeamConfigurationElement(teamConfiguration);
	}
}
