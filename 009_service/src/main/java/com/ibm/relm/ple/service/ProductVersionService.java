/*
 * Answers the "ple/product_version" requests about product item versions. GET loads one item
 * version into a ResourceCache and returns it as JSON. It is rendered either alone, with system
 * properties and optionally its sorted links, or as seen through a view member part. POST reads
 * "edit_choice" and then does one of two things. It adds a child version at a site and returns the
 * new part's path segment, or it turns parts and links into sites and removes them, with or
 * without deleting. ProductDefinitionException is turned into a MessageBoxException through
 * ExceptionMap.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.AddRemoveHelper;
import com.ibm.relm.ple.service.helper.CheckOutArgs;
import com.ibm.relm.ple.service.helper.ProductBindingUris;
import com.ibm.relm.ple.service.helper.RemoveType;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.Escape;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.util.nls.NLS;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * This service is principally about getting Jazz product item versions, and about using and unusing them.
 */
public class ProductVersionService extends RmpsFrontService {

	/**
	 * The helpers come from ApiFactory when the service is constructed, and every request this
	 * instance handles reuses them.
	 */
	private final ProductDefinitionApi productApi = ApiFactory.productDefinitionApi();
	private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
	private final AddRemoveHelper addRemoveHelper = ApiFactory.addRemoveHelper();

	/**
	 * A three-way pin choice for the nodes below a selected node. toBoolean gives true, false, or
	 * null for PRESERVEPIN, so "keep as is" stays distinct from an explicit state.
	 */
	public enum PinOptions {
			/**
			 * Nodes below the {@code currentlySelected} node must be unpinned.
			 */
			UNPINALL(false),

			/**
			 * Nodes below the {@code currentlySelected} node must be pinned.
			 */
			PINALL(true),

			/**
			 * Nodes below the {@code currentlySelected} node keep their current pin state.
			 */
			PRESERVEPIN(null);

		private Boolean value;

		private PinOptions(Boolean value) {
			this.value = value;
		}

		public Boolean toBoolean() {
			return this.value;
		}
	}

	/**
	 * These are the values of the edit_choice parameter, matched after upper-casing, so "use" and
	 * "Use" both select USE.
	 */
	private enum Edits {USE, UNUSE, UNUSE_AND_DELETE, MOVE};

	public ProductVersionService() {
		super();
		// POST is registered for the bare path and again with a trailing "*" element, while GET is
		// registered only for the bare path.
		registerRmpsService(Method.POST, "ple", "product_version");
		registerRmpsService(Method.POST, "ple", "product_version", "*");
		registerRmpsService(Method.GET, "ple", "product_version");
	}

