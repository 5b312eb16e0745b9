/*
 * Handles a POST that applies a posted list of dimension JSON objects to one branch: it reads the
 * "site" and "dimensions" request parameters, turns the site into its configuration version URI,
 * and hands that URI and the parsed list to the branch helper, which does the update.
 */
package com.ibm.relm.ple.service.dimensions;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Updates the dimensions of the branch given by the posted site.
 * 
 */
public class EditDimensionsService extends RmpsFrontService {

   /**
    * Obtained once from the factory when the service is built and reused for every post.
    */
   final BranchHelper branchHelper = ApiFactory.branchHelper();

   protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException,
         RmpsRuntimeException {
      try {
         String site = getRequiredParameter(request, "site");
         Site s = Site.siteFromJson(site);

         String dimensionsStr = getRequiredParameter(request, "dimensions");
         List<JSONObject> dimensionsJson = RestServiceUtil.parseJsonArray(dimensionsStr);

         // No response entity is set on success.
         branchHelper.updateBranch(RELMConfig.sharedHttpClient(), s.configVersionUri(),
            dimensionsJson);

      } catch (ProductDefinitionException e) {
         // Only product definition failures are turned into a message box exception here; any
         // other exception is left to propagate.
         throw ExceptionMap.asMessageBoxException(e);
      }
   }
}
