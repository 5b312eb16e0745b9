/*
 * Exports local enumerations and external enumeration URIs as a content package holding a single
 * XML file named custom.enumeration, in the layout EnumerationFileStore reads back. Each local
 * enumeration carries its label, the type "local" and its members; each external one carries only
 * its uri and the type "external". The package name counts both kinds together. The XML is built
 * only when the package file is written.
 */
package com.ibm.relm.ple.service.contentPackage;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.EnumerationMember;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ExternalEnumeration;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.EasyXml;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.relm.util.contentpackage.PackageFile;
import com.ibm.relm.util.contentpackage.PackageSource;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EnumerationPackageSource implements PackageSource {

	/**
	 * These strings must match the literal names EnumerationFileStore queries, or the exported
	 * file will not load back.
	 */
	private static final String TAG_MEMBERS = "members";
	private static final String TAG_MEMBER = "member";
	private static final String TAG_SUBSTITUTION = "substitution";
	private static final String TAG_URI = "uri";
	private static final String TAG_ENUMERATIONS = "enumerations";
	private static final String TAG_TYPE = "type";
	private static final String TAG_LABEL = "label";
	private static final String TAG_ENUMERATION = "enumeration";
	private static final String TYPE_LOCAL = "local";
	private static final String TYPE_EXTERNAL = "external";

	private final Set<EnumerationResource> enums;
	/**
	 * Only the keys are exported; the ExternalEnumeration values are never written.
	 */
	private final Map<Uri, ExternalEnumeration> externalEnums;

	public EnumerationPackageSource(Set<EnumerationResource> enumerations,
			Map<Uri, ExternalEnumeration> externalEnumerations) {
		this.enums = New.hashSet(enumerations);
		this.externalEnums = New.hashMap(externalEnumerations);
	}

	@Override
	public String getPackageDescription() {
		// The date and time are formatted in the medium style of the locale bound to the current
		// thread.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
				LocaleContext.getFromThreadLocal());
		return NLS.bind(
				Messages.getClientString("EnumerationPackageSource.EnumerationPackageNameExportedOnDateX"),
				format.format(new Date()));
	}

	@Override
	public String getPackageName() {
		// Both kinds are counted together: 2 local plus 1 external gives "3_enumerations", and a
		// single enumeration of either kind gives "1_enumeration".
		return NLS.bind("{0,choice,0#0_enumerations" + "|1#1_enumeration" + "|1<{0}_enumerations}",
				externalEnums.size() + enums.size());
	}

	@Override
	public List<PackageFile> getPackageFiles() {
		PackageFile file = new PackageFile() {
			@Override
			public void writeToStream(OutputStream out) {
				writeEnumerationsXml(out);
			}

			@Override
			public String getName() {
				// Same name as the store's custom file, so an imported package is loaded ahead of
				// any sample file.
				return "custom.enumeration";
			}
		};
		return Collections.singletonList(file);
	}

	private void writeEnumerationsXml(OutputStream out) {
		Document doc = enumerationsDocument();
		try {
			EasyXml.writePrettyXml(doc, out);
		} catch (TransformerException e) {
			// A serialisation failure becomes an error message box, with the transformer's message
			// as the explanation.
			throw new MessageBoxException(MessageBoxException.Type.ERROR, "NOT SAVED").setExplanation(e.getMessage());
		}
	}

	private Document enumerationsDocument() {
		Document doc = EasyXml.newDocument();
		Element rootElement = EasyXml.addNewRootElement(doc, TAG_ENUMERATIONS);
		// Local enumerations are written before external ones; the store keys both by label or
		// URI, so this order does not change what it loads.
		for (EnumerationResource enumeration : enums) {
			rootElement.appendChild(enumerationElement(doc, enumeration));
		}
		for (Uri externalEnumeration : externalEnums.keySet()) {
			rootElement.appendChild(externalEnumerationElement(doc, externalEnumeration));
		}
		return doc;
	}

	private Node externalEnumerationElement(Document doc, Uri externalEnumerationUri) {
		Element enumerationElement = doc.createElement(TAG_ENUMERATION);
		// The URI is written as its string form, and the store rebuilds it from that text.
		enumerationElement.appendChild(EasyXml.newTextElement(doc, TAG_URI, externalEnumerationUri.toString()));
		enumerationElement.appendChild(EasyXml.newTextElement(doc, TAG_TYPE, TYPE_EXTERNAL));
		return enumerationElement;
	}

	private static Element enumerationElement(Document doc, EnumerationResource enumeration) {
		try {
			String label = enumeration.getLabel();
			Element enumerationElement = doc.createElement(TAG_ENUMERATION);
			enumerationElement.appendChild(EasyXml.newTextElement(doc, TAG_LABEL, label));
			// "local" is the exact text the store checks for; any other value would be read back
			// as an external enumeration.
			enumerationElement.appendChild(EasyXml.newTextElement(doc, TAG_TYPE, TYPE_LOCAL));
			Element membersElement = doc.createElement(TAG_MEMBERS);
			enumerationElement.appendChild(membersElement);
			// Members are appended in getMembers order, and the store numbers them from 0 in
			// document order, so their order survives the round trip.
			for (EnumerationMember member : enumeration.getMembers()) {
				membersElement.appendChild(memberElement(doc, member));
			}
			return enumerationElement;
		} catch (ProductDefinitionException e) {
			// The checked exception cannot pass through document building, so it is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	private static Node memberElement(Document doc, EnumerationMember member) {
		try {
			String label = member.getLabel();
			String substitution = member.getSubstitution();
			Element memberElement = doc.createElement(TAG_MEMBER);
			// The label is always written because the store skips any member without one.
			memberElement.appendChild(EasyXml.newTextElement(doc, TAG_LABEL, label));
			// Left out when null. The store then builds the member without a substitution.
			if (substitution != null) {
				memberElement.appendChild(EasyXml.newTextElement(doc, TAG_SUBSTITUTION, substitution));
			}
			return memberElement;
		} catch (ProductDefinitionException e) {
			throw new RuntimeException(e);
		}
	}

}
