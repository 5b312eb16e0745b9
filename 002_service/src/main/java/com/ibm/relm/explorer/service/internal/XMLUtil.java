package com.ibm.relm.explorer.service.internal;

import com.ibm.relm.explorer.service.view.config.RelmException;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XMLUtil {

	/**
	 * Writes the node (a whole document or an element with its children) as UTF-8 XML to the
	 * writer and flushes the writer; the writer is not closed.
	 *
	 * @param node the document or element to write
	 * @param writer where the XML goes
	 * @param xmlHeader whether an XML declaration is written first
	 * @throws RelmException if the node cannot be serialized or written
	 */
	public static void saveDocument(Node node, Writer writer, boolean xmlHeader) throws RelmException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlHeader ? "no" : "yes"); //$NON-NLS-1$ //$NON-NLS-2$
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			writer.flush();
		} catch (TransformerException e) {
			throw new RelmException(e);
		} catch (IOException e) {
			throw new RelmException(e);
		}
	}
}
