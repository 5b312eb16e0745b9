/*
 * Handles POST on "ple/snapshot". It reads a JSON body holding rootProduct, name, freezeBranch
 * and, when freezing, branchUri. It creates a snapshot of the root product and, only after that
 * call returns, freezes the branch if asked. A ProductDefinitionException from either step becomes
 * a message box through ExceptionMap.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.FreezeBranchHelper;
import com.ibm.relm.ple.service.helper.SnapshotHelper;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Creates a snapshot of a root product and, if requested, freezes a branch.
 */
public class SnapshotService extends RmpsFrontService {

	private final SnapshotHelper snapshotHelper = ApiFactory.snapshotHelper();
	private final FreezeBranchHelper freezeBranchHelper = ApiFactory.freezeBranchHelper();
	
	public SnapshotService() {
		super();
		registerRmpsService(Method.POST, "ple", "snapshot");
	}
	
    @Override
    protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException,
    		RmpsRuntimeException {
    	try {
    		JSONObject snapshotInfo = RestServiceUtil.getJsonObject(request);
    		String productUri = (String) snapshotInfo.get("rootProduct");
    		String name = (String) snapshotInfo.get("name");
    		Uri uri = new Uri(productUri);
       	
    		snapshotHelper.createSnapshot(RELMConfig.sharedHttpClient(), name, uri);
    		
    		// freeze the branch if requested
    		boolean freezeBranch = (Boolean) snapshotInfo.get("freezeBranch");
    		if (freezeBranch) {
    			String branchUri = (String) snapshotInfo.get("branchUri");
    			freezeBranchHelper.freezeBranch(new Uri(branchUri));
    		}
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
    }
    
}
