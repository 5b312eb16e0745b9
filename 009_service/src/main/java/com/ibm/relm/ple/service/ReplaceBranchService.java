/*
 * Serves branch tips for an item version on GET and switches the branch a part uses in a context
 * on POST, both registered under ple/replace_branch. GET asks the replace-branch helper for the
 * tips of itemVersionUri, converts them to JSON items without children and with system properties
 * only, and sends the array. POST reads three required URIs and hands them to the same helper.
 * Both helpers are taken once from ApiFactory in the constructor and reused by every request.
 * Product definition failures surface as message box exceptions.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.ReplaceBranchHelper;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.AdditionalCacheContent;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

/**
 * Retrieve branch tip information and replace a branch. GET requires parameter
 * "itemVersionUri" and upon success returns a JSONArray of itemVersion
 * information, similar to ReplaceVersionService GET. POST requires parameters
 * "contextConfigVersionUri", "contextPartUri", "branchUri" and replaces the
 * branch used by the part in the given context with branchUri.
 */
@SuppressWarnings("serial")
public class ReplaceBranchService extends RmpsFrontService {
	private static final Logger log = Logger.getLogger(ReplaceBranchService.class);

	private final ReplaceBranchHelper replaceBranchHelper;
	private final JsonItemVersions jsonItemVersions;

	public ReplaceBranchService() {
		super();

		this.replaceBranchHelper = ApiFactory.replaceBranchHelper();
		this.jsonItemVersions = ApiFactory.jsonItemVersions();

		registerRmpsService(Method.GET, "ple", "replace_branch");
		registerRmpsService(Method.POST, "ple", "replace_branch");
	}

	@Override
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException,
			RmpsRuntimeException {

		final Uri itemVersionUri = Param.requiredUri(request, "itemVersionUri");
		final ResourceCache cache = new ResourceCache();
		// One cache, set to also hold Jazz user information, is shared by the tip lookup and the
		// JSON conversion.
		cache.setAdditionalContent(Collections.singleton(AdditionalCacheContent.JAZZ_USER_INFO));

		try {
			final List<ItemVersionResource> tips = this.replaceBranchHelper.getBranchTips(
					RELMConfig.sharedHttpClient(),
					itemVersionUri,
					cache);

			final JSONArray jsonTips = this.jsonItemVersions.resourceVersionsAsJsonItemsNoChildren(
					tips, JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);

			log.debug(new StringBuilder("Branch tip information:\n").append(jsonTips).toString());

			response.setEntity(JSONEntity.createJSONEntity(jsonTips));
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		} catch (IOException e) {
			// An IOException is only logged at debug level and not rethrown, so the request ends
			// without a response entity.
			log.debug("The branch return data was not converted to JSON", e);
		} catch (Exception e) {
			// Any other exception raised in the try block, runtime ones included, becomes an error
			// message box whose text is built from the exception's localized message.
			throw new MessageBoxException(
					MessageBoxException.Type.ERROR,
					Messages.getClientString("ReplaceBranchService.UnexpectedErrorXGettingBranchInfo", //$NON-NLS-1$
							e.getLocalizedMessage()),
					e); 
		}
	}

	@Override
	protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException,
			RmpsRuntimeException {
		preventCSRF(request);
		// The context configuration version and the context part together name where the part is
		// used; branchUri is the branch to put there.
		final Uri contextConfigUri = Param.requiredUri(request, "contextConfigVersionUri");
		final Uri contextPartUri = Param.requiredUri(request, "contextPartUri");
		final Uri branchUri = Param.requiredUri(request, "branchUri");

		try {
			this.replaceBranchHelper.replaceBranch(RELMConfig.sharedHttpClient(), contextConfigUri,
					contextPartUri, branchUri);

		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}

		// This line is logged only after replaceBranch returns without a
		// ProductDefinitionException.
		log.debug(String
				.format("Replaced a branch for part <%s> in context <%s>.",
						contextPartUri,
						contextConfigUri));
	}
}
