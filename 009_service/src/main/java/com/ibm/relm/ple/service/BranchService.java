/*
 * Serves GET and POST on the ple/branch path and hands all branch work to a BranchHelper from
 * ApiFactory, always using the shared HTTP client. GET takes an itemVersionUri, fetches every
 * dimension with its values, shared ones included, and returns them as one flat JSON list for a
 * data store, in which each dimension row is followed by its value rows. POST uses the
 * updateCurrent parameter to choose between updating the branch of the item version in place and
 * creating a new branch. Only creation writes a response body, which is the new item version as
 * JSON.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.BranchHelper;
import com.ibm.relm.ple.service.helper.CheckOutArgs;
import com.ibm.relm.ple.service.helper.ProductBinding;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

/**
 * Lists the dimensions and values available for branching an item version, and creates or
 * updates branches.
 */
@SuppressWarnings("nls")
public class BranchService extends RmpsFrontService {

  private static final Logger log = Logger.getLogger(BranchService.class);

  /**
   * JSON keys and row type tags for the GET payload; ID and NAME are also named as the data
   * store's identifier and label attributes, so renaming one changes both uses.
   */
  private static final String DIMENSION = "dimension";
  private static final String VALUE = "value";
  private static final String FOR_DIMENSION = "forDimension";
  private static final String IDENTIFIER = "identifier";
  private static final String LABEL = "label";
  private static final String ITEMS = "items";
  private static final String ID = "id";
  private static final String NAME = "name";
  private static final String TYPE = "type";
  private static final String UPDATE_CURRENT = "updateCurrent";

  /**
   * Set once in the constructor; every fetch, update and create goes through it.
   */
  private final BranchHelper branchHelper;

  public BranchService() {
    branchHelper = ApiFactory.branchHelper();
    registerRmpsService(Method.POST, "ple", "branch");
    registerRmpsService(Method.GET, "ple", "branch");
  }

  /**
   * Builds one data-store row; type is DIMENSION or VALUE so the two kinds of row can be told
   * apart in the flat list.
   */
  private static JSONObject comboBoxItemAsJson(String id, String name, String type) {
    JSONObject item = new JSONObject();
    item.put(ID, id);
    item.put(NAME, name);
    item.put(TYPE, type);
    return item;
  }

