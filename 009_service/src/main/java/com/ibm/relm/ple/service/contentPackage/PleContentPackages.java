/*
 * Deploys a sample's enumerations and config groupings, both read from file stores built from a
 * component name and a config folder. deploySample runs the enumeration step first and then the
 * grouping step. Enumerations go through EnumHelper: any external enumerations are added in one
 * batch, then each internal one is added separately. Config groupings are created or updated
 * through ConfigGroupingHelper in every project area listed for the user making the request, with
 * copyResource called again for each project. A ProductDefinitionException while copying a
 * grouping becomes a message box exception and stops the remaining work.
 */
package com.ibm.relm.ple.service.contentPackage;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.ConfigGroupingHelper;
import com.ibm.relm.ple.service.helper.EnumHelper;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IJfsProjectArea;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class PleContentPackages {

    private static final Logger logger = Logger.getLogger(PleContentPackages.class);

    private final ConfigGroupingHelper configGroupingHelper;
    private final EnumHelper enumHelper;

    public PleContentPackages(ConfigGroupingHelper configGroupingHelper, EnumHelper enumHelper) {
        this.configGroupingHelper = configGroupingHelper;
        this.enumHelper = enumHelper;
    }

    /**
     * Deploy the sample's enumerations and config groupings.
     */
    public void deploySample(HttpRequest req, HttpResponse res, String componentName, File configFolder) {
        // If deployEnumerations throws, deployConfigGroupings never runs.
        deployEnumerations(req, res, componentName, configFolder);
        deployConfigGroupings(req, res, componentName, configFolder);
    }

    /**
     * Deploy the sample config groupings to all project areas of the current user.
     */
    private void deployConfigGroupings(HttpRequest req, HttpResponse res, String componentName, File configFolder) {
        ConfigGroupingFileStore fileStore = new ConfigGroupingFileStore(componentName, configFolder);
        Map<String, SavedQueryResource> configGroupings = fileStore.getConfigGroupings();

        IBasicJfsClient jfsClient = JfsBasicClient.create(req);
        // The target project areas come from a JFS client built from this request. Which areas
        // receive the groupings therefore depends on the requesting user.
        String userUri = jfsClient.getCurrentUserEntry().getUserUri();
        Map<String, IJfsProjectArea> projectAreas = jfsClient.getJfsProjectAreas(userUri);

        for (Map.Entry<String, IJfsProjectArea> entry : projectAreas.entrySet()) {
            IJfsProjectArea projectArea = entry.getValue();
            // Every grouping is deployed to one project before the loop moves to the next project.
            deployConfigGroupingsForProject(req, res, configGroupings, projectArea.getProjectUri());
        }
    }

    /**
     * Deploy all given config groupings to a Jazz Project Area.
     */
    private void deployConfigGroupingsForProject(HttpRequest req, HttpResponse res,
            Map<String, SavedQueryResource> configGroupings, String projectUri) {
        for (Map.Entry<String, SavedQueryResource> entry : configGroupings.entrySet()) {
            String name = entry.getKey();

            SavedQueryResource savedQuery = null;
            try {
                // The helper gets the result of copyResource, never the map's stored value. This
                // call repeats for every grouping in every project.
                savedQuery = entry.getValue().copyResource(SavedQueryResource.class);
            } catch (ProductDefinitionException e) {
                // Throwing here leaves the groupings and projects already handled deployed and
                // skips all the rest.
                throw ExceptionMap.asMessageBoxException(e);
            }

            logger.debug("Creating sample product grouping [" + name + "]");

            configGroupingHelper.createUpdateConfigGrouping(savedQuery, projectUri);

            logger.debug("Done");
        }
    }

    private void deployEnumerations(HttpRequest req, HttpResponse res, String componentName, File configFolder) {
        EnumerationFileStore fileStore = new EnumerationFileStore(componentName, configFolder);
        Map<String, EnumerationResource> enumerations = fileStore.getEnumerations(req, res);
        Set<Uri> externalEnums = fileStore.getExternalEnums();

        // The batch call for external enumerations is skipped when the file store lists none.
        if (externalEnums.size() > 0) {
            enumHelper.addExternalEnum(RELMConfig.sharedHttpClient(), externalEnums);
        }

        for (Map.Entry<String, EnumerationResource> entry : enumerations.entrySet()) {
            String name = entry.getKey();
            EnumerationResource enumeration = entry.getValue();

            logger.debug("Creating sample enumeration [" + name + "]");

            // Enumerations use the shared HTTP client, while project areas above are found with a
            // client bound to the request.
            enumHelper.addInternalEnum(RELMConfig.sharedHttpClient(), enumeration);

            logger.debug("Done");
        }
    }
}
