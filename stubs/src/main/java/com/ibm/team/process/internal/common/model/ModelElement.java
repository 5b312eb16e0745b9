// Stand-in helper for the application server's process models: a light XML element tree that keeps each element's source offsets, read by a small tag scanner (comments, CDATA, processing instructions and DOCTYPE are skipped).
package com.ibm.team.process.internal.common.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelElement {

	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')"); //$NON-NLS-1$

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<ModelElement> children = new ArrayList<ModelElement>();
	private final String text;
	private final int startOffset;
	private int endOffset;

	private ModelElement(String name, String text, int startOffset) {
		this.name = name;
		this.text = text;
		this.startOffset = startOffset;
	}

	/** @return the root element of the XML text */
	public static ModelElement parse(String xml) {
		List<ModelElement> open = new ArrayList<ModelElement>();
		ModelElement root = null;
		int position = 0;
		while ((position = xml.indexOf('<', position)) >= 0) {
			if (xml.startsWith("<!--", position)) { //$NON-NLS-1$
				position = skipTo(xml, "-->", position); //$NON-NLS-1$
			} else if (xml.startsWith("<![CDATA[", position)) { //$NON-NLS-1$
				position = skipTo(xml, "]]>", position); //$NON-NLS-1$
			} else if (xml.startsWith("<?", position) || xml.startsWith("<!", position)) { //$NON-NLS-1$ //$NON-NLS-2$
				position = skipTo(xml, ">", position); //$NON-NLS-1$
			} else {
				int close = tagEnd(xml, position);
				String tag = xml.substring(position + 1, close - 1);
				if (tag.startsWith("/")) { //$NON-NLS-1$
					if (open.isEmpty()) {
						throw new IllegalArgumentException("Unexpected end tag at " + position); //$NON-NLS-1$
					}
					open.remove(open.size() - 1).endOffset = close;
				} else {
					boolean empty = tag.endsWith("/"); //$NON-NLS-1$
					String body = empty ? tag.substring(0, tag.length() - 1) : tag;
					String qualified = body.split("[\\s/]", 2)[0]; //$NON-NLS-1$
					ModelElement element = new ModelElement(qualified.substring(qualified.indexOf(':') + 1), xml, position);
					Matcher attribute = ATTRIBUTE.matcher(body.substring(qualified.length()));
					while (attribute.find()) {
						String attributeName = attribute.group(1);
						element.attributes.put(attributeName.substring(attributeName.indexOf(':') + 1),
								attribute.group(3) != null ? attribute.group(3) : attribute.group(4));
					}
					if (open.isEmpty()) {
						root = root == null ? element : root;
					} else {
						open.get(open.size() - 1).children.add(element);
					}
					if (empty) {
						element.endOffset = close;
					} else {
						open.add(element);
					}
				}
				position = close;
			}
		}
		if (root == null || !open.isEmpty()) {
			throw new IllegalArgumentException("Not well-formed XML"); //$NON-NLS-1$
		}
		return root;
	}

	private static int skipTo(String xml, String end, int from) {
		int found = xml.indexOf(end, from);
		if (found < 0) {
			throw new IllegalArgumentException("Unterminated markup at " + from); //$NON-NLS-1$
		}
		return found + end.length();
	}

	/** @return the offset after the '>' that closes the tag starting at the position (quoted '>' are skipped) */
	private static int tagEnd(String xml, int position) {
		char quote = 0;
		for (int i = position + 1; i < xml.length(); i++) {
			char c = xml.charAt(i);
			if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return i + 1;
			}
		}
		throw new IllegalArgumentException("Unterminated tag at " + position); //$NON-NLS-1$
	}

	/** @return the local name */
	public String getName() {
		return name;
	}

	public String getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	/** @return the child elements with the local name */
	public List<ModelElement> getChildren(String childName) {
		List<ModelElement> found = new ArrayList<ModelElement>();
		for (ModelElement child : children) {
			if (child.name.equals(childName)) {
				found.add(child);
			}
		}
		return found;
	}

	/** @return the first child element with the local name, or null */
	public ModelElement getChild(String childName) {
		List<ModelElement> found = getChildren(childName);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the first element with the local name below this one (depth first), or null */
	public ModelElement find(String descendantName) {
		for (ModelElement child : children) {
			ModelElement found = child.name.equals(descendantName) ? child : child.find(descendantName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** @return the element's source text */
	public String getSource() {
		return text.substring(startOffset, endOffset);
	}

	/** @return the offset of the '<' that opens the element */
	public int getStartOffset() {
		return startOffset;
	}

	/** @return the offset right after the element's end tag */
	public int getEndOffset() {
		return endOffset;
	}
}
