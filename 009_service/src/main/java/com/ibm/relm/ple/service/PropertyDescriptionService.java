package com.ibm.relm.ple.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/**
 * Provides a brief description of a property predicate URI, with content
 * negotiated depending on the Accept header.
 * <ul>
 * <li>text/plain [default] - returns the property name.
 * <li>text/html - returns the property name.
 * <li>any other supported RDF type - returns the property's label as RDF in
 * that type.
 * </ul>
 */
public class PropertyDescriptionService extends RestService {

	/**
	 * Order matters: the static block reads index 0 as plain text and index 1 as HTML.
	 */
	private final static List<String> SUPPORTED_TEXT_TYPES = Arrays
			.asList("text/plain", "text/html");

	// Types with their quality values, all of which are okay to return.
	@SuppressWarnings("unchecked")
	private final static List<MediaRange> SUPPORTED_MEDIA_RANGES = 
			new ArrayList<MediaRange>();

	static {
		// Plain text precedes HTML.
		SUPPORTED_MEDIA_RANGES.add(new MediaRange(SUPPORTED_TEXT_TYPES.get(0), //
				null, Float.valueOf(0.9f), null));
		SUPPORTED_MEDIA_RANGES.add(new MediaRange(SUPPORTED_TEXT_TYPES.get(1), //
				null, Float.valueOf(0.9f), null));
		// RDF types are added after both text types, so a tie in the Accept header can still
		// favour text.
		SUPPORTED_MEDIA_RANGES.addAll(RdfJsonEntity.SUPPORTED_MEDIA_RANGES);
	}

	@Override
	public void doGet(HttpRequest request, HttpResponse response)
			throws IOException {

		try {
			// The request URI itself is the predicate being described.
			final Uri propertyPredicate = new Uri(
					request.getRequestLine().getUri());

			// Obtain a Product Definition API instance
			final ProductDefinitionApi pdApi = ProductDefinitionApiFactory
					.getProductDefinitionApi();

			final String name = pdApi.getPropertyNameForPredicate(
					RELMConfig.sharedHttpClient(), propertyPredicate);

			// This can be null when nothing supported is acceptable; null is then answered as
			// plain text.
			final MediaRange preferred = MediaRange
					.computePreferredMediaRange(SUPPORTED_MEDIA_RANGES, request);

			// Strip any media type parameters
			final String preferredType = preferred == null ? null : preferred
					.getType().replaceFirst(";.+$", "");
			// Text types, or no match, get the bare name; only the other types get RDF.
			if (null == preferredType
					|| SUPPORTED_TEXT_TYPES.contains(preferredType)) {

				response.setEntity(new StringEntity(name, "UTF-8"));
			}

			else {
				// The model holds a single triple: the predicate, its rdfs:label, and the name.
				final Model model = ModelFactory.createDefaultModel();
				model.add(propertyPredicate.asResource(), //
						RdfConstants.RDFS_LABEL.asProperty(), //
						ResourceFactory.createPlainLiteral(name));

				response.setEntity(new RdfJsonEntity(model, //
						propertyPredicate.asSparqlTerm(), preferredType, null));
			}

		} catch (ProductDefinitionException exception) {

			// doGet may only throw IOException, so the checked exception is wrapped.
			throw new RmpsRuntimeException(exception);
		}
	}
}
