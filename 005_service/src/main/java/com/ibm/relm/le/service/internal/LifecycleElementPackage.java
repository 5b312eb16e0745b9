package com.ibm.relm.le.service.internal;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PropertyNotFoundException;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.le.service.internal.LifecycleElementStore.SameIdentifierOptions;
import com.ibm.relm.le.service.nls.Messages;
import com.ibm.team.repository.common.UUID;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Deploys lifecycle element definition files from an artifactelements folder, one element per
 * file. Subfolders become folder resources that list their children.
 */
public class LifecycleElementPackage {
    private static Log logger = LogFactory.getLog(LifecycleElementPackage.class);
    private static String artifactElementFolderName = "artifactelements"; //$NON-NLS-1$

    /**
     * Load LE from <code>artifactelements</code> sub folder of the specified directory
     * 
     * @param request
     * @param response
     * @param packageName
     * @param contentFolder
     * @param projectAreaUuid
     * @param sameIdOptions
     * @throws IOException
     */
    public static void deploySample(HttpRequest request, HttpResponse response, String packageName, File contentFolder,
            String projectAreaUuid, String sameIdOptions) throws IOException {
        // E.g. a content folder /x/pkg gives /x/pkg/artifactelements. A missing folder is logged
        // and skipped in loadFromFolder.
        String folder = new StringBuilder(contentFolder.getAbsolutePath()).append(File.separator).append(artifactElementFolderName).toString();
        // Any value other than exactly "overwrite", including null, selects autoId.
        SameIdentifierOptions option=SameIdentifierOptions.autoId;
        if ("overwrite".equals(sameIdOptions)) { //$NON-NLS-1$
            option = SameIdentifierOptions.overwrite;
        }
        loadFromFolder(request, response, new File(folder), projectAreaUuid, option);
    }

    /**
     * Verify LE package. Check if there is LE with duplicate identity already exists.
     * 
     * @param request 
     * @param response
     * @param packageName
     * @param contentFolder
     * @param projectAreaUuid
     * @return error message in HTML format. return <code>null</code> if there is no error
     * @throws IOException
     */
    public static String verifySample(HttpRequest request, HttpResponse response, String packageName,
            File contentFolder, String projectAreaUuid) throws IOException {

        String message = null;
        File folder = new File(new StringBuilder(contentFolder.getAbsolutePath()).append(File.separator).append(artifactElementFolderName).toString());
        // No artifactelements folder means nothing can clash, so this is reported the same way as
        // no error.
        if (!folder.isDirectory()) {
            return null;
        }

        // check the sample package
        List<String> dups = _listDup(request, response, folder, projectAreaUuid);
        // Identifiers are joined with a trailing break each, e.g. a and b give "a<br/>b<br/>".
        // With no duplicates the result stays null, not empty.
        if (dups.size() > 0) {
            for (String id : dups) {
                if (message == null) {
                    message = ""; //$NON-NLS-1$
                }
                message = message + id + "<br/>"; //$NON-NLS-1$
            }
            return message;
        }
        
        return message;
    }

    /**
     * List LE with duplicate identifiers
     * @param request
     * @param response
     * @param contentFolder
     * @param projectAreaUuid
     * @return List of duplicated LE identifiers
     * @throws IOException
     */
    private static List<String> _listDup(HttpRequest request, HttpResponse response, File contentFolder, String projectAreaUuid)
            throws IOException {
        List<String> ret = new ArrayList<String>();
        // Null extensions with recursion true lists every file in every subfolder, matching what
        // _loadFolder will deploy.
        Collection<File> files = FileUtils.listFiles(contentFolder, null, true);
        IBasicJfsClient client = JfsBasicClient.create(request);
        for (File f : files) {
            // The stream is closed in finally. A file that fails to parse ends the whole listing
            // with the exception.
            InputStream in = new FileInputStream(f);
            try {
                Model model = ModelFactory.createDefaultModel();
                // The element's subject is the document itself, which resolves against this base.
                // LifecycleElementPackageSource writes with the same base, so exported files read
                // back to this URI.
                String dummyBase = "http://base/le"; //$NON-NLS-1$
                model.read(in, dummyBase, com.hp.hpl.jena.util.FileUtils.guessLang(f.getName()));
                Resource resource = model.getResource(dummyBase);
                // A non-null result is treated as an element with the same identifier already in
                // the project area.
                String existingUri = LifecycleElementStore.getInstance().checkIdentifier(client, resource,
                        SameIdentifierOptions.notcreate, projectAreaUuid);
                if (existingUri != null) {
                    // found duplicated
                    Statement prop = resource.getProperty(DCTerms.identifier);
                    // A duplicate without a dcterms:identifier is not reported.
                    if (prop != null) {
                        ret.add(prop.getString());
                    }
                }
            }
            finally {
                in.close();
            }
        }
        return ret;
    }

