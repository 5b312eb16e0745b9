/*
 * Creates a linked chain of VVC resources on the server by POSTing RDF/XML with the admin HTTP
 * client: a dimension, an enumeration value in that dimension, a configuration space spanning the
 * time-order dimension and the new one, a point in that space, and a mapping that names the point.
 * runTest must create them in that order, because each later resource refers to the URI returned
 * for an earlier one. createVvcResource turns each model into an entity through getHttpEntity and
 * toHttpEntity, posts it, and copies the server's Location, ETag and Last-Modified back onto the
 * model object.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.IVvcServices;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.vvc.shared.common.rdf.RdfSerializer;
import com.ibm.team.vvc.shared.core.models.AbstractModel;
import com.ibm.team.vvc.shared.core.models.ConfigurationSpace;
import com.ibm.team.vvc.shared.core.models.Dimension;
import com.ibm.team.vvc.shared.core.models.EnumerationValue;
import com.ibm.team.vvc.shared.core.models.Mapping;
import com.ibm.team.vvc.shared.core.models.Point;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Creates a dimension, enumeration value, configuration space, point and
 * mapping on the VVC server using the admin HTTP client.
 */
public class VvcServerShutdownTest implements DebugTest {

	/**
	 * Built-in time-order dimension; the new dimension is declared one greater than it, and the
	 * configuration space lists it first.
	 */
	private static final String TIME_ORDER_DIMENSION_URI = "http://jazz.net/ns/vvc#timeOrder";
	/**
	 * Both fields are set at the start of runTest and read by createVvcResource, so
	 * createVvcResource relies on runTest having set them first.
	 */
	private HttpContext httpContext;
	private HttpClient httpClient;

	public VvcServerShutdownTest() {
	}

	@Override
	public void runTest() throws ProductDefinitionException, IOException {

		// Wraps the admin context in a child BasicHttpContext, so attributes the client sets
		// during these requests land in the child while lookups still fall back to the admin
		// context.
		httpContext = new BasicHttpContext(
				ProductDefinitionUtils.getAdminHttpContext());
		httpClient = ProductDefinitionUtils.getAdminHttpClient();
		IVvcServices vvcServices = ProductDefinitionUtils.getVvcServices();

		

		Dimension dimension = new Dimension();
		dimension.setTitle("dim1");
		dimension.setOneGreaterThan(TIME_ORDER_DIMENSION_URI);		
		
		System.out.println("Creating dimension...");
		String dimensionService = vvcServices.getDimensionResourceService()
				.getServersideServiceUri().asUriString();
		// The returned Location URI links the enumeration value and the configuration space to
		// this dimension; it is null if the POST did not return 201 with a Location header.
		String dimensionUri = createVvcResource(dimensionService, dimension);
		
		EnumerationValue enumerationValue = new EnumerationValue();
		enumerationValue.setTitle("val1");
		enumerationValue.setDimension(dimensionUri);
		System.out.println("Creating enumeration value...");
		String enumerationValueService = vvcServices.getEnumerationValueResourceService()
				.getServersideServiceUri().asUriString();
		// The returned URI is not kept here; createVvcResource has already stored it on
		// enumerationValue through setUri, which the point below depends on.
		createVvcResource(enumerationValueService, enumerationValue);

		String configurationSpaceService = vvcServices
				.getConfigurationSpaceResourceService()
				.getServersideServiceUri().asUriString();
		ConfigurationSpace configurationSpace = new ConfigurationSpace();
		configurationSpace.setTitle("test");
		configurationSpace.setDimensions(Arrays.asList(TIME_ORDER_DIMENSION_URI,
				dimensionUri));
		System.out.println("Creating configuration space...");
		String configurationSpaceUri = createVvcResource(
				configurationSpaceService, configurationSpace);

		Point point = new Point();
		point.setConfigurationSpace(configurationSpaceUri);
		// Passes the created model objects rather than URI strings; by this point
		// createVvcResource has set their URIs from the Location headers.
		point.add(dimension, enumerationValue);
		String pointService = vvcServices
				.getPointResourceService().getServersideServiceUri()
				.asUriString();
		System.out.println("Creating point...");
		String pointUri = createVvcResource(pointService, point);

		Mapping mapping = new Mapping();
		mapping.setConcept("http://example.com/concept");
		mapping.setVersion("http://example.com/version");
		mapping.setPoint(pointUri);
		String mappingService = vvcServices
				.getMappingResourceService().getServersideServiceUri()
				.asUriString();
		System.out.println("Creating mapping...");
		createVvcResource(mappingService, mapping);
	}

