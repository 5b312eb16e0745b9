// Stand-in for the platform's shared Abdera instance: one Apache Abdera (Atom/XML parser, factory, writer) for the application.
package com.ibm.xtools.abdera.support;

import org.apache.abdera.Abdera;

public final class KentonAbderaFactory {

	private static Abdera abdera;

	private KentonAbderaFactory() {
	}

	public static synchronized Abdera getAbdera() {
		if (abdera == null) {
			abdera = new Abdera();
		}
		return abdera;
	}
}
