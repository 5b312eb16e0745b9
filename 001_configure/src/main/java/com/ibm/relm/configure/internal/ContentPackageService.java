/*
 * Serves the contentPackage endpoint. GET returns a JSON array describing each subdirectory of the
 * configured content package folder, and POST deploys one of those folders into a project area.
 * Both handlers first call checkForInternalRestCall, and POST accepts only a folder name that GET
 * would also list, because both use the same ContentPackageUtil.getContentsFolders scan.
 * Deployment runs an optional identifier-conflict pre-check and then five steps in a fixed order:
 * enumerations and product groupings, artifact elements, queries, views, then filters and
 * profiles. Every failure is gathered so that later steps still run before the errors are
 * rethrown.
 */
package com.ibm.relm.configure.internal;

import java.nio.charset.UnsupportedCharsetException;
import com.ibm.relm.configure.nls.Messages;
import com.ibm.relm.explorer.service.query.JFSQueryStore;
import com.ibm.relm.explorer.service.view.config.JFSXMLConfigStore;
import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMFrontService;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.le.service.internal.LifecycleElementPackage;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.impactanalysis.impact.config.ImpactConfigServiceFactory;
import com.ibm.xtools.impactanalysis.impact.profile.ImpactProfileServiceFactory;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/**
 * Service that manages the "contentPackage" URI.
 */
public class ContentPackageService extends RELMFrontService {

  /**
   * Optional file inside each package folder; its UTF-8 text becomes that folder's "description"
   * entry.
   */
  private static final String CONTENT_PACKAGE_DESCRIPTION_FILENAME = "description.txt";
  private static final Log logger = LogFactory.getLog(ContentPackageService.class);

  /**
   * GET and POST are each registered for the bare contentPackage path and for the "*" suffix, so
   * requests with an extra path segment reach the same handlers.
   */
  public ContentPackageService() {
    registerRmpsService(RmpsFrontService.Method.GET, CONTENT_PACKAGE_SERVICE);
    registerRmpsService(RmpsFrontService.Method.GET, CONTENT_PACKAGE_SERVICE, "*");
    
    registerRmpsService(RmpsFrontService.Method.POST, CONTENT_PACKAGE_SERVICE);
    registerRmpsService(RmpsFrontService.Method.POST, CONTENT_PACKAGE_SERVICE, "*");
  }
  
  
  @Override
  protected void relmGet(final HttpRequest request, final HttpResponse response) throws RmpsRuntimeException {
    // check if a genuine REST call
    checkForInternalRestCall(request);
    
    //read the subdirectories of the contentPackage directory
    File[] contentsFolders = ContentPackageUtil.getContentsFolders();
    // Each element has the shape {"folder": name, "label": name} plus "description" when the file
    // can be read, e.g. a folder "Sample" without description.txt yields
    // {"folder":"Sample","label":"Sample"}.
    JSONArray jsonResponse = new JSONArray();
    for(File file: contentsFolders){
      JSONObject folderObject = new JSONObject();
      String name = file.getName();
      folderObject.put("folder", name);
      folderObject.put("label", name);
      // read description file (if present)
      Reader reader = null;
      try{
        String filename = new StringBuilder(file.getAbsolutePath())
                .append(File.separatorChar).append(CONTENT_PACKAGE_DESCRIPTION_FILENAME).toString();
          
        // A missing description file throws FileNotFoundException, an IOException caught below, so
        // the folder is still listed without a description; reader then stays null and the finally
        // block skips close.
        reader = new InputStreamReader(new FileInputStream(filename), Charset.forName("UTF-8"));
        StringBuffer desc = new StringBuffer();
        char[] buf = new char[256];
        int count;
        // Reader.read returns -1 at end of stream, which ends the loop; text longer than 256 chars
        // is appended chunk by chunk.
        while((count = reader.read(buf)) > 0){
          desc.append(buf, 0, count);
        }
        folderObject.put("description", desc.toString());
      }catch(IOException e){
        // no description
      }finally{
        if(reader != null){
          try{
            reader.close();
          }catch(IOException e2){
          }
        }
      }
      
      jsonResponse.add(folderObject);
    }
    try{
      StringEntity entity = new StringEntity(jsonResponse.toString(), "UTF-8");
      response.setEntity(entity);
    }catch (UnsupportedCharsetException e){
    }
  }

  
  /**
   * Exact, case-sensitive match against the current subdirectory names, so the name later appended
   * to the contents path in deployContentPackage is one that GET would list; a null folder never
   * matches and also ends in IllegalArgumentException.
   */
  private void verifyIsKnownFolder(String folder)
  {
    for (File file : ContentPackageUtil.getContentsFolders())
    {
      String packageName = file.getName();
      if (packageName.equals(folder))
        return;
    }
    
    throw new IllegalArgumentException("Unrecognized folder: " + folder);
  }
  
