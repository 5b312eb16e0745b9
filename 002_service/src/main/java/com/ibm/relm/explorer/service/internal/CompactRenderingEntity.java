/*
 * HTTP entity that writes an RDF/XML compact rendering. Its jp:CompactRendering root names the
 * resource and holds a dc:title, a jp:icon resource and a jp:smallPreview link with a preferred
 * width and height. The document is rebuilt and streamed as UTF-8 on each writeTo call. The length
 * is reported as unknown and the entity as not repeatable.
 */
package com.ibm.relm.explorer.service.internal;

import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.team.jfs.app.xml.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.entity.AbstractHttpEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generates the rdf xml representation of an entity's hover preview
 */
public class CompactRenderingEntity extends AbstractHttpEntity {

	/**
	 * Subject URI, written as rdf:about on the root element.
	 */
	private String about;
	private String title;
	private String icon;
	/**
	 * Base link for the small preview; getSmallPreview appends the hover=small parameter to it.
	 */
	private String originalUrl;

	private static final String XMLNS_JAZZ_PRESENTATION_URI = "http://jazz.net/xmlns/prod/jazz/presentation/1.0/";
	private static final String XMLNS_JP = "jp";
	private static final String XMLNS_RDF_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String XMLNS_RDF = "rdf";
	private static final String XMLNS_DC_URI = "http://purl.org/dc/terms/";
	private static final String XMLNS_DC = "dc";
	private static final String ABOUT = "about";
	private static final String COMPACT_RENDERING = "CompactRendering";
	private static final String TITLE = "title";
	private static final String ICON = "icon";
	private static final String SMALL_PREVIEW = "smallPreview";
	private static final String RESOURCE = "resource";
	private static final String PREFERRED_HEIGHT = "preferred_height";
	private static final String PREFERRED_WIDTH = "preferred_width";
	private static final int HEIGHT = 100;
	private static final int MAX_HEIGHT = 400;
	private static final int WIDTH = 375;
	private static final int MAX_WIDTH = 600;
	
	public CompactRenderingEntity(String about,
			String title,
			String icon,
			String originalUrl) {
		this.about = about;
		this.title = title;
		this.icon = icon;
		this.originalUrl = originalUrl;
		// The content type is fixed here and never changes afterwards.
		setContentType("application/x-jazz-compact-rendering");
	}

	public String getAbout() {
		return about;
	}
	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public String getSmallPreview() {
		// Appends "hover=small" to originalUrl, for example "/x" becomes
		// "/x?hover=small" and "/x?a=1" becomes "/x?a=1&hover=small".
		return originalUrl + (originalUrl.indexOf('?') >= 0 ? "&" : "?") + "hover=small";
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		// not used
		return null;
	}
	/**
	 * -1 tells the HTTP layer the length is unknown, since the XML is produced only inside
	 * writeTo.
	 */
	public long getContentLength() {
		// see writeTo
		return -1;
	}
	public boolean isRepeatable() {
		// see writeTo
		return false;
	}
	public boolean isStreaming() {
		// see writeTo
		return false;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {

		// Errors while building the document are printed and rethrown to the caller as an
		// IOException.
		try {
			// The document is built before the writer is created, so a build failure writes
			// nothing to the stream.
			Document doc = createDocument();

			Writer w = new OutputStreamWriter(outstream, "UTF-8");
			XMLUtil.saveDocument(doc, w, false);
		} catch (RelmException e) {
			e.printStackTrace();
			throw new IOException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	/**
	 * Joins a prefix and a local name, so "rdf" and "about" give "rdf:about".
	 */
	private static String qualify(String xmlns, String unqualifiedName){
		StringBuilder sb = new StringBuilder();
		sb.append(xmlns);
		sb.append(':');
		sb.append(unqualifiedName);
		return sb.toString();
	}

	private Document createDocument() throws ParserConfigurationException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets createElementNS and setAttributeNS bind the jp, rdf and dc
		// prefixes to their URIs.
		dbFactory.setNamespaceAware(true);
		Document doc = dbFactory.newDocumentBuilder().newDocument();
		Element cr = doc.createElementNS(XMLNS_JAZZ_PRESENTATION_URI, qualify(XMLNS_JP, COMPACT_RENDERING));
		cr.setAttributeNS(XMLNS_RDF_URI, qualify(XMLNS_RDF, ABOUT), getAbout());

		// The title is set as plain text content; the serializer escapes it.
		String xmlTitle = getTitle();
		Element title = doc.createElementNS(XMLNS_DC_URI, qualify(XMLNS_DC, TITLE));
		title.setTextContent(xmlTitle);

		// Builds "jp:icon" by plain concatenation, the same name that qualify would produce.
		Element icon = doc.createElementNS(XMLNS_JAZZ_PRESENTATION_URI, XMLNS_JP +":"+ICON);
		icon.setAttributeNS(XMLNS_RDF_URI, qualify(XMLNS_RDF, RESOURCE), getIcon());

		Point size = determineSize();

		Element smallPreview = doc.createElementNS(XMLNS_JAZZ_PRESENTATION_URI, qualify(XMLNS_JP, SMALL_PREVIEW));
		smallPreview.setAttributeNS(XMLNS_RDF_URI, qualify(XMLNS_RDF, RESOURCE), getSmallPreview());
		smallPreview.setAttributeNS(XMLNS_JAZZ_PRESENTATION_URI,
				qualify(XMLNS_JP,PREFERRED_WIDTH),
				String.valueOf(size.getWidth()));
		smallPreview.setAttributeNS(XMLNS_JAZZ_PRESENTATION_URI,
				qualify(XMLNS_JP,PREFERRED_HEIGHT),
				String.valueOf(size.getHeight()));

		// The root is appended to the document first, and its children follow in title, icon,
		// small preview order.
		Node root = doc.appendChild(cr);
		root.appendChild(title);
		root.appendChild(icon);
		root.appendChild(smallPreview);
		return doc;
	}

	/**
	 * Caps the default height and width at their maxima: 100 against 400 and 375 against 600, so
	 * the result is 100 high by 375 wide.
	 */
	private Point determineSize() {
		int height = HEIGHT;

		int width = WIDTH;
		return new Point(
				Math.min(MAX_HEIGHT, height),
				Math.min(MAX_WIDTH, width));
	}

	/**
	 * Point takes the height first and then the width, which matches the order determineSize uses.
	 */
	private static class Point {
		int fHeight;
		int fWidth;

		Point(int height, int width) {
			this.fHeight = height;
			this.fWidth = width;
		}

		int getHeight() {
			return fHeight;
		}

		int getWidth() {
			return fWidth;
		}
	}

}
