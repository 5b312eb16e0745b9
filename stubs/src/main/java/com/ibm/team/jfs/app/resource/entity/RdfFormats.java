// Stand-in helper for the application server's RDF entities: maps media types to Jena syntaxes and reads/writes models.
package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdfxml.xmlinput.JenaReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

import com.hp.hpl.jena.shared.JenaException;

final class RdfFormats {

	static final String RDF_XML = "application/rdf+xml"; //$NON-NLS-1$

	private RdfFormats() {
	}

	/** The RDF syntax of a media type (parameters ignored), or null when the type is no RDF syntax. */
	static Lang langFor(String mediaType) {
		if (mediaType == null) {
			return null;
		}
		String type = mediaType.split(";")[0].trim().toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
		if (type.endsWith("rdf+xml") || type.endsWith("/xml")) { //$NON-NLS-1$ //$NON-NLS-2$
			return Lang.RDFXML;
		}
		if (type.contains("turtle") || type.contains("n3")) { //$NON-NLS-1$ //$NON-NLS-2$
			return Lang.TURTLE;
		}
		if (type.contains("n-triples") || type.contains("ntriples") || type.equals("text/plain")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return Lang.NTRIPLES;
		}
		if (type.endsWith("ld+json")) { //$NON-NLS-1$
			return Lang.JSONLD;
		}
		if (type.endsWith("json")) { //$NON-NLS-1$
			return Lang.RDFJSON;
		}
		return null;
	}

	static void read(Model model, byte[] content, String baseUri, String mediaType) throws IOException {
		Lang lang = langFor(mediaType);
		if (lang == null) {
			throw new IOException("Unsupported RDF media type: " + mediaType); //$NON-NLS-1$
		}
		try {
			if (lang == Lang.RDFXML) {
				// without a base, relative URIs (the "" of a resource's own subject) stay relative
				JenaReader reader = new JenaReader();
				reader.setProperty("WARN_RESOLVING_URI_AGAINST_EMPTY_BASE", "EM_IGNORE"); //$NON-NLS-1$ //$NON-NLS-2$
				reader.read(model, new ByteArrayInputStream(content), baseUri == null ? "" : baseUri); //$NON-NLS-1$
			} else {
				RDFDataMgr.read(model, new ByteArrayInputStream(content), baseUri == null || baseUri.isEmpty() ? null : baseUri, lang);
			}
		} catch (JenaException e) {
			throw new IOException("Malformed " + lang.getLabel() + " content", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	static byte[] write(Model model, String baseUri, String mediaType) {
		Lang lang = langFor(mediaType);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (lang == null || lang == Lang.RDFXML) {
			RDFWriter writer = model.getWriter("RDF/XML"); //$NON-NLS-1$
			writer.setProperty("allowBadURIs", Boolean.TRUE); //$NON-NLS-1$
			writer.write(model, out, baseUri == null || baseUri.isEmpty() ? null : baseUri);
		} else {
			RDFDataMgr.write(out, model, lang);
		}
		return out.toByteArray();
	}
}
