package com.ibm.relm.util;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Short forms for building DOM documents and writing them out.
 */
public final class EasyXml
{
   private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

   private EasyXml()
   {
      // Do not instantiate
   }

   /**
    * @return a new, empty, namespace-aware DOM document
    */
   public static Document newDocument()
   {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         return factory.newDocumentBuilder().newDocument();
      }
      catch (ParserConfigurationException e) {
         // The default parser configuration is always available.
         throw new IllegalStateException(e);
      }
   }

   /**
    * Creates an element with the given tag name and makes it the document element.
    */
   public static Element addNewRootElement(Document doc, String tagName)
   {
      Element root = doc.createElement(tagName);
      doc.appendChild(root);
      return root;
   }

   /**
    * Creates an element with the given tag name; the caller appends it where it belongs.
    */
   public static Element newElement(Document doc, String tagName)
   {
      return doc.createElement(tagName);
   }

   /**
    * Creates an element holding the given text. A null text gives an empty element.
    */
   public static Element newTextElement(Document doc, String tagName, String text)
   {
      Element element = doc.createElement(tagName);
      if (text != null) {
         element.appendChild(doc.createTextNode(text));
      }
      return element;
   }

   /**
    * Creates an element holding the given text as a CDATA section, so that characters such as
    * &lt; and &amp; are written unescaped. A null text gives an empty element.
    */
   public static Element newCdataElement(Document doc, String tagName, String text)
   {
      Element element = doc.createElement(tagName);
      if (text != null) {
         element.appendChild(doc.createCDATASection(text));
      }
      return element;
   }

   /**
    * Writes the document as indented UTF-8 XML with an XML declaration. The stream is not closed.
    */
   public static void writePrettyXml(Document doc, OutputStream out) throws TransformerException
   {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
      transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING);
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); //$NON-NLS-1$ //$NON-NLS-2$
      transformer.transform(new DOMSource(doc), new StreamResult(out));
   }
}