    /**
     * Deploy out of box  Lifecycle Elements to repository
     * 
     * @param request
     * @param response
     * @param projectAreaUuid
     * @throws IOException
     */
    public static void deployOOTBLifecycleElement(HttpRequest request, HttpResponse response, String projectAreaUuid) throws IOException {
        // Out-of-the-box elements come from artifactelements under the application config
        // directory and always use autoId.
        String folder = new StringBuilder(RELMConfig.getInstance().getApplicationContext().getAppContextConfigDir().getAbsolutePath()).append(File.separator).append(artifactElementFolderName).toString();
        loadFromFolder(request, response, new File(folder), projectAreaUuid, SameIdentifierOptions.autoId);
    }

    /**
     * Load lifecycle element from given folder
     * 
     * @param request
     * @param response
     * @param folder
     * @param projectAreaUuid
     * @throws IOException
     */
    private static void loadFromFolder(HttpRequest request, HttpResponse response, File folder, String projectAreaUuid,
            SameIdentifierOptions sameIdOptions) throws IOException {
        logger.debug("Deploy Lifecycle Elements in :" + folder); //$NON-NLS-1$

        // A missing folder returns normally, so the caller cannot tell it apart from an empty
        // deployment.
        if (!folder.isDirectory()) {
            logger.trace(Messages.getServerString("PackageUtil.InvalidFolder")); //$NON-NLS-1$
            return;
        }

        // The header is set only when absent, so a project id already on the request takes
        // precedence over projectAreaUuid.
        if (request.getFirstHeader("X-jazz-project-id")==null) //$NON-NLS-1$
            request.setHeader("X-jazz-project-id", projectAreaUuid); //$NON-NLS-1$
        
        // The mapping stays null unless autoId is chosen and duplicates exist. _convertId then
        // leaves identifiers unchanged.
        Map<String, String> idmapping = null;
        if (sameIdOptions == SameIdentifierOptions.autoId) {
            // create identifier mapping because they need to be unique too
           
            idmapping = _createIdMapping(request, response, folder, projectAreaUuid);
        }
        // clear enumeration
        LifecycleElementStore.getInstance().resetEnumerations();
        // False means the top folder itself gets no folder resource. Only its subfolders do.
        _loadFolder(request, response, folder, false, sameIdOptions, idmapping);
        logger.debug("Completed: Deploy Lifecycle Elements"); //$NON-NLS-1$
    }

    /**
     * Create new identifiers for those duplicate
     * 
     * @param request
     * @param response
     * @param contentFolder
     * @param projectAreaUuid
     * @return mapping from duplicated identifiers to new ones, or <code>null</code> if there is no duplicate
     * @throws IOException
     */
    private static Map<String, String> _createIdMapping(HttpRequest request, HttpResponse response, File contentFolder, String projectAreaUuid)
            throws IOException {
        Map<String, String> mapping = null;
        List<String> idlist = _listDup(request, response, contentFolder, projectAreaUuid);
        if (idlist.size() > 0) {
            mapping = new HashMap<String, String>();
            IBasicJfsClient client = JfsBasicClient.create(request);
            for (String id : idlist) {
                // Each clashing identifier gets one replacement. An element and the links to it
                // from other files are then renamed alike.
                mapping.put(id, LifecycleElementStore.getInstance().getUniqId(client, id, projectAreaUuid));
            }
            return mapping;
        }
        // Null, not an empty map, when nothing clashes.
        return mapping;
    }

