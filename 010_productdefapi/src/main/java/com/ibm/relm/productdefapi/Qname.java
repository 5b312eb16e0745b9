package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;

import java.util.Map;

/**
 * A qualified name that includes a namespace known to the framework. The full URI is built from the namespace's URI
 * followed by the local name.
 */
public class Qname extends Uri {
	private static final long serialVersionUID = 1L;

	private String namespace;
	private String localName;

	/**
	 * Compute the URI that corresponds to the given namespace and local name.
	 *
	 * @param namespace
	 *            namespace prefix
	 * @param localName
	 *            local name
	 * @return URI string
	 */
	private static String getUri(String namespace, String localName) {
		if (namespace == null) {
			throw new NullPointerException("null namespace"); //$NON-NLS-1$
		}
		if (localName == null) {
			throw new NullPointerException("null localName"); //$NON-NLS-1$
		}

		Map<String, String> prefixMap = ProductDefinitionProperties.getNamespacesMap();
		if (prefixMap.containsKey(namespace)) {
			// The namespace URI and local name are joined with no separator, so the mapped URI
			// must end with its own delimiter. For example, "ns#" plus "Title" gives "ns#Title".
			return new StringBuilder(String.valueOf(prefixMap.get(namespace))).append(localName).toString();
		}
		throw new IllegalArgumentException(new StringBuilder("Unknown namespace: ").append(namespace).toString()); //$NON-NLS-1$
	}

	/**
	 * Create a new Qname with the given namespace and local name. If the namespace is not understood by the framework
	 * then an IllegalArgumentException will be thrown.
	 *
	 * @param namespace
	 *            namespace prefix
	 * @param localName
	 *            local name
	 */
	public Qname(String namespace, String localName) {
		// getUri is static because it must run before super; an unknown or null namespace throws
		// before any field is assigned.
		super(getUri(namespace, localName));
		this.namespace = namespace;
		this.localName = localName;
	}

	/**
	 * @return the namespace that was used to construct this qualified name
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * @return the URI of this name's namespace (not the same as {@link #asUriString()})
	 */
	public String getNamespaceUri() {
		// Reads the namespaces map on each call rather than a value stored at construction.
		return ProductDefinitionProperties.getNamespacesMap().get(namespace);
	}

	@Override
	public boolean equals(Object otherObject) {
		// Delegates to Uri, so namespace and localName are not compared themselves, only the URI
		// built from them.
		return super.equals(otherObject);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return new StringBuilder(namespace).append(':').append(localName).toString();
	}
}
