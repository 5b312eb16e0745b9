// Stand-in for the application server's message binder: puts the arguments into the {0}, {1}, ... places of a message.
package com.ibm.team.jfs.app.util.nls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NLS {

	private NLS() {
	}

	/**
	 * Binds the arguments in order. A single array argument (followed by nothing or an empty array) is
	 * taken as the list of arguments itself.
	 */
	public static String bind(String message, Object binding, Object... bindings) {
		List<Object> arguments = new ArrayList<Object>();
		if (binding instanceof Object[] && (bindings == null || bindings.length == 0)) {
			arguments.addAll(Arrays.asList((Object[]) binding));
		} else {
			arguments.add(binding);
			if (bindings != null) {
				arguments.addAll(Arrays.asList(bindings));
			}
		}
		// a place with a format type, e.g. {0,choice,0#none|1#one|1<{0} more}, is formatted as java.text.MessageFormat does
		if (message != null && message.matches("(?s).*\\{\\d+,.*")) { //$NON-NLS-1$
			return java.text.MessageFormat.format(message, arguments.toArray());
		}
		return org.eclipse.osgi.util.NLS.bind(message, arguments.toArray());
	}
}
