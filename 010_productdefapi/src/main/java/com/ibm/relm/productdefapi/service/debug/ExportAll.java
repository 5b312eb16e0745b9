/*
 * Writes every stored resource of a fixed list of RDF types to Turtle files under a new results
 * directory, along with every dimension and each dimension's enumeration values. runTest creates
 * that directory, queries the URIs of each type in turn and hands each set to exportResources.
 * exportResources loads each resource, takes its storage area from the serverside URI and writes
 * one file per resource into a subdirectory named after that area. The export directory must not
 * exist yet. Files are written in query order, so a later resource with the same area and name
 * replaces an earlier file.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractRdfResource;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.productdefapi.internal.AbstractVvcResource;
import com.ibm.relm.productdefapi.internal.QueryUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ExportAll
    implements DebugTest
{
    /**
     * Types queried in this order by runTest; the dimension type is left out of the list because
     * dimensions also need a second pass over their values.
     */
    private static final List<Uri> TYPES_TO_EXPORT = Arrays.asList(
        RdfConstants.PD_RDF_TYPE_ITEM_VERSION,
        RdfConstants.PD_RDF_TYPE_ITEM,
        RdfConstants.PD_RDF_TYPE_VIEW,
        RdfConstants.PD_RDF_TYPE_PART,
        RdfConstants.PD_EXT_RDF_TYPE_COUNTER,
        RdfConstants.PD_EXT_RDF_TYPE_VVC_ADMIN,
        RdfConstants.PD_EXT_RDF_TYPE_DIMENSION_SCOPE,
        RdfConstants.TRS_RDF_TYPE_TRACKED_RESOURCE_SET,
        RdfConstants.TRS_RDF_TYPE_CHANGELOG,
        RdfConstants.TRS_RDF_TYPE_CREATION,
        RdfConstants.TRS_RDF_TYPE_MODIFICATION,
        RdfConstants.TRS_RDF_TYPE_DELETION,
        RdfConstants.VVC_RDF_TYPE_CONFIGURATION_SPACE,
        RdfConstants.VVC_RDF_TYPE_CONFIGURATION,
        RdfConstants.VVC_RDF_TYPE_MAPPING,
        RdfConstants.VVC_RDF_TYPE_POINT);

    @Override
    public void runTest()
        throws ProductDefinitionException, IOException
    {
        // Create the export directory
        String exportDir = DebugUtils.getResultsFilename("exportall");
        // File.mkdir creates one level only and returns false when the directory already exists,
        // so a second run with the same results name, or a missing parent, aborts before anything
        // is written.
        if (!new File(exportDir).mkdir()) {
            throw new ProductDefinitionInternalException(
                new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                    "Could not create directory " + exportDir));
        }

        // Get all resources
        for (Uri type : TYPES_TO_EXPORT)
        {
            Set<Uri> resourceUris = QueryUtils.queryResourcesOfSpecifiedType(type);
            exportResources(exportDir, resourceUris);
        }

        // Special handling for VVC dimension terms -- these must be exported
        // separately as well.
        Set<Uri> dimensionUris = QueryUtils.queryResourcesOfSpecifiedType(
            RdfConstants.VVC_RDF_TYPE_DIMENSION);
        exportResources(exportDir, dimensionUris);
        for (Uri dimensionUri : dimensionUris)
        {
            // Each dimension URI is itself used as the type to query, so the resources typed by
            // that dimension, its enumeration values, are exported too.
            Set<Uri> enumerationValueUris = QueryUtils.queryResourcesOfSpecifiedType(dimensionUri);
            exportResources(exportDir, enumerationValueUris);
        }
    }

    /**
     * Exports the specified resources to the specified directory. The export file name will
     * be <i>storage-area-name</i><b>/</b><i>resource-name</i><b>.ttl</b>.
     */
    private void exportResources(String exportDir, Collection<Uri> uris)
        throws IOException, ProductDefinitionException
    {
        for (Uri uri : uris)
        {
            AbstractResource resource = ResourceUtils.getResource(uri, AbstractResource.class);
            String resourceName = uri.getResourceName();

            // From the serverside URI, get the name of the storage area
            String serversideUrl = resource.getServersideUri().asUriString();
            // The storage area is the path segment just before "/resourceName". For example,
            // ".../areas/areaA/res1" with resource name "res1" gives "areaA". lastIndexOf takes the
            // last match in the URL.
            String storageAreaName = serversideUrl.substring(0,
                serversideUrl.lastIndexOf("/" + resourceName));
            // The first substring requires the serverside URL to contain a slash followed by the
            // resource name; this one keeps only the last path segment of what precedes it.
            storageAreaName = storageAreaName.substring(storageAreaName.lastIndexOf('/') + 1);
            System.out.println("storageAreaName=" + storageAreaName + ", resourceName=" + resourceName);

            // Find or create a directory for that storage area
            File storageAreaDir = new File(exportDir + '/' + storageAreaName);
            // Checked first because mkdir returns false for an existing directory, which would
            // otherwise make the second resource in the same area throw.
            if (!storageAreaDir.exists()) {
                if (!storageAreaDir.mkdir()) {
                    throw new ProductDefinitionInternalException(
                        new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                            "Could not create directory " + storageAreaDir.getAbsolutePath()));
                }
            }

            File exportFile = new File(
                storageAreaDir.getAbsolutePath() + '/' + resourceName + ".ttl");
            FileOutputStream outStream = null;
            try {
                // Opening the stream creates or truncates the file before the resource kind is
                // checked, so a resource that is neither of the two handled kinds still leaves an
                // empty .ttl file.
                outStream = new FileOutputStream(exportFile);
                Model model = null;
                if (resource instanceof AbstractRdfResource)
                {
                    model = ((AbstractRdfResource)resource).getCopyOfModel();
                }
                else if (resource instanceof AbstractVvcResource)
                {
                    model = ((AbstractVvcResource)resource).getModel();
                }
                if (model != null)
                {
                    model.write(outStream, "TURTLE");
                }
            } finally {
                // Closed in finally so a failing model write does not leave the file open; the
                // exception still propagates and stops the rest of the export.
                if (outStream != null) {
                    outStream.close();
                }
            }
        }
    }
}
