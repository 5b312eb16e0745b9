// Stand-in for the application server's XML text helper: escapes text for use in XML or HTML markup.
package com.ibm.team.jfs.app.xml.util;

public final class XmlUtil {

	private XmlUtil() {
	}

	/** @return the text with &amp;, &lt;, &gt;, &quot; and &#39; escaped (null stays null) */
	public static String xmlSafe(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder safe = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				safe.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				safe.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				safe.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				safe.append("&quot;"); //$NON-NLS-1$
				break;
			case '\'':
				safe.append("&#39;"); //$NON-NLS-1$
				break;
			default:
				safe.append(c);
			}
		}
		return safe.toString();
	}
}
