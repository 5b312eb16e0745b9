/*
 * Exposes a list of saved queries as a content package made of one file, named after the custom
 * product-grouping file that ProductGroupingFileStore prefers. The XML is produced only when the
 * file is written: writeToStream builds a DOM from the stored list and pretty-prints it to the
 * stream. Each query becomes a productGrouping element with a name, an optional description and a
 * CDATA sparql child, using the same tags the file store parses.
 */
package com.ibm.relm.ple.service.contentPackage;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.relm.util.EasyXml;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.relm.util.contentpackage.PackageFile;
import com.ibm.relm.util.contentpackage.PackageSource;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of {@link PackageSource} for a list of {@link SavedQueryResource}.
 */
public class ProductGroupingPackageSource implements PackageSource {
	/**
	 * Read by getPackageName for the count and by productGroupingsDocument for the content.
	 */
	private final List<SavedQueryResource> productGroupingQueries;

	/**
	 * Creates a new PackageSource containing the list of {@link SavedQueryResource}s
	 * @param productGroupingQueries the list of {@link SavedQueryResource}s
	 */
	public ProductGroupingPackageSource(List<SavedQueryResource> productGroupingQueries)
	{
		this.productGroupingQueries = New.arrayList(productGroupingQueries);
	}

	@Override
	public String getPackageDescription() {
		// Formats the current time in the thread's locale with medium date and time styles; an ISO
		// 8601 form of the time is bound as the second argument.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, LocaleContext.getFromThreadLocal());
		return NLS.bind(Messages.getClientString("PleContentPackageService.ProductGroupingPackageDescriptionForDateX"), //$NON-NLS-1$
		    format.format(new Date()), DateFormatterUtil.formatTimeISO8601(new Date()));
	}

	@Override
	public String getPackageName() {
		// The choice pattern picks the singular only for exactly one: 0 gives
		// "0_product_groupings", 1 gives "1_product_grouping", 5 gives "5_product_groupings".
		return NLS.bind("{0,choice,0#0_product_groupings|1#1_product_grouping|1<{0}_product_groupings}", productGroupingQueries.size());
	}

	@Override
	public List<PackageFile> getPackageFiles() {
	  final PackageFile file = new PackageFile() {

			@Override
			public void writeToStream(OutputStream out) {
				writeProductGroupingsXml(out);
			}

			@Override
			public String getName() {
				// Named as the custom file so that, placed in a config folder,
				// ProductGroupingFileStore loads it ahead of the sample file.
				return ProductGroupingFileStore.CUSTOM_FILE_NAME;
			}
	  };
	  return Collections.singletonList(file);
	}

	/**
	 * Writes the product groupings xml to a stream.
	 * @param out an output stream
	 */
	public void writeProductGroupingsXml(OutputStream out)
	{
		Document doc = productGroupingsDocument();
		try
		{
			EasyXml.writePrettyXml(doc, out);
		}
		catch (TransformerException e)
		{
			// A transformer failure reaches the user as an error message box, with the exception
			// message as its explanation.
			throw new MessageBoxException(MessageBoxException.Type.ERROR,
				Messages.getClientString("ProductGroupingFileStore.ContentPackageNotSaved")) //$NON-NLS-1$
				.setExplanation(e.getMessage());
		}
	}

	/**
	 * Creates a new DOM Document in the custom format populated with the savedQueries in the list of {@link SavedQueryResource}s that was passed in
	 */
	private Document productGroupingsDocument()
	{
		Document doc = EasyXml.newDocument();
		// The reader does not check this root name, because it searches for productGrouping at any
		// depth.
		Element rootElement = EasyXml.addNewRootElement(doc, ProductGroupingFileStore.TAG_ROOT_PRODUCT_GROUPINGS);
		for (SavedQueryResource query : productGroupingQueries)
		{
			rootElement.appendChild(productGroupingElement(doc, query));
		}
		return doc;
	}

	private static Element productGroupingElement(Document doc, SavedQueryResource savedQuery)
	{
		try
		{
			String name = savedQuery.getTitleString();
			String description = savedQuery.getDescription();
			String sparql = savedQuery.getQueryString();

			Element productGrouping = doc.createElement(ProductGroupingFileStore.TAG_PRODUCT_GROUPING);
			productGrouping.appendChild(EasyXml.newTextElement(doc, ProductGroupingFileStore.TAG_NAME, name));
			// A null description writes no element; the reader then uses the empty string.
			if ( description != null )
				productGrouping.appendChild(EasyXml.newTextElement(doc, ProductGroupingFileStore.TAG_DESCRIPTION, description));
			// CDATA lets SPARQL characters such as < and & pass through without entity escaping.
			productGrouping.appendChild(EasyXml.newCdataElement(doc, ProductGroupingFileStore.TAG_SPARQL, sparql));
			return productGrouping;
		}
		catch(ProductDefinitionException e)
		{
			// The checked exception from the getters is rethrown unchecked, so
			// productGroupingsDocument needs no throws clause.
			throw new RuntimeException(e);
		}
	}
}