	/**
	 * Posts one model to a VVC creation service and returns the new resource's Location URI. It
	 * returns null when serialization reports an unsupported encoding, when the request throws an
	 * IOException, when the status is anything but 201 (after printing the status line and body),
	 * or when a 201 response lacks Location. On 201 it also writes Location, ETag and
	 * Last-Modified into vvcObject.
	 */
	private String createVvcResource(String serviceUrl, AbstractModel vvcObject)
			throws IOException {
		HttpPost httpPost = new HttpPost(serviceUrl);
		httpPost.addHeader("Content-Type", "application/rdf+xml");
		httpPost.addHeader("Content-Encoding", "UTF-8");
		try {
			httpPost.setEntity(getHttpEntity(vvcObject));
		} catch (UnsupportedEncodingException e) {
			System.err.println(e.getMessage());
			return null;
		}
		HttpResponse jfsResponse = null;
		try {
			jfsResponse = httpClient.execute(httpPost, httpContext);
			// 201 is the success status for HTTP POST, ie creating a new
			// resource
			int statusCode = jfsResponse.getStatusLine().getStatusCode();
			if (statusCode == 201) {
				Header locHeader = jfsResponse.getFirstHeader("Location");
				if (locHeader != null) {
					System.out.println("Resource " + locHeader.getValue()
							+ " created.");
					vvcObject.setUri(locHeader.getValue());
				}
				Header etagHeader = jfsResponse.getFirstHeader("ETag");
				if (etagHeader != null) {
					System.out.println("ETAG=" + etagHeader.getValue());
					vvcObject.setETag(etagHeader.getValue());
				}
				Header lastModifiedHeader = jfsResponse.getFirstHeader("Last-Modified");
				if (lastModifiedHeader != null) {
					System.out.println("Last-Modified=" + lastModifiedHeader.getValue());
					try {
						// Parses the HTTP date format; a malformed value is only reported, and the
						// Location URI is still returned.
						Date lastModified = DateUtils.parseDate(lastModifiedHeader.getValue());
						vvcObject.setLastModified(lastModified);
					} catch (DateParseException e) {
						e.printStackTrace(System.err);
					}
				}
				return locHeader != null ? locHeader.getValue() : null;
			} else {
				System.err.println("Post to "
						+ serviceUrl
						+ " reported: "
						+ HttpStatusUtils
								.getStatusLineDetails(jfsResponse
										.getStatusLine()));
				System.err.println(EntityUtils.toString(jfsResponse.getEntity()));
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return null;
		} finally {
			// Consuming the entity releases the connection for the next POST; on the non-201 path
			// the body has already been read by EntityUtils.toString.
			if (jfsResponse != null) {
				HttpEntity entity = jfsResponse.getEntity();
				if (entity != null) {
					EntityUtils.consume(entity);
				}
			}
		}
		return null;
	}

	

	/**
	 * RdfSerializer converts the model object into a Jena Model, which toHttpEntity then writes as
	 * RDF/XML.
	 */
	private static HttpEntity getHttpEntity(Object vvcObject)
			throws UnsupportedEncodingException {
		return toHttpEntity(RdfSerializer.serialize(vvcObject));
	}

	/**
	 * Specialized RDF/XML-compatible version of the model.
	 * 
	 * @param model
	 * @return RDF/XML-compatible HTTP entity.
	 * @throws UnsupportedEncodingException
	 */
	private static HttpEntity toHttpEntity(Model model)
			throws UnsupportedEncodingException {
		// Fixed rdf, dcterms and vvc prefixes make the writer emit these namespace declarations
		// under known names instead of generated ones.
		Map<String, String> namespacesMap = ProductDefinitionProperties
				.getNamespacesMap();
		model.setNsPrefix("rdf", namespacesMap.get("rdf"));
		model.setNsPrefix("dcterms", namespacesMap.get("dcterms"));
		model.setNsPrefix("vvc", namespacesMap.get("vvc"));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		RDFWriter writer = model.getWriter("RDF/XML");
		// Tells the Jena writer not to reject URIs it considers malformed.
		writer.setProperty("allowBadURIs", Boolean.TRUE);
		writer.write(model, baos, "");
		// Decodes the bytes as UTF-8 and re-encodes with the same charset, so the body is UTF-8;
		// setContentType then replaces the text/plain type StringEntity assigns by default.
		StringEntity hentity = new StringEntity(new String(baos.toByteArray(),
				"UTF-8"), "UTF-8");
		hentity.setContentType("application/rdf+xml");
		return hentity;
	}

}