	/**
	 * Get details about a top-level or view member item version.
	 */
	@Override
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws
			JfsException, RmpsRuntimeException {
		// This is read outside the try because the ProductDefinitionException handler below puts
		// this URI into its user-action text.
		Uri itemVersionUri = new Uri(getRequiredParameter(request, "itemVersionUri"));
		try {


			final String partString = getFirstParameter(request, "viewMemberUri");
			// Boolean.parseBoolean gives false for null or for anything but a case-insensitive
			// "true", so links are left out unless they are asked for.
			final boolean includeLinks = Boolean.parseBoolean(getFirstParameter(request, "includeLinks"));

			final Uri partUri = (partString == null)
					? null
					: new Uri(partString);

			ResourceCache cache = new ResourceCache();

			// The call fills the cache rather than returning the version, which is read back from
			// it next; the same cache then supplies display-only properties to the JSON
			// conversion.
			productApi.getItemVersionWithCachedDisplayOnlyProperties(RELMConfig.getInstance().getJazzHttpClient(), itemVersionUri, cache);

			final ItemVersionResource itemVersion = cache.getItemVersionResource(itemVersionUri);

			final JSONObject jsonItemVersion;
			// With no viewMemberUri the version is rendered alone with system properties only;
			// otherwise the part is loaded and the version is rendered as seen through it.
			if (partUri == null) {
				jsonItemVersion = jsonItemVersions.resourceVersionAsJsonItemNoChildren(itemVersion, JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
				if (includeLinks) {
					List<ArtifactLink> artifactLinks = ApiFactory.linkHelper().getSortedLinks(itemVersion);
					// Links keep the order getSortedLinks gives them and are stored as a JSON
					// array under "links".
					JSONArray links = new JSONArray(artifactLinks.size());
					for (ArtifactLink link : artifactLinks) {
						links.add(jsonItemVersions.linkAsJsonItem(link));
					}
					jsonItemVersion.put("links", links);
				}
			} else {
				PartResource part = (PartResource)productApi.getResource(RELMConfig.sharedHttpClient(), partUri, PartResource.class);
				jsonItemVersion = jsonItemVersions.itemVersionAsJsonItemNoChildren(part, itemVersion, cache);
			}

			response.setEntity(JSONEntity.createJSONEntity(jsonItemVersion));

		} catch (IOException e) {
			// An IO failure becomes an error box whose explanation is the exception's own message.
			throw new MessageBoxException(MessageBoxException.Type.ERROR,
					Messages.getClientString("ProductVersionService.ProductCouldNotBeLoaded"), e)
							.setExplanation(e.getMessage());
        } catch (ProductDefinitionException e) {
        	final ErrorDefinition firstInternalErrorDefinition = e.getFirstInternalErrorDefinition();
			// A resource of the wrong type, from either the general or the RDF type check, becomes
			// a warning whose user action names the item version URI; any other error goes through
			// ExceptionMap.
			if (ErrorDefinition.RESOURCE_IS_NOT_OF_EXPECTED_TYPE.equals(firstInternalErrorDefinition) ||
        			ErrorDefinition.RDF_RESOURCE_IS_NOT_OF_EXPECTED_TYPE.equals(firstInternalErrorDefinition) ) {
        		throw new MessageBoxException(MessageBoxException.Type.WARNING,
        				Messages.getClientString("ProductVersionService.NoHtmlForResource"), e)
        						.setExplanation(Messages.getClientString("ProductVersionService.NoHtmlForResource$explanation"))
        						.setUserAction(NLS.bind(Messages.getClientString("ProductVersionService.NoHtmlForResource$useraction"), itemVersionUri.asUriString()));
        	} else {
        		throw ExceptionMap.asMessageBoxException(e);
        	}
        }
	}

	@Override
	protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {

        try {
        	final String editString = getRequiredParameter(request, "edit_choice");
        	// For example "unuse_and_delete" becomes UNUSE_AND_DELETE. A string that matches no
        	// constant makes valueOf throw IllegalArgumentException, which none of the catch
        	// clauses here handles.
        	final Edits edit = Edits.valueOf(editString.toUpperCase());
        	switch (edit) {
				case USE:
					final Uri itemVersionUri = new Uri(getRequiredParameter(request, "itemDestinationUri"));
					final Uri childUri = new Uri(getRequiredParameter(request, "itemVersionUri"));
		            // When viewMemberUri is absent, getOptionalUri gives Uri.EMPTY rather than
		            // null, and that value is passed to CheckOutArgs.
		            final Uri partUri = getOptionalUri(request, "viewMemberUri");
					final Uri viewUri = new Uri(getRequiredParameter(request, "parentViewUri"));
		        	final CheckOutArgs checkOutArgs = new CheckOutArgs(partUri);
		        	// The view is the context the child is added in, below the destination item version
		        	// unless the destination is the view itself, as the current form of the call takes it.
		        	Uri newPartUri = addRemoveHelper.addResourceVersionToSite(RELMConfig.sharedHttpClient(), childUri,
		        			new Site(viewUri, checkOutArgs.part(), itemVersionUri.equals(viewUri) ? null : itemVersionUri, null, null)).getPartUri();
		        	// The new part is fetched so that its path segment can be returned to the
		        	// client as "pathId".
		        	PartResource newPart = productApi.getResource(RELMConfig.sharedHttpClient(), newPartUri, PartResource.class);
		        	JSONObject result = new JSONObject();
		        	result.put("pathId", jsonItemVersions.pathSegment(newPart, null));
		            response.setEntity(JSONEntity.createJSONEntity(result));
					break;
				case UNUSE:
				case UNUSE_AND_DELETE:
					final Uri parentUri = new Uri(getRequiredParameter(request, "parentVersionUri"));
					final Uri viewUri2 = new Uri(getRequiredParameter(request, "parentViewUri"));
					// partAndChildUris must be a JSON array of {"part","child"} objects, and
					// linkUris a JSON array of URI strings.
					List<ProductBindingUris> bindingUris = parseBindingUris(getRequiredParameter(request, "partAndChildUris"));
					List<Uri> linkUris = parseLinkUris(getRequiredParameter(request, "linkUris"));
					final CheckOutArgs parentCheckOutArgs = new CheckOutArgs();
					// Both removal edits share this branch and differ only in the RemoveType
					// passed on.
					final RemoveType removeType = (edit == Edits.UNUSE_AND_DELETE)
							? RemoveType.REMOVE_AND_DELETE
							: RemoveType.REMOVE_ONLY;
					// Each part of the parent becomes a site in the view's context, each link a site of the parent.
					List<Site> removeSites = New.arrayList(bindingUris.size() + linkUris.size());
					for (ProductBindingUris binding : bindingUris) {
						removeSites.add(new Site(viewUri2, binding.partUri, binding.productUri, null, null));
					}
					for (Uri linkUri : linkUris) {
						removeSites.add(new Site(parentUri, null, null, parentUri, linkUri));
					}
					// One call removes every site, with parts first and then links, all using the
					// same remove type.
					addRemoveHelper.removeAnything(RELMConfig.sharedHttpClient(), removeType, removeSites);
					break;
				default:
					// MOVE has no case of its own, so it reaches this branch and raises
					// AssertionError.
					throw new AssertionError("Invalid edit type:" + edit);
        	}

		} catch (IOException e) {
			// IO failures are rethrown unchecked, and a MessageBoxException passes through
			// unchanged.
			throw new RuntimeException(e);
		} catch (MessageBoxException e) {
			throw e;
        } catch (ProductDefinitionException e) {
        	throw ExceptionMap.asMessageBoxException(e);
        }
	}

	/**
	 * For example ["u1","u2"] yields two Uris in that order, and an empty array yields an empty
	 * list. Each element is cast to String, and a parse IOException is rethrown unchecked.
	 */
	private static List<Uri> parseLinkUris(String json) {
		try {
			JSONArray array = JSONArray.parse(new StringReader(json));
			List<Uri> results = New.arrayList(array.size());
			for (Object type : array) {
				Uri linkUri = new Uri((String)type);
				results.add(linkUri);
			}
			return results;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * For example [{"part":"p1","child":"c1"}] yields one ProductBindingUris(p1, c1) per element,
	 * in array order. Each element is cast to JSONObject and each value to String. This method has
	 * package access, unlike parseLinkUris.
	 */
	static List<ProductBindingUris> parseBindingUris(String json) {
		try {
			JSONArray array = JSONArray.parse(new StringReader(json));
			List<ProductBindingUris> partAndChildUris = New.arrayList(array.size());
			for (Object o : array) {
				JSONObject jsonPartAndChild = (JSONObject)o;
				Uri part = new Uri((String)jsonPartAndChild.get("part"));
				Uri child = new Uri((String)jsonPartAndChild.get("child"));
				partAndChildUris.add(new ProductBindingUris(part, child));
			}
			return partAndChildUris;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * The raw property value is URL-unescaped before it becomes a Uri, and a missing or null
     * property gives Uri.EMPTY.
     */
    public Uri getOptionalUri(JSONObject propertyValues, String optionalProperty) {
        Object optionalUriRaw = propertyValues.get(optionalProperty);
        
    	Uri optionalUri;
    	if (optionalUriRaw != null) {
    		optionalUri = new Uri(Escape.unescapeUrl(optionalUriRaw));
    	} else {
    		optionalUri = Uri.EMPTY;
    	}
        
        return optionalUri;
    }

    
    /**
     * Unlike the JSON overload, this one uses the parameter value without unescaping; an absent
     * parameter gives Uri.EMPTY.
     */
    public Uri getOptionalUri(HttpRequest request, String paramName) {
    	String param = getFirstParameter(request, paramName);
    	Uri paramUri = (param == null) ? Uri.EMPTY : new Uri(param);
    	return paramUri;
    }

}
