package com.ibm.relm.ple.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.helper.ExportHelper;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ExportModelWithStatistics;
import com.ibm.relm.util.Escape;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.format.JsonRdfEmitter;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Users send a POST to this service to export data, then fetch the exported file with a GET.
 * 
 */
public class ExportService extends RmpsFrontService {	
	private final ExportHelper exportHelper = ApiFactory.exportHelper();

	public ExportService() {
		registerRmpsService(Method.GET, "ple", "export");
		registerRmpsService(Method.POST, "ple", "export");
	}

	/**
	 * Holder for the exported data and the filename to use when eventually
	 * returned to the client.
	 *
	 */
	private static class ProductExport {
		/**
		 * Stores the given array reference as is. The bytes are later sent unchanged as the
		 * download body.
		 */
		public ProductExport(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
		final String filename;
		final byte[] data;
	}

	/**
	 * Thread-safe map that tracks the <user, unique id for generated data> ==> generated data.
	 */
	private final ConcurrentHashMap<String, ProductExport> productExportStore =
			new ConcurrentHashMap<String, ProductExport>();

	/**
	 * @param request Will be used to figure out the current user who initiated the request.
	 * @param id Unique identifier to be included in the key.
	 * @return A key that allows direct lookup into the productExportStore. Will be of the form <user, unique id for the generated data>.
	 */
	private static String key(HttpRequest request, String id) {
        // The key includes the current user's URI, so an id only finds exports stored by that same
        // user. For example, user U and id "42" give "U:42".
        String userUri = JfsBasicClient.create(request).getCurrentUserEntry().getUserUri();
        return userUri + ":" + id;
	}

	/**
	 * Set mapping from file id to product export data if there isn't one set yet.
	 */
	private ProductExport storeProductExportIfAbsent(HttpRequest request, String id, ProductExport productExport) {
			// Returns null only when the entry was stored. A non-null result means this user
			// already has that id, and the existing entry is left in place.
			return productExportStore.putIfAbsent(key(request, id), productExport);
	}

	/**
	 * Retrieve a ProductExport instance using a compound key of the current user and the
	 * identifier, so that multiple exports can be happening at once and the files returned
	 * will be downloaded correctly.
	 *
	 * Once retrieved, the ProductExport is removed from the map.
	 */
	public ProductExport removeStoredProductExport(HttpRequest request, String id) {
		// Removing on lookup makes each export downloadable once. A second GET with the same id
		// finds nothing.
		return productExportStore.remove(key(request, id));
	}

	/**
	 * Ids come from SecureRandom, so they cannot be predicted from earlier ones.
	 */
	private final SecureRandom nextRandom = new SecureRandom();

	/**
	 * Export the hierarchy of the given site in the requested file format and store it
	 * under a random id, which is returned to the client as JSON.
	 * 
	 * @param request
	 *            Expected to contain the "site", "fileName" and "fileFormat" parameters.
	 */
	protected void rmpsPost(HttpRequest request, HttpResponse response)
							throws JfsException, RmpsRuntimeException {
		preventCSRF(request);
		
		// All three parameters are required. A missing one throws before any export work starts.
		Site site = Site.siteFromJson(getRequiredParameter(request, "site"));
		String fileName = getRequiredParameter(request, "fileName");
		String fileFormat = getRequiredParameter(request, "fileFormat");

		try {
			ExportModelWithStatistics modelWithStatistics = exportHelper.exportHierarchy(request,site,false);
			Model model = modelWithStatistics.getModel();

			final byte[] productExportData;
			final String fileNameWithExtension;
			// "JSON" is written with JsonRdfEmitter and encoded as UTF-8. "TTL" and every other
			// value are passed to Jena as the writer language name, and any format other than TTL
			// gets a ".xml" extension.
			if (fileFormat.equals("JSON")){
				JsonRdfEmitter writer = new JsonRdfEmitter();
				StringBuilder sb = new StringBuilder();
				writer.write(model, sb);
				String jsonString = sb.toString();
				productExportData = jsonString.getBytes("UTF-8");
				fileNameWithExtension = fileName + ".json";
			}
			else if (fileFormat.equals("TTL")){
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    RDFWriter writer = model.getWriter(fileFormat);
			    // Lets the writer emit URIs it would otherwise reject, so the export does not fail
			    // on them.
			    writer.setProperty("allowBadURIs", Boolean.TRUE);

			    // Write with an empty base URI.
			    writer.write(model, baos, "");
			    productExportData = baos.toByteArray();
			    fileNameWithExtension = fileName + ".ttl";
			}
			else { //export file format is in other RDF formats
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    RDFWriter writer = model.getWriter(fileFormat);
			    writer.setProperty("allowBadURIs", Boolean.TRUE);

			    // Write with an empty base URI.
			    writer.write(model, baos, "");
			    productExportData = baos.toByteArray();
			    fileNameWithExtension = fileName + ".xml";
			}

			// Can't directly write the product export data here.  Instead, associate the data
			// with an ID and keep it in the store.  In turn, tell the client what this
			// ID is so that it can then request it in a GET request.
			ProductExport productExport = new ProductExport(fileNameWithExtension, productExportData);
			// Keeps drawing ids until one is unused for this user. The loop ends on the first
			// successful putIfAbsent.
			for (;;) {
				// nextInt() spans the full int range, so the id can be negative, such as "-7". It
				// is only used as text in the key.
				String randomId = String.valueOf(nextRandom.nextInt());
				if (storeProductExportIfAbsent(request, randomId, productExport) == null) {
					// A unique ID was chosen, and productExport was stored with that unique ID.
					JSONObject result = new JSONObject();	
					result.put("id", randomId);
					response.setEntity(JSONEntity.createJSONEntity(result));
					break;
				}
				// Else, randomId was a duplicate, so loop and try again.
			}
		} catch(MessageBoxException e) {
	        throw e;
		} catch (java.io.IOException e) {
			throw MessageBoxException.wrap(e);
		}

	}

	
	
	/**
	 * This is where the data from the export gets returned back to the 
	 * client via a GET operation. 
	 * 
	 * Note that once requested, the data for an identifier is 
	 * forgotten ("removed") in the sense that a GET to retrieve
	 * the data for that ID will only happen once.
	 */
	protected void rmpsGet(HttpRequest request, HttpResponse response)
				throws JfsException, RmpsRuntimeException {

		String id = this.getRequiredParameter(request, "id");

		try {
			ProductExport productExport = removeStoredProductExport(request, id);
			// An unknown id, one already downloaded, or one stored by another user all end here.
			if (productExport == null)
				throw new NullPointerException();
			// Percent-encode the filename for the filename* parameter of Content-Disposition.
			String quoteSafeFilename = Escape.escapeUrl(productExport.filename);
			response.addHeader("Content-Type","application/octet-stream");
			// The filename* form carries a UTF-8, percent-encoded name, so non-ASCII characters
			// and quotes survive in the header.
			response.addHeader("Content-Disposition", String.format("attachment; filename*=UTF-8''%s", quoteSafeFilename));
			// Keeps browsers from reusing a cached copy. The stored entry is gone after the first
			// fetch anyway.
			response.addHeader("Cache-Control", "max-age=0");
			ByteArrayEntity entity = new ByteArrayEntity(productExport.data);
			response.setEntity(entity);
		} catch (IllegalStateException e) {
			// Only IllegalStateException is turned into a message box here. Other exceptions
			// propagate as they are.
			throw new MessageBoxException(MessageBoxException.Type.ERROR,
					                   	  Messages.getClientString("ExportService.FailedSendingExportedProducts"), e);
		}
	}
}
