// Stand-in for the application server's operation permissions: the actions an <operation> element allows, editable and written back as XML.
package com.ibm.team.process.internal.common.model.settings;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.process.internal.common.model.ModelElement;

public class OperationPermissionsConfiguration {

	private final String operationId;
	private final List<String> actions = new ArrayList<String>();
	private final Object source;
	private final int startOffset;
	private final int endOffset;

	public OperationPermissionsConfiguration(ModelElement element) {
		this.operationId = element.getAttribute("id"); //$NON-NLS-1$
		for (ModelElement action : element.getChildren("action")) { //$NON-NLS-1$
			actions.add(action.getAttribute("id")); //$NON-NLS-1$
		}
		this.source = element;
		this.startOffset = element.getStartOffset();
		this.endOffset = element.getEndOffset();
	}

	private OperationPermissionsConfiguration(OperationPermissionsConfiguration original, Object source) {
		this.operationId = original.operationId;
		this.actions.addAll(original.actions);
		this.source = source;
		this.startOffset = original.startOffset;
		this.endOffset = original.endOffset;
	}

	/** @return the element this configuration was read from */
	public Object getSource() {
		return source;
	}

	/** @return a copy with the same operation and actions, tied to the given source */
	public Object createCopyWithSource(Object copySource) {
		return new OperationPermissionsConfiguration(this, copySource);
	}

	public void removeAction(String actionId) {
		actions.remove(actionId);
	}

	/** @return the offset of the source element's start tag */
	public int getStartOffset() {
		return startOffset;
	}

	/** @return the offset right after the source element's end tag */
	public int getEndOffset() {
		return endOffset;
	}

	/** @return the operation as an element on its own line, indented by the indent (actions one level deeper) */
	public String toXML(String indent, String newLine) {
		StringBuilder xml = new StringBuilder();
		xml.append(newLine).append(indent).append("<operation id=\"").append(XmlUtil.xmlSafe(operationId)).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String action : actions) {
			xml.append(newLine).append(indent).append(indent).append("<action id=\"").append(XmlUtil.xmlSafe(action)).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return xml.append(newLine).append(indent).append("</operation>").toString(); //$NON-NLS-1$
	}
}
