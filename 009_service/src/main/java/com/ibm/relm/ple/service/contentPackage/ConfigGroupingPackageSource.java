/*
 * Exports a list of saved configuration-grouping queries as a content package holding a single XML
 * file. The file uses the custom grouping file name and the tag names of ConfigGroupingFileStore,
 * so a folder holding it loads these groupings ahead of any sample file. The XML is built only
 * when the package file's writeToStream is called, from the queries given at construction.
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

public class ConfigGroupingPackageSource implements PackageSource {

	private final List<SavedQueryResource> configGroupingQueries;

	public ConfigGroupingPackageSource(List<SavedQueryResource> configGroupingQueries) {
		this.configGroupingQueries = New.arrayList(configGroupingQueries);
	}

	@Override
	public String getPackageDescription() {
		// The current time is formatted twice: once in the medium style of the thread's locale for
		// people, and once as ISO 8601.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
				LocaleContext.getFromThreadLocal());
		return NLS.bind(
				Messages.getClientString("PleContentPackageService.ConfigGroupingPackageDescriptionForDateX"),
				format.format(new Date()), DateFormatterUtil.formatTimeISO8601(new Date()));
	}

	@Override
	public String getPackageName() {
		// The choice pattern picks the wording by count: 0 gives "0_configuration_groupings", 1
		// gives "1_configuration_grouping", and 4 gives "4_configuration_groupings".
		return NLS.bind("{0,choice,0#0_configuration_groupings" + "|1#1_configuration_grouping"
				+ "|1<{0}_configuration_groupings}", configGroupingQueries.size());
	}

	@Override
	public List<PackageFile> getPackageFiles() {
		// The file is anonymous and stateless; each writeToStream call rebuilds the document from
		// the query list.
		PackageFile file = new PackageFile() {
			@Override
			public void writeToStream(OutputStream out) {
				writeConfigGroupingsXml(out);
			}

			@Override
			public String getName() {
				// Reusing the store's custom file name makes an imported package take precedence
				// over a sample file.
				return ConfigGroupingFileStore.CUSTOM_FILE_NAME;
			}
		};
		return Collections.singletonList(file);
	}

	public void writeConfigGroupingsXml(OutputStream out) {
		Document doc = configGroupingsDocument();
		try {
			EasyXml.writePrettyXml(doc, out);
		} catch (TransformerException e) {
			// A serialisation failure becomes an error message box, with the transformer's message
			// as the explanation.
			throw new MessageBoxException(MessageBoxException.Type.ERROR,
					Messages.getClientString("ConfigGroupingFileStore.ContentPackageNotSaved"))
					.setExplanation(e.getMessage());
		}
	}

	private Document configGroupingsDocument() {
		Document doc = EasyXml.newDocument();
		Element rootElement = EasyXml.addNewRootElement(doc, ConfigGroupingFileStore.TAG_ROOT_CONFIG_GROUPINGS);
		for (SavedQueryResource query : configGroupingQueries) {
			rootElement.appendChild(configGroupingElement(doc, query));
		}
		return doc;
	}

	private static Element configGroupingElement(Document doc, SavedQueryResource savedQuery) {
		try {
			String name = savedQuery.getTitleString();
			String description = savedQuery.getDescription();
			String sparql = savedQuery.getQueryString();
			Element configGrouping = doc.createElement(ConfigGroupingFileStore.TAG_CONFIG_GROUPING);
			configGrouping.appendChild(EasyXml.newTextElement(doc, ConfigGroupingFileStore.TAG_NAME, name));
			// A null description is left out; the store then reads the grouping with an empty
			// description.
			if (description != null) {
				configGrouping.appendChild(EasyXml.newTextElement(doc, ConfigGroupingFileStore.TAG_DESCRIPTION,
						description));
			}
			// The query goes in a CDATA section, so SPARQL characters such as '<' need no
			// escaping.
			configGrouping.appendChild(EasyXml.newCdataElement(doc, ConfigGroupingFileStore.TAG_SPARQL, sparql));
			return configGrouping;
		} catch (ProductDefinitionException e) {
			// The getters throw a checked exception that the document builder cannot pass on, so
			// it is wrapped as unchecked.
			throw new RuntimeException(e);
		}
	}

}