  @Override
  protected void rmpsGet(HttpRequest request, HttpResponse response)
    throws JfsException, RmpsRuntimeException {

    Uri itemVersionUri = new Uri(getRequiredParameter(request, "itemVersionUri"));
    // The map holds the shared dimensions as well as those of the item version.
    Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> allDimensionsAndValues =
      branchHelper.getAllDimensionsAndValuesForItemVersionPlusShared(
        RELMConfig.sharedHttpClient(), itemVersionUri);

    JSONArray jsonItems = dimensionsAndValuesToJson(allDimensionsAndValues);

    // Wrapper shaped like {items:[...], label:"name", identifier:"id"}: label and identifier name
    // the row attributes to show and to key on.
    JSONObject dataStoreArgs = new JSONObject();
    dataStoreArgs.put(ITEMS, jsonItems);
    dataStoreArgs.put(LABEL, NAME);
    dataStoreArgs.put(IDENTIFIER, ID);

    try {
      // max-age=0 makes caches revalidate, so dimensions or values added since the last request
      // are returned.
      response.addHeader("Cache-Control", "max-age=0");
      response.setEntity(JSONEntity.createJSONEntity(dataStoreArgs));
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * @param dimensionsAndValues dimensions and possible values
   * @return the dimensions and values in JSON
   */
  private JSONArray dimensionsAndValuesToJson(
    Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensionsAndValues) {

    // The initial capacity counts dimensions only; value rows are appended past it.
    JSONArray jsonItems = new JSONArray(dimensionsAndValues.size());
    for (Map.Entry<VvcDimensionResource, Set<VvcEnumerationValueResource>> entry : dimensionsAndValues
      .entrySet()) {
      VvcDimensionResource dimension = entry.getKey();
      Set<VvcEnumerationValueResource> values = entry.getValue();
      // A dimension with two values yields three rows in order: the dimension row with type
      // "dimension" and a shared flag, then two rows with type "value".
      JSONObject dimensionItem =
        comboBoxItemAsJson(dimension.getFrontsideUri().toString(), dimension.getTitle(), DIMENSION);
      // Sent as the string "shared" or "local", not as a boolean.
      boolean shared = dimension.isShared();
      if (shared) {
        dimensionItem.put("shared", "shared");
      } else {
        dimensionItem.put("shared", "local");
      }
      jsonItems.add(dimensionItem);

      for (VvcEnumerationValueResource value : values) {
        JSONObject valueItem =
          comboBoxItemAsJson(value.getFrontsideUri().toString(), value.getTitle(), VALUE);
        // Repeats the parent dimension's id, which is the only link from a value row back to its
        // dimension in the flat list.
        valueItem.put(FOR_DIMENSION, dimension.getFrontsideUri().toString());
        jsonItems.add(valueItem);
      }
    }

    return jsonItems;
  }

  @Override
  protected void rmpsPost(HttpRequest request, HttpResponse response)
    throws JfsException, RmpsRuntimeException {

    // parseBoolean is true only for "true" in any case; a missing or other value gives false, so
    // creating a new branch is the default.
    boolean updateExisting = Boolean.parseBoolean(getFirstParameter(request, UPDATE_CURRENT));
    if (updateExisting) {
      updateBranch(request, response);
    } else {
      createBranch(request, response);
    }
  }

  /**
   * Parses the dimensions JSON array and passes the objects to the helper; no response entity is
   * set.
   */
  private void updateBranch(HttpRequest request, HttpResponse response) {
    Uri itemVersionUri = new Uri(getRequiredParameter(request, "itemVersionUri"));
    String dimensionsStr = getRequiredParameter(request, "dimensions");

    List<JSONObject> dimensionsJson = RestServiceUtil.parseJsonArray(dimensionsStr);
    branchHelper.updateBranch(RELMConfig.sharedHttpClient(), itemVersionUri, dimensionsJson);
  }

  private void createBranch(HttpRequest request, HttpResponse response) {
    Uri itemVersionUri = new Uri(getRequiredParameter(request, "itemVersionUri"));
    String dimensionsStr = getRequiredParameter(request, "dimensions");
    // Both parameters are optional but must come together; the assert is checked only when
    // assertions are enabled, so otherwise one can arrive as null without the other.
    String parent = getFirstParameter(request, "parentVersionUri");
    String viewMemberUriStr = getFirstParameter(request, "viewMemberUri");

    assert ((parent == null) && (viewMemberUriStr == null) || ((parent != null)
      && (viewMemberUriStr != null))) : "Parent and part URIs must both be present or both be absent";

    Uri parentVersionUri = (parent == null ? null : new Uri(parent));
    Uri viewMemberUri = (viewMemberUriStr == null ? null : new Uri(viewMemberUriStr));

    JSONArray dimensionsJson = RestServiceUtil.parseJsonArray(dimensionsStr);

    try {
      if (log.isDebugEnabled()) {
        log.debug(
          Messages.getServerString("BranchService.CreatingBranchWithDimensionsX", dimensionsJson));
      }

      // Wraps the view member URI, which may be null.
      CheckOutArgs args = new CheckOutArgs(viewMemberUri);

      // The returned binding's part and product are rendered below as the branched item version,
      // with null as the third argument.
      ProductBinding newBinding = branchHelper.createBranch(RELMConfig.sharedHttpClient(),
        itemVersionUri, args, parentVersionUri, dimensionsJson);

      JSONObject branchedItemVersion = ApiFactory.jsonItemVersions()
        .viewMemberAsJsonItem(newBinding.part, newBinding.product, null);
      response.setEntity(JSONEntity.createJSONEntity(branchedItemVersion));
    } catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

}
