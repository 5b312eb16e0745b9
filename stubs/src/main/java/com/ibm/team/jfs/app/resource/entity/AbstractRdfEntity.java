// Stand-in base of the application server's RDF entities: an HTTP entity that holds RDF content and its Jena model.
package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;

abstract class AbstractRdfEntity extends AbstractHttpEntity {

	private Model model;
	private byte[] sourceContent;
	private String sourceType;
	private final String baseUri;
	private final String outputType;
	private byte[] outputContent;

	AbstractRdfEntity(Model model, String baseUri, String outputType) {
		this.model = model;
		this.baseUri = baseUri;
		this.outputType = outputType == null || outputType.isEmpty() ? RdfFormats.RDF_XML : outputType;
		setContentType(this.outputType);
	}

	/** Buffers the content of the entity; its own Content-Type names the syntax, else the given type. */
	AbstractRdfEntity(HttpEntity source, String baseUri, String outputType) throws IOException {
		this((Model) null, baseUri, outputType);
		sourceContent = source == null ? new byte[0] : EntityUtils.toByteArray(source);
		sourceType = source == null || source.getContentType() == null ? this.outputType : source.getContentType().getValue();
	}

	public Model getModel() throws IOException {
		if (model == null) {
			Model parsed = ModelFactory.createDefaultModel();
			if (sourceContent.length > 0) {
				RdfFormats.read(parsed, sourceContent, baseUri, sourceType);
			}
			model = parsed;
		}
		return model;
	}

	private byte[] content() throws IOException {
		if (outputContent == null) {
			if (sourceContent != null && RdfFormats.langFor(sourceType) == RdfFormats.langFor(outputType)) {
				outputContent = sourceContent;
			} else {
				outputContent = RdfFormats.write(getModel(), baseUri, outputType);
			}
		}
		return outputContent;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		try {
			return content().length;
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	public InputStream getContent() throws IOException {
		return new ByteArrayInputStream(content());
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		outstream.write(content());
		outstream.flush();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
