// Stand-in for the application server's iteration configuration: an <iteration> element with its permissions and child iterations.
package com.ibm.team.process.internal.common.model.settings;

import java.util.List;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.internal.common.model.ModelElement;

public class IterationConfiguration implements IIterationConfiguration {

	private final ModelElement element;

	public IterationConfiguration(ModelElement element) {
		this.element = element;
	}

	/** @return the configurations of the element's <iteration> children */
	public static IIterationConfiguration[] childrenOf(ModelElement parent) {
		List<ModelElement> iterations = parent.getChildren("iteration"); //$NON-NLS-1$
		IIterationConfiguration[] configurations = new IIterationConfiguration[iterations.size()];
		for (int i = 0; i < configurations.length; i++) {
			configurations[i] = new IterationConfiguration(iterations.get(i));
		}
		return configurations;
	}

	public PermissionsElement getPermissions() {
		return PermissionsElement.of(element);
	}

	public IIterationConfiguration[] getChildIterations() {
		return childrenOf(element);
	}
}