    /**
     * Explore folder and load Lifecycle element definition file.
     * @param request 
     * @param response
     * @param folder
     * @param createFolderResource
     * @param sameIdOptions
     * @param idmapping
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static Resource _loadFolder(HttpRequest request, HttpResponse response, File folder, boolean createFolderResource,
            SameIdentifierOptions sameIdOptions, Map<String, String> idmapping) throws FileNotFoundException, IOException {

        Resource resource = null;
        String uuid = null;
        // A folder resource is a blank node with a fresh UUID as identifier and the folder name as
        // title.
        if (createFolderResource) {
            uuid = UUID.generate().getUuidValue();
            Model model = ModelFactory.createDefaultModel();
            resource = model.createResource();
            model.add(resource, RDF.type, LE.folder.getURI());
            model.add(resource, DCTerms.identifier, uuid);
            model.add(resource, DCTerms.title, folder.getName());
        }
        int childCount = 0;
        // File.listFiles gives no fixed order, so the order of children and of creation can differ
        // between runs.
        for (File file : folder.listFiles()) {
            
            if (file.isDirectory()) {
                _loadFolder(request, response, file, true, sameIdOptions, idmapping);
            }
            else {
                _loadElement(request, response, file, sameIdOptions, idmapping);
            }
            // The shared response holds the status of the last create call. Only a 201 with a
            // Location header links that child.
            if (resource != null && response.getStatusLine().getStatusCode() == 201) {
                Header location = response.getFirstHeader("Location"); //$NON-NLS-1$
                if (location != null) {
                    resource.getModel().add(resource, LE.child, location.getValue());
                    childCount++;
                }
            }
        }
        if (resource != null && childCount > 0) { // We don't want to deploy empty folder
            // The folder is created after its children so its LE.child values can hold their
            // Locations.
            LifecycleElementStore.getInstance().createResource(request, response, true, resource, uuid, sameIdOptions, true);
        }
        
        return resource;
    }

    /**
     * Load one element file
     * @param request 
     * @param response
     * @param file
     * @param sameIdOptions
     * @param idmapping
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void _loadElement(HttpRequest request, HttpResponse response, File file, SameIdentifierOptions sameIdOptions, Map<String, String> idmapping)
            throws FileNotFoundException, IOException  {
        InputStream in = new FileInputStream(file);
        try {
            Model model = ModelFactory.createDefaultModel();
            String dummyBase = "http://base/le"; //$NON-NLS-1$
            // Same base as _listDup, so both pick the same subject from a file.
            model.read(in, dummyBase, com.hp.hpl.jena.util.FileUtils.guessLang(file.getName()));

            // there is only 1 LE per file, just get that one
            Resource resource = model.getResource(dummyBase);
            // convert the identifier if it has a new one
            _convertId(resource, idmapping);
            LifecycleElementStore.getInstance().createResource(request, response, true, resource, null, sameIdOptions, true);
            
            
        }
        finally {
            in.close();
        }
    }

    /**
     * Given Lifecycle Element resource, check if subject uri and associated linked element need to convert identifier
     * 
     * @param resource
     * @param idmapping
     */
    private static void _convertId(Resource resource, Map<String, String> idmapping) {
        // Null or empty mapping means no identifier needs renaming.
        if (idmapping == null || idmapping.size() == 0) {
            return;
        }
        Statement identifier = resource.getProperty(DCTerms.identifier);
        if (identifier != null) {
            String id = identifier.getString();
            String newId = idmapping.get(id);
            if (newId != null) {
                // The new identifier replaces the old statement as an xsd:string typed literal.
                identifier.changeObject(resource.getModel().createTypedLiteral(newId, XSDDatatype.XSDstring));
            }
        }
        StmtIterator properties = resource.listProperties(LE.property);
        while (properties.hasNext()) {
            Statement prop = properties.next();
            Resource propResource = prop.getObject().asResource();
            if( propResource!=null ){
                 // Only links reached through LE.property values are rewritten, e.g. with mapping
                 // X to Y a link to identifier X becomes Y.
                 StmtIterator linkToIter = propResource.listProperties(LE.linkTo);
                 while (linkToIter.hasNext()) {
                     Statement linkTo = linkToIter.next();
                     try {
                        // A link target without an identifier is left as is. Both a null result
                        // and PropertyNotFoundException mean there is none.
                        Statement linkTargetId = linkTo.getProperty(DCTerms.identifier);                                            
                        if (linkTargetId != null) {
                             String id = linkTargetId.getString();
                             String newId = idmapping.get(id);
                             if (newId != null) {                                 
                                 linkTargetId.changeObject(resource.getModel().createTypedLiteral(newId, XSDDatatype.XSDstring));
                             }
                        }
                     } catch (PropertyNotFoundException e) {
                         // Do nothing if property not found
                     }                 
                 }
            }
        }
    }
}
