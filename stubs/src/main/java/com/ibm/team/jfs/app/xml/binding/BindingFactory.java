// Stand-in for the application server's XML binding factory: binds an annotated interface to a parsed XML document; each method answers the XPath of its XPathLocation (text, boolean, number, a bound interface or a list of them).
package com.ibm.team.jfs.app.xml.binding;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BindingFactory {

	public BindingFactory() {
	}

	/** Parses the XML and returns the interface bound to its document node. */
	public <T> T createBinding(Class<T> type, InputStream in) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		return bind(type, factory.newDocumentBuilder().parse(in));
	}

	static <T> T bind(final Class<T> type, final Node node) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					if ("equals".equals(method.getName())) { //$NON-NLS-1$
						return Boolean.valueOf(proxy == args[0]);
					}
					if ("hashCode".equals(method.getName())) { //$NON-NLS-1$
						return Integer.valueOf(System.identityHashCode(proxy));
					}
					return type.getSimpleName() + '[' + node.getTextContent() + ']';
				}
				XPathLocation location = method.getAnnotation(XPathLocation.class);
				if (location == null) {
					throw new UnsupportedOperationException(method.getName() + " has no XPathLocation"); //$NON-NLS-1$
				}
				return evaluate(method, namespaces(type, method), node, location.path());
			}
		}));
	}

	private static Object evaluate(Method method, Map<String, String> namespaces, Node node, String path) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new Prefixes(namespaces));
		NodeList nodes = (NodeList) xpath.evaluate(path, node, XPathConstants.NODESET);
		Class<?> returnType = method.getReturnType();
		if (List.class.isAssignableFrom(returnType)) {
			Type element = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
			List<Object> values = new ArrayList<Object>();
			for (int i = 0; i < nodes.getLength(); i++) {
				values.add(value((Class<?>) element, nodes.item(i)));
			}
			return values;
		}
		return nodes.getLength() == 0 ? (returnType.isPrimitive() ? value(returnType, null) : null) : value(returnType, nodes.item(0));
	}

	private static Object value(Class<?> type, Node node) {
		String text = node == null ? null : node.getTextContent().trim();
		if (type == String.class) {
			return text;
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text == null ? 0 : Integer.parseInt(text));
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(text == null ? 0 : Long.parseLong(text));
		}
		if (type.isInterface()) {
			return bind(type, node);
		}
		throw new UnsupportedOperationException("Cannot bind to " + type); //$NON-NLS-1$
	}

	/** The prefixes declared on the method, its interface and the interfaces around it. */
	private static Map<String, String> namespaces(Class<?> type, Method method) {
		Map<String, String> prefixes = new HashMap<String, String>();
		add(prefixes, method.getAnnotation(Namespaces.class));
		for (Class<?> owner = method.getDeclaringClass(); owner != null; owner = owner.getEnclosingClass()) {
			add(prefixes, owner.getAnnotation(Namespaces.class));
		}
		for (Class<?> owner = type; owner != null; owner = owner.getEnclosingClass()) {
			add(prefixes, owner.getAnnotation(Namespaces.class));
		}
		return prefixes;
	}

	private static void add(Map<String, String> prefixes, Namespaces namespaces) {
		if (namespaces != null) {
			for (Namespace namespace : namespaces.value()) {
				if (!prefixes.containsKey(namespace.prefix())) {
					prefixes.put(namespace.prefix(), namespace.uri());
				}
			}
		}
	}

	static final class Prefixes implements NamespaceContext {
		private final Map<String, String> prefixes;

		Prefixes(Map<String, String> prefixes) {
			this.prefixes = prefixes;
		}

		public String getNamespaceURI(String prefix) {
			String uri = prefixes.get(prefix);
			return uri == null ? javax.xml.XMLConstants.NULL_NS_URI : uri;
		}

		public String getPrefix(String namespaceUri) {
			for (Map.Entry<String, String> entry : prefixes.entrySet()) {
				if (entry.getValue().equals(namespaceUri)) {
					return entry.getKey();
				}
			}
			return null;
		}

		public Iterator<String> getPrefixes(String namespaceUri) {
			List<String> matching = new ArrayList<String>();
			String prefix = getPrefix(namespaceUri);
			if (prefix != null) {
				matching.add(prefix);
			}
			return matching.iterator();
		}
	}
}
