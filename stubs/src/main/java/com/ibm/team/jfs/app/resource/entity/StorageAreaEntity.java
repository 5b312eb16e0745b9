// Stand-in for the application server's storage area entity: the RDF/XML declaration of a storage area sent when creating it.
package com.ibm.team.jfs.app.resource.entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.AbstractHttpEntity;

public class StorageAreaEntity extends AbstractHttpEntity {

	private final String charset;
	private String label;
	private String frontsideUrl;
	private String historyMode;
	private String indexer;

	public StorageAreaEntity(String charset) {
		this.charset = charset;
		setContentType(RdfFormats.RDF_XML + ";charset=" + charset); //$NON-NLS-1$
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setFrontsideUrl(String frontsideUrl) {
		this.frontsideUrl = frontsideUrl;
	}

	public void setHistoryMode(String historyMode) {
		this.historyMode = historyMode;
	}

	public void setIndexer(String indexer) {
		this.indexer = indexer;
	}

	private byte[] content() throws UnsupportedEncodingException {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xml.append("<StorageArea xmlns=\"http://jazz.net/xmlns/foundation/1.0/\"") //$NON-NLS-1$
				.append(" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"") //$NON-NLS-1$
				.append(" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\" rdf:about=\"\">\n"); //$NON-NLS-1$
		appendElement(xml, "rdfs:label", label); //$NON-NLS-1$
		appendElement(xml, "indexer", indexer); //$NON-NLS-1$
		appendElement(xml, "historyMode", historyMode); //$NON-NLS-1$
		appendElement(xml, "frontsideURL", frontsideUrl); //$NON-NLS-1$
		xml.append("</StorageArea>\n"); //$NON-NLS-1$
		return xml.toString().getBytes(charset);
	}

	private static void appendElement(StringBuilder xml, String name, String value) {
		if (value == null) {
			return;
		}
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		xml.append("  <").append(name).append('>').append(escaped).append("</").append(name).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		try {
			return content().length;
		} catch (UnsupportedEncodingException e) {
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
