// Stand-in for the application server's team configuration: the <team-configuration> element of a process specification.
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.ModelElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;

public class TeamConfigurationElement {

	private final ModelElement element;

	public TeamConfigurationElement(ModelElement element) {
		this.element = element;
	}

	/** @return the permissions of the team configuration, or null */
	public PermissionsElement getPermissions() {
		return PermissionsElement.of(element);
	}
}
