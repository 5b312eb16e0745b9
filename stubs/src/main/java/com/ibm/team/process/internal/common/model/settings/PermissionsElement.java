// Stand-in for the application server's process permissions element: the roles of a <permissions> element.
package com.ibm.team.process.internal.common.model.settings;

import java.util.List;

import com.ibm.team.process.internal.common.model.ModelElement;

public class PermissionsElement {

	private final ModelElement element;

	public PermissionsElement(ModelElement element) {
		this.element = element;
	}

	/** @return a PermissionsElement for the element's <permissions> child, or null when it has none */
	public static PermissionsElement of(ModelElement parent) {
		ModelElement permissions = parent == null ? null : parent.getChild("permissions"); //$NON-NLS-1$
		return permissions == null ? null : new PermissionsElement(permissions);
	}

	public PermissionsRoleElement[] getRoleElements() {
		List<ModelElement> roles = element.getChildren("role"); //$NON-NLS-1$
		PermissionsRoleElement[] roleElements = new PermissionsRoleElement[roles.size()];
		for (int i = 0; i < roleElements.length; i++) {
			roleElements[i] = new PermissionsRoleElement(roles.get(i));
		}
		return roleElements;
	}
}
