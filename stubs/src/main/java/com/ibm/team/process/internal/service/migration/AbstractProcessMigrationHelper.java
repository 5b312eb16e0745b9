// Stand-in for the application server's process migration base: reads process XML into models and applies text replacements.
package com.ibm.team.process.internal.service.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

import com.ibm.team.process.internal.common.model.ModelElement;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractProcessMigrationHelper implements IProcessMigrationHelper {

	protected AbstractProcessMigrationHelper() {
	}

	protected ProcessSpecificationModel createSpecificationModel(String specificationXml) throws TeamRepositoryException {
		return new ProcessSpecificationModel(parse(specificationXml));
	}

	protected TeamCustomizationModel createCustomizationModel(String customizationXml) throws TeamRepositoryException {
		return new TeamCustomizationModel(parse(customizationXml));
	}

	/** @return the line separator the text uses ("\r\n" or "\n") */
	protected String getNewLine(String text) {
		return text != null && text.contains("\r\n") ? "\r\n" : "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** @return the text with the replacements applied (later offsets first, so earlier offsets stay valid) */
	protected String processReplacements(String text, SortedSet<Replacement> replacements) {
		StringBuilder result = new StringBuilder(text);
		List<Replacement> backwards = new ArrayList<Replacement>(replacements);
		Collections.reverse(backwards);
		for (Replacement replacement : backwards) {
			result.replace(replacement.getStart(), replacement.getEnd(), replacement.getText());
		}
		return result.toString();
	}

	private static ModelElement parse(String xml) throws TeamRepositoryException {
		try {
			return ModelElement.parse(xml);
		} catch (IllegalArgumentException e) {
			throw new TeamRepositoryException("Cannot read the process XML: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}
}