  @Override
  protected void relmPost(final HttpRequest request, final HttpResponse response) throws Exception {
    // check if a genuine REST call
    checkForInternalRestCall(request);
    
    String folder = getFirstParameter(request, "folder");
    verifyIsKnownFolder(folder);

    String pAreaUuid = getFirstParameter(request, "projectAreaUuid");
    
    deployContentPackage(request, response, folder, pAreaUuid);
  }



  
  /**
   * Deploys the named folder under the configured contents package path into the project area
   * pAreaUuid, writing a 202 JSON body instead of deploying when identifiers conflict or the
   * directory is missing.
   */
  static void deployContentPackage(final HttpRequest request, final HttpResponse response, String folderName, String pAreaUuid)
          throws RelmException, IOException
  {
    logger.debug("Verify deployment of " + folderName);
    String configFolderPath = RELMConfig.getInstance().getRELMContentsPackageFolderPath() + File.separator + folderName;
    File contentPackageDirectory = new File(configFolderPath);
    if(contentPackageDirectory != null && contentPackageDirectory.isDirectory()){
      // When this parameter is absent, the conflict pre-check runs; when present, it skips the
      // check and is handed to the artifact element step.
      String sameIdOptions = getFirstParameter(request, "sameIdentifierOptions");
      if(sameIdOptions == null){
        //user did not specify overwrite options, let's see if we have elements with same identifiers
        String dupIdList = LifecycleElementPackage.verifySample(request, response, folderName, contentPackageDirectory, pAreaUuid);
        // A non-null dupIdList means conflicting identifiers: a 202 with reason
        // ARTIFACT_ELEMENT_ID_CONFLICT is returned and nothing is deployed. A repeat request that
        // carries sameIdentifierOptions bypasses this check.
        if(dupIdList != null){
          //we've found some elements with same identifiers, need to ask the user if we should overwrite
          JSONObject json = new JSONObject();
          json.put("dupIdList", dupIdList);
          json.put("reason", "ARTIFACT_ELEMENT_ID_CONFLICT");
          response.setStatusCode(202);
          response.setEntity(new StringEntity(json.toString(), "application/json", "UTF-8"));
          return;
        }
          
      }

      logger.debug("Start deployment of " + folderName);
      // Each step has its own catch so one failure does not stop the remaining steps; the list
      // holds every failure for reporting after all five have run.
      List<Throwable> throwables = new ArrayList<Throwable>(4);
      
      //first deploy the enumerations calling into PLE
      try{
        logger.debug("[" + 1 + "/" + 5 + "] Deploying Enumerations and Sample Product Groupings...");
        ApiFactory.pleContentPackages().deploySample(request, response, folderName, contentPackageDirectory);
      }catch(Throwable t){
        throwables.add(t);
      }

      //deploy Artifact Elements
      try{
        logger.debug("[" + 2 + "/" + 5 + "] Deploying Sample Artifact Elements...");
        LifecycleElementPackage.deploySample(request, response, folderName, contentPackageDirectory, pAreaUuid, sameIdOptions);
      }catch(Throwable t){
        throwables.add(t);
      }

      //deploy Queries
      try{
        logger.debug("[" + 3 + "/" + 5 + "] Deploying Sample Queries...");
        JFSQueryStore.getInstance().deploySample(request, response, folderName, contentPackageDirectory, pAreaUuid);
      }catch(Throwable t){
        throwables.add(t);
      }
      
      //deploy Views
      try{
        logger.debug("[" + 4 + "/" + 5 + "] Deploying Sample Views...");
        JFSXMLConfigStore.getInstance().deploySample(request, response, folderName, contentPackageDirectory, pAreaUuid);
      }catch(Throwable t){
        throwables.add(t);
      }

      //deploy Filters and Profiles
      try{
        logger.debug("[" + 5 + "/" + 5 + "] Deploying Sample Filters and Profiles...");
        // The config service's deployContentPackage runs first because its result is an argument
        // to the profile service call; a failure in either call lands in the same catch.
        ImpactProfileServiceFactory.createImpactProfileService().deployContentPackage(request, response, folderName, contentPackageDirectory, 
        pAreaUuid, ImpactConfigServiceFactory.createImpactConfigService().deployContentPackage(request, response, folderName, contentPackageDirectory, pAreaUuid));
      }catch(Throwable t){
        throwables.add(t);
      }
      
      logger.debug("End deployment of " + folderName);
      
      // Several failures become one MessageBoxException. A single failure is rethrown unchanged
      // when it is a RuntimeException, RelmException or IOException, the types this method can
      // throw directly. Any other single throwable, such as an Error, is wrapped by
      // throwCompountException.
      if (throwables.size() > 1)
      {
        throwCompountException(throwables);
      }
      else if (!throwables.isEmpty())
      {
        Throwable t = throwables.get(0);
        if (t instanceof RuntimeException)
        {
          throw (RuntimeException) t;
        }
        if (t instanceof RelmException)
        {
          throw (RelmException) t;
        }
        if (t instanceof IOException)
        {
          throw (IOException) t;
        }
        
        throwCompountException(throwables);
      }
    } else {
      // A missing package directory is reported as a 202 with a localized reason rather than as an
      // exception, and it is also logged.
      logger.error(Messages.getServerString("ContentPackageService.MissingDirectoryX", folderName));
      JSONObject json = new JSONObject();
      json.put("reason", Messages.getServerString("ContentPackageService.MissingDirectoryX", folderName));
      response.setStatusCode(202);
      response.setEntity(new StringEntity(json.toString(), "application/json", "UTF-8"));
    }
  }


  
  /**
   * Always throws. The title joins the localized messages, e.g. failures "A" and "B" give "[A,
   * B]", and the explanation lists one cause per failure, each followed by "<br>".
   */
  private static void throwCompountException(List<Throwable> throwables)
  {
    StringBuffer title = new StringBuffer("[");
    for (int i = 0;  i < throwables.size(); ++i)
    {
      title.append(throwables.get(i).getLocalizedMessage());
      if (i < throwables.size() - 1)
      {
        title.append(", ");
      }
    }
    title.append("]");
    
    StringBuffer details = new StringBuffer();
    for (int i = 0;  i < throwables.size(); ++i)
    {
      Throwable t = throwables.get(i);
      // For RmpsRuntimeException the runtime cause is shown; otherwise the direct cause, or the
      // throwable itself when it has none.
      Throwable cause = t instanceof RmpsRuntimeException ? ((RmpsRuntimeException) t).getRuntimeCause() : (t.getCause() != null ? t.getCause() : t);
      details.append(cause.toString());
      details.append("<br>");
    }
    
    MessageBoxException mbe = new MessageBoxException(MessageBoxException.Type.ERROR, title.toString());
    mbe.setExplanation(details.toString());
    throw mbe;
  }
  
  private static final String CONTENT_PACKAGE_SERVICE = "contentPackage";


}
