// Stand-in for the application server's discovery entry point: helpers that read a discovery RDF document with Jena.
package com.ibm.team.jfs.app.discovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

public final class Discovery {

	private Discovery() {
	}

	/** @return a helper that reads the discovery document at the URL on each call */
	public static IDiscoveryHelper getHelper(String discoveryUrl) {
		return new Helper(discoveryUrl);
	}

	/** @return a helper for the discovery document of a server on this machine (read over HTTP as well) */
	public static IDiscoveryHelper getLocalHelper(String discoveryUrl, String serverUrl) {
		return new Helper(discoveryUrl);
	}

	static final class Helper implements IDiscoveryHelper {
		private final String discoveryUrl;

		Helper(String discoveryUrl) {
			this.discoveryUrl = discoveryUrl;
		}

		public IServiceResource[] getServices(String typeUri, DiscoveryRequestParams params) throws IOException {
			if (discoveryUrl == null) {
				throw new IOException("No discovery URL"); //$NON-NLS-1$
			}
			Model model = RdfDocumentReader.read(discoveryUrl, params == null ? null : params.getHeaders());
			List<IServiceResource> services = new ArrayList<IServiceResource>();
			ResIterator resources = model.listResourcesWithProperty(RDF.type, model.createResource(typeUri));
			while (resources.hasNext()) {
				services.add(new ServiceResource(resources.next()));
			}
			return services.toArray(new IServiceResource[services.size()]);
		}

		public String[] getPropertyValues(String typeUri, String propertyUri, DiscoveryRequestParams params) throws IOException {
			List<String> values = new ArrayList<String>();
			for (IServiceResource service : getServices(typeUri, params)) {
				for (String value : service.getPropertyValues(propertyUri)) {
					values.add(value);
				}
			}
			return values.toArray(new String[values.size()]);
		}
	}

	static final class ServiceResource implements IServiceResource {
		private final Resource resource;

		ServiceResource(Resource resource) {
			this.resource = resource;
		}

		public String[] getPropertyValues(String propertyUri) {
			List<String> values = new ArrayList<String>();
			StmtIterator statements = resource.listProperties(resource.getModel().createProperty(propertyUri));
			while (statements.hasNext()) {
				String value = text(statements.next().getObject());
				if (value != null) {
					values.add(value);
				}
			}
			return values.toArray(new String[values.size()]);
		}

		public IServiceResourceProperty getProperty(String propertyUri) {
			com.hp.hpl.jena.rdf.model.Statement statement = resource.getProperty(resource.getModel().createProperty(propertyUri));
			if (statement == null) {
				return null;
			}
			final String value = text(statement.getObject());
			return new IServiceResourceProperty() {
				public String getResourceURI() {
					return value;
				}
			};
		}
	}

	/** @return the URI of a resource, or the text of a literal (null for a blank node) */
	static String text(RDFNode node) {
		if (node.isURIResource()) {
			return node.asResource().getURI();
		}
		return node.isLiteral() ? node.asLiteral().getLexicalForm() : null;
	}
}
