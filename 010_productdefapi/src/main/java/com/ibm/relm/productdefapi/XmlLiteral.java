package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.datatypes.DatatypeFormatException;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.query.results.QueryResult;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * An XML Literal Term.
 * 
 * <p>
 * Do not extend or wrap this class.
 * </p>
 */
public class XmlLiteral implements SparqlTerm
{
	
	/**
	 * Always typed as an XML literal by both constructors and never replaced.
	 */
	private final Literal literal;

  /**
   * Create a new XML Literal value.
   * 
   * <p>
   * If <code>isXml</code> is false, the characters &amp;, &lt; and &gt; of
   * <code>string</code> are escaped before the literal is created; otherwise
   * the string is used as is.
   * </p>
   * 
   * @param string The literal data.
   * @param isXml Whether the data is already XML and must not be escaped.
   * 
   * @throws com.hp.hpl.jena.datatypes.DatatypeFormatException if the literal 
   *         contains an invalid value
   * @throws NullPointerException if <code>string</code> is null
   */
  public XmlLiteral(final String string, 
                    final boolean isXml) 
    throws DatatypeFormatException
  {
    if(string == null) {
       throw new NullPointerException("null string");
    }

    // Escaping comes before NFC normalization; with isXml false, "a<b & c" becomes "a&lt;b &amp;
    // c". Quotes are never escaped.
    final String xmlLiteralValue =
     UnicodeUtils.nfcNormalize( 
         isXml?
           string:
           XmlLiteral.escapeForXmlLiteral(string));

    // The getValue call that follows forces the value to be parsed, so malformed XML (for example,
    // an unclosed element passed with isXml true) throws DatatypeFormatException here rather than
    // later.
    this.literal = ResourceFactory.createTypedLiteral(xmlLiteralValue, 
      XMLLiteralType.theXMLLiteralType);

    // ensure that the literal value is valid
    this.literal.getValue();
  }
	
  /**
   * Create a new Literal.
   * 
   * <p>
   * If the literal supplied to this constructor has no datatype it will be
   * escaped by this constructor. If the literal is an XML literal it will not
   * be further escaped by this constructor.
   * </p>
   * 
   * @throws com.hp.hpl.jena.datatypes.DatatypeFormatException if the literal 
   *         contains an invalid value or has another datatype
   * @throws NullPointerException if <code>literal</code> is null
   */
  public XmlLiteral(final Literal literal) 
    throws DatatypeFormatException
  {
    if(literal == null) {
       throw new NullPointerException("null literal");
    }

    // Only the lexical form and datatype are kept; a typed literal cannot carry a language tag, so
    // any tag on the input is dropped.
    String literalValue = literal.getString();
    String type = literal.getDatatypeURI();

    // assume unescaped, escape it
    if (type == null) {
      literalValue = escapeForXmlLiteral(literalValue);
    }
    // verify escaped
    else if (!type.equals(XMLLiteralType.theXMLLiteralType.getURI())) {
      throw new DatatypeFormatException("invalid literal datatype");
    }

    // Unlike the string constructor, the value is not NFC normalized here.
    this.literal =  ResourceFactory.createTypedLiteral(literalValue,
      XMLLiteralType.theXMLLiteralType);

    // ensure that the literal value is valid
    this.literal.getValue();
  }

	/**
	 * @return The value of the underlying literal with xml separating 
   * characters <, >, &, unescaped so that it can be treated as plain data.
	 */
  public String getUnescapedString() {
    // unescapeXml also decodes entities other than the three escaped here, such as &quot; and
    // numeric character references.
    return StringEscapeUtils.unescapeXml(this.literal.getString());
  }

  /**
   * @return The raw escaped value of the underlying literal
   */
  public String getEscapedString() {
    return this.literal.getString();
  }
	
	/**
	 * @return The XML Literal.
	 */
  public Literal getLiteral() {
    return this.literal;
  }

  /**  
   * Returns the unescaped String value of a query binding if it is an XML
   * literal, otherwise its value as is.
   */
  public static String getUnescapedStringForQueryBinding(
      final QueryResult.Binding binding) {
    // A binding with no datatype does not match and is returned unchanged.
    if (XMLLiteralType.theXMLLiteralType.getURI().equals(binding.getDataType())) {
      return(StringEscapeUtils.unescapeXml(binding.getValue()));
    }
    // non-xml literals are returned as is
    else {
      return(binding.getValue());
    }
  }

  /**
   * XML literal values must escape their xml data which contains xml reserved
   * charachters
   */
  public static String escapeForXmlLiteral(final String unEscapedString) {

     if(unEscapedString == null) {
         throw new NullPointerException("null unescapedString");
     }

     // The ampersand must be replaced first; otherwise the ampersand added for "<" would become
     // "&amp;lt;" instead of "&lt;".
     String xmlEscapedString = unEscapedString.replace("&","&amp;");
              xmlEscapedString = xmlEscapedString.replace("<","&lt;");
              xmlEscapedString = xmlEscapedString.replace(">","&gt;");

     return(xmlEscapedString);
  }

  /**
   * Unescape a String which is assumed to contain an XML literal value.
   */
  public static String getUnescapedString(final String escapedString) {
     if(escapedString == null) {
         throw new NullPointerException("null escapedString");
     }
     return(StringEscapeUtils.unescapeXml(escapedString)); 
  }

    /**
     * Unescape a Literal assumed to contain literal String values.
     */
  public static String getUnescapedString(final Literal literal) {
     if(literal == null) {
         throw new NullPointerException("null literal");
     }

     // if its datatype is xml literal, return the unescaped literal.
     if(XMLLiteralType.theXMLLiteralType.getURI().equals(
          literal.getDatatypeURI())) {
        return(StringEscapeUtils.unescapeXml(literal.getString()));
     }
     // if its datatype is anything but XML literal, return its value as is
     else {
       return(literal.getString());
     }
  }

    /**
     * {@inheritDoc}
     * 
     * <p>
     * Consistent with {@link XmlLiteral#equals(Object)}.
     * </p>
     */
    @Override public int hashCode() {
        // Delegates to the Jena literal, matching equals, so equal XmlLiterals hash alike.
        return this.literal.hashCode();
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Returns false if <code>other</code> is not also an XmlLiteral.
     * </p>
     */
    @Override public boolean equals(Object other) {
        if (other instanceof XmlLiteral) {
            return this.literal.equals(((XmlLiteral)other).literal);
        }
        
        return false;
    }
    
    @Override public String toString() {
        return this.literal.toString();
    }

   /**
    * Return the literal object in a term that can be used in a Sparql query.
    */
	@Override
    public String asSparqlTerm() {
        return ProductDefinitionUtils.getSparqlTerm(this.literal);
    }
}
