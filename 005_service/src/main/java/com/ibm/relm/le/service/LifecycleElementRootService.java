/*
 * Serves the relmle/le endpoint for GET and POST by reading the "method" request parameter and
 * passing the request to the LifecycleElementStore singleton for listing, retrieval, query
 * execution, delete, move, copy, export and creation. It also answers permission lookups and
 * SPARQL template evaluation without using the store. Deploy, delete, move, copy, create and
 * import first require the "modify" artifact-element action from the per-request SecurityContext.
 * Import reads a multipart upload holding a zip and creates one element per RDF entry. It then
 * creates a folder that links every entry the store answered with 201 and a Location header.
 * Id-based branches turn the "id" parameter into a store URI through _getResoureceUri, which fails
 * with an IOException when the id is unknown.
 */
package com.ibm.relm.le.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.FileUtils;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.relm.frontservice.RELMFrontService;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.le.service.internal.Constants;
import com.ibm.relm.le.service.internal.LE;
import com.ibm.relm.le.service.internal.LifecycleElementPackage;
import com.ibm.relm.le.service.internal.LifecycleElementStore;
import com.ibm.relm.le.service.nls.Messages;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.UUID;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/**
 * Registers exactly the same GET and POST path patterns as LifecycleElementService does.
 */
public class LifecycleElementRootService extends RELMFrontService implements
		Constants {

	/**
	 * Values of the "method" parameter; each is compared case-sensitively with equals to pick one
	 * branch of relmGet or relmPost.
	 */
	private static final String LE_METHOD_DEPLOY_SAMPLE = "deploySample";
	private static final String LE_METHOD_GET_PERMISSION = "getPermissions";
	private static final String LE_METHOD_RETREIVE = "retrieve";
	private static final String LE_METHOD_EXECUTE = "execute";
	private static final String LE_METHOD_DELETE = "delete";
	private static final String LE_METHOD_EXPORT = "export";
	private static final String LE_METHOD_IMPORT = "import";
	private static final String LE_METHOD_MOVE = "move";
	private static final String LE_METHOD_COPY = "copy";
	private static final String LE_METHOD_EVAL_ST = "evalST";
	private static final String LE_METHOD_GET_ALL_LE = "getAll";

	/**
	 * Parameter names; target and id can repeat, so those two are read as whole arrays, while the
	 * rest use only the first value.
	 */
	private static final String LE_PARAM_METHOD = "method";
	private static final String LE_PARAM_SPARQL = "sparql";
	private static final String LE_PARAM_ID = "id";
	private static final String LE_PARAM_AUTOID = "autoId";
	private static final String LE_PARAM_SIZE = "size";
	private static final String LE_PARAM_PROJECTAREAID = "projectAreaID";
    private static final String LE_PARAM_TARGET = "target";
    private static final String LE_PARAM_DESTINATION = "destination";
	

	private static Log logger = LogFactory.getLog(LifecycleElementRootService.class);


	public LifecycleElementRootService() {

		// Only the bare relmle/le path is bound here; no deeper path segments are registered.
		registerRmpsService(RmpsFrontService.Method.POST, new String[] { "relmle", "le" });
		registerRmpsService(RmpsFrontService.Method.GET, new String[] { "relmle", "le" });
	}

	@Override
    protected void relmGet(HttpRequest request, HttpResponse response)
            throws Exception {
        // An absent or unrecognised method falls through to the last branch, which lists lifecycle
        // elements with a null third argument.
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String method = HttpRequestUtil.getParamFirstValue(params, LE_PARAM_METHOD);
        LifecycleElementStore store = LifecycleElementStore.getInstance();
        if (LE_METHOD_GET_ALL_LE.equals(method)) {
            String size = HttpRequestUtil.getParamFirstValue(params, LE_PARAM_SIZE);
            store.getAllLifecycleElements(request, response, size);
            
       } else if (LE_METHOD_RETREIVE.equals(method)) {
        	//get resource uri
        	String resourceUri = _getResoureceUri(request);
            store.getResource(request, response, resourceUri);
			response.addHeader("Content-Location", resourceUri);
        } else if (LE_METHOD_GET_PERMISSION.equals(method)) {
            @SuppressWarnings("unchecked") JSONArray json = new JSONArray();
            // The allowed actions of the named operation group become a JSON array of strings; a
            // null set gives the empty array [] rather than an error.
            Set<String> allowedActions =  SecurityContext.get().getAllowedActions("com.ibm.relm.process.operations.ae");
            if (allowedActions != null) {
                for (String action : allowedActions) {
                    json.add(action);
                }
            }
            
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("text/json");
            response.setEntity(entity);
        } else {
	        store.getLifecycleElements(request, response, null);
        }
    
    }
	

	/**
	 * Unlike relmGet, an absent or unrecognised method here creates a resource, and that needs
	 * modify permission.
	 */
	@Override
	protected void relmPost(HttpRequest request, HttpResponse response)
			throws Exception {
		Map<String, String[]> params = HttpRequestUtil
				.getRequestParameterMap(request);
		String method = HttpRequestUtil.getParamFirstValue(params,
				LE_PARAM_METHOD);

		LifecycleElementStore store = LifecycleElementStore.getInstance();
        if (LE_METHOD_DEPLOY_SAMPLE.equals(method)) {
            SecurityContext.get().requireArtifactElementAction("modify");
            // The target project is taken from the X-jazz-project-id header and handed straight to
            // the deploy call.
            LifecycleElementPackage.deployOOTBLifecycleElement(request, response, request.getFirstHeader("X-jazz-project-id").getValue());
			
		} else if (LE_METHOD_EXECUTE.equals(method)) {
			// Query execution resolves the id to a URI like retrieve, but checks no modify
			// permission.
			store.executeQuery(request, response, _getResoureceUri(request));
		} else if (LE_METHOD_DELETE.equals(method)) {
            SecurityContext.get().requireArtifactElementAction("modify");
            // Every target value is passed, so one request can delete several resources.
            String[] uris = params.get(LE_PARAM_TARGET);
            store.deleteResources(request, response, uris);
        } else if (LE_METHOD_MOVE.equals(method) || LE_METHOD_COPY.equals(method)) {
            SecurityContext.get().requireArtifactElementAction("modify");
            String[] uris = params.get(LE_PARAM_TARGET);
            String destination =  HttpRequestUtil.getParamFirstValue(params, LE_PARAM_DESTINATION);
            if (LE_METHOD_MOVE.equals(method)) {
                // Move and copy share the permission check and parameters; their store calls get
                // no response object, so the 200 below is set only after they return without
                // throwing.
                store.moveResources(request, destination, uris);
            } else {
                store.copyResources(request, destination, uris);
            }
            response.setStatusCode(200);
		} else if (LE_METHOD_EVAL_ST.equals(method)) {
			String sparql = HttpRequestUtil.getParamFirstValue(params,
					LE_PARAM_SPARQL);
			// The SPARQL text is evaluated with a null second argument and returned as the body,
			// without going through the store.
			String evaluatedSparql = LqeSparqlService.replaceQueryParameters(sparql, null);
			response.setEntity(new StringEntity(evaluatedSparql));
        } else if (LE_METHOD_EXPORT.equals(method)) {

            String projectAreaID = HttpRequestUtil.getParamFirstValue(params, LE_PARAM_PROJECTAREAID);
            // All id values are exported together for the given project area; no modify check is
            // made for export.
            String[] exportIds = params.get(LE_PARAM_ID);
            store.export(request, response, exportIds, projectAreaID);
        } else if (LE_METHOD_IMPORT.equals(method)) {

            // Import does its own permission check, because the project id only becomes known
            // after the multipart body is parsed.
            _import(request, response);
		} else {
		    SecurityContext.get().requireArtifactElementAction("modify");
			String withId = HttpRequestUtil.getParamFirstValue(params, LE_PARAM_AUTOID);
			// Any autoId value, even an empty one, selects autoId; leaving the parameter out
			// selects error.
			store.createResource(request, response, true, withId != null ? LifecycleElementStore.SameIdentifierOptions.autoId : LifecycleElementStore.SameIdentifierOptions.error);
		}
	}
	
    /**
     * Application mime types available for zip file.
     */
	private static String[] ZIP_MIME_TYPES = new String [] {"application/zip", "application/x-zip", "application/x-zip-compressed", "multipart/x-zip"};
	

    @SuppressWarnings("unchecked")
    private void _import(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        
        // Commons FileUpload needs the underlying servlet request, which the framework exposes
        // under this request parameter.
        HttpServletRequest servletRequest = (HttpServletRequest) request.getParams().getParameter("com.ibm.team.jfs.servlet.request");
        boolean isMultipart = ServletFileUpload.isMultipartContent(servletRequest);

        if (!isMultipart) {
            // Non-multipart bodies get status 400 before the exception is thrown, so the status is
            // already set when the request fails.
            response.setStatusCode(400);
            throw new RmpsRuntimeException("HttpRequest was not a multi-part request");
        }
        
        ZipInputStream zipInput = null;
        try {
            // Create a factory for disk-based file items
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);
            // Parse the request
            List<FileItem> items = upload.parseRequest(servletRequest);
            
            FileItem uploadFile = null;
            boolean returnHtml = false;
            String jazzProjectId = null;
            
            // Only returnHTML, jazzProjectId and the importFile upload are kept; when a name
            // repeats, the last occurrence wins.
            for (FileItem item : items) {
               String name = item.getFieldName();
               if (item.isFormField()) {
                   // Process regular form field (input type=text|radio|checkbox|etc, select, etc).
                   String string = item.getString();
                   if (name.equals("returnHTML")) {
                       returnHtml = Boolean.parseBoolean(string);
                   } else if (name.equals("jazzProjectId")){
                       jazzProjectId = string;
                   }
               } else {
                   if (name.equals("importFile")) {
                       // Process uploaded file.
                       uploadFile = item;
                   }
               }
            }

            // jazzProjectId is still null if the form did not send it; it is set before the check
            // so that modify is tested against this project.
            SecurityContext.get().setProjectId(jazzProjectId);
            SecurityContext.get().requireArtifactElementAction("modify");
            request.addHeader("X-jazz-project-id", jazzProjectId);
            // A missing file is reported as 400, but only after the permission check has passed.
            if (uploadFile == null) {
                response.setStatusCode(400);
                throw new RmpsRuntimeException("Multi-part request has no importFile part");
            }
            // Reject if the file mime type does not match.
            String contentType = uploadFile.getContentType();
            boolean isZip = false;
            // Only the declared content type is checked, ignoring case: application/X-ZIP passes,
            // while application/octet-stream is rejected even if the bytes are a real zip.
            for (String mime : ZIP_MIME_TYPES) {
                if (mime.equalsIgnoreCase(contentType)) {
                    isZip = true;
                    break;
                }
            }
            if (!isZip) {
                logger.warn(new StringBuilder(String.valueOf(contentType)).append("is not supported for import Artifact Element.").toString());
                // This IOException is wrapped in an RmpsRuntimeException by the catch at the end
                // of the method.
                throw new IOException(Messages.getClientString("LifecycleElementRootService.1")); //$NON-NLS-1$
            }


            
            LifecycleElementStore.getInstance().resetEnumerations();
            
            // The same generated UUID becomes the folder's dcterms:identifier and is also passed
            // as the identifier when the folder is created.
            String uuid = UUID.generate().getUuidValue();
            
            Model model = ModelFactory.createDefaultModel();
            // The folder is a blank node in a local model; _loadElement adds LE.child links to
            // this same model, so the folder must exist before any entry is read.
            Resource folder = model.createResource();
            model.add(folder, RDF.type, LE.folder.getURI());
            model.add(folder, DCTerms.identifier, uuid);
            String filename = uploadFile.getName();
            // Only a lowercase .zip suffix is removed: reqs.zip gets the title reqs, while
            // REQS.ZIP keeps its full name.
            if (filename.endsWith(".zip")) {
                filename = filename.substring(0, filename.length()-4);
            }
            model.add(folder, DCTerms.title, filename);
            
            boolean hasChild = false;
        
            zipInput = new ZipInputStream(new BufferedInputStream(uploadFile.getInputStream()));
            ZipEntry entry;
            while ((entry = zipInput.getNextEntry()) != null) {
                // Directory entries are skipped; file entries keep any directory part in their
                // names, which _loadElement uses only to guess the format.
                if (entry.isDirectory()) continue;
                ByteArrayInputStream in  = null;
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int read;
                    byte[] buf = new byte[4096];
                    // read returns -1 at the end of the current entry, so each entry is buffered
                    // on its own in memory.
                    while((read = zipInput.read(buf)) >= 0){
                        out.write(buf, 0, read);
                    }
                    out.close();
                    
                    in = new ByteArrayInputStream(out.toByteArray());
                    
                    // The |= keeps hasChild true once any entry has been linked into the folder.
                    hasChild |= _loadElement(request, response, in, entry.getName(), folder);
                } catch (Exception e) {
                    // entries that cannot be loaded abort the import
                    logger.error(e);
                    // The first entry that fails ends the whole import; elements already created
                    // for earlier entries are not removed here.
                    throw new RmpsRuntimeException(e);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
                // closeEntry moves the stream to the end of the entry before getNextEntry reads
                // the next one.
                zipInput.closeEntry();
            }
            
            // The folder is created only if at least one entry was linked; an archive with no
            // usable entries creates nothing and still returns the empty JSON reply.
            if (hasChild) {
                LifecycleElementStore.getInstance().createResource(request, response, true, folder, uuid, LifecycleElementStore.SameIdentifierOptions.autoId, true);
            }
            
            // The reply is always an empty JSON object; with returnHTML it is wrapped as
            // <textarea>{}</textarea> and sent as text/html.
            JSONObject json = new JSONObject();
            if (returnHtml) {
                String html = String.format("<textarea>%s</textarea>", json.toString());
                response.setHeader("Content-Type", "text/html");
                response.setEntity(new StringEntity(html));
            } else {
                response.setEntity(JSONEntity.createJSONEntity(json));
            }


        } catch (FileUploadException e) {
            throw new RmpsRuntimeException(e);
        } catch (IOException e) {
            throw new RmpsRuntimeException(e);
        } finally {
            // Closing happens on every path; a failure to close is only logged, so it cannot hide
            // an earlier exception.
            if (zipInput != null) {
                try {
                    zipInput.close();
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
    }
                
    /**
     * Returns true only when the new element can be linked: the store set 201 and a Location
     * header, and that Location becomes an LE.child of the folder.
     */
    private static boolean _loadElement(HttpRequest request, HttpResponse response, InputStream input, String filename, Resource folder) throws FileNotFoundException, IOException {
        // A null default makes unknown extensions return null, so those entries are skipped, and
        // their false result leaves hasChild as it was.
        String guessFormat = FileUtils.guessLang(filename, null);
        if (guessFormat == null) {
            return false;
        }
        Model model = ModelFactory.createDefaultModel();
        // Relative URIs in the file resolve against this base, and the element is then taken as
        // the resource whose URI equals the base, so each file has to describe its element as <>.
        String dummyBase = "http://base/le";
        model.read(input, dummyBase, FileUtils.guessLang(filename, "TURTLE"));
        
        Resource resource = model.getResource(dummyBase);
        // The one shared response is reused for every entry, so the status and Location checked
        // next come from this call.
        LifecycleElementStore.getInstance().createResource(request, response, true, resource, null, LifecycleElementStore.SameIdentifierOptions.autoId, true);
        
        if (folder != null && response.getStatusLine().getStatusCode() == 201) {
            Header location = response.getFirstHeader("Location");
            if (location != null) {
                folder.getModel().add(folder, LE.child, location.getValue());
                return true;
            }
        }
        return false;
    }

	/**
	 * Package-private helper; a missing id is passed to the store as null, and a null result
	 * becomes an IOException whose message contains the id.
	 */
	String _getResoureceUri(HttpRequest request) throws IOException {

		Map<String, String[]> params = HttpRequestUtil
				.getRequestParameterMap(request);

		String id = HttpRequestUtil.getParamFirstValue(params, LE_PARAM_ID);

		String resourceUri = LifecycleElementStore.getInstance().getResourceUri(request, id);

		if (resourceUri == null) {
			throw new IOException(MessageFormat.format(
					Messages.getClientString("LifecycleElementRootService.0"), //$NON-NLS-1$
					id));
		}

		return resourceUri;
	}



	
}
