// Stand-in helper for the application server's discovery: fetches an RDF/XML document over HTTP and parses it with Jena.
package com.ibm.team.jfs.app.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;

public final class RdfDocumentReader {

	private static JazzHttpClient client;

	private RdfDocumentReader() {
	}

	private static synchronized JazzHttpClient client() {
		if (client == null) {
			client = HttpClientBuilder.buildOAuthProviderClient();
		}
		return client;
	}

	/** GETs the document (as application/rdf+xml) and parses it; a status other than 200 is an IOException. */
	public static Model read(String url, Map<String, String> headers) throws IOException {
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				get.setHeader(header.getKey(), header.getValue());
			}
		}
		HttpResponse response = client().execute(get);
		try {
			int status = response.getStatusLine().getStatusCode();
			if (status != 200 || response.getEntity() == null) {
				throw new IOException("GET " + url + " answered " + response.getStatusLine()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Model model = ModelFactory.createDefaultModel();
			InputStream content = response.getEntity().getContent();
			try {
				model.read(content, url, "RDF/XML"); //$NON-NLS-1$
			} catch (RuntimeException e) {
				throw new IOException("Cannot parse the RDF of " + url + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				content.close();
			}
			return model;
		} finally {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
}
