// Stand-in for the application server's role permissions: the <operation> elements a <role> element allows.
package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.internal.common.model.ModelElement;

public class PermissionsRoleElement {

	private final ModelElement element;

	public PermissionsRoleElement(ModelElement element) {
		this.element = element;
	}

	/** @return the operation with the id, or null when the role names none */
	public OperationPermissionsConfiguration getOperation(String operationId) {
		for (ModelElement operation : element.getChildren("operation")) { //$NON-NLS-1$
			if (operationId.equals(operation.getAttribute("id"))) { //$NON-NLS-1$
				return new OperationPermissionsConfiguration(operation);
			}
		}
		return null;
	}
}
