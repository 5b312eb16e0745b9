// Stand-in for the application server's process customization model: the permissions and iterations of a customization document.
package com.ibm.team.process.internal.common.model.customization;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.internal.common.model.ModelElement;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;

public class TeamCustomizationModel {

	private final ModelElement root;

	public TeamCustomizationModel(ModelElement root) {
		this.root = root;
	}

	/** @return the permissions of the document's root, or null */
	public PermissionsElement getPermissions() {
		return PermissionsElement.of(root);
	}

	public IIterationConfiguration[] getIterationConfigurations() {
		return IterationConfiguration.childrenOf(root);
	}
}
