/*
 * Builds the service layer's shared object graph when the plug-in starts and publishes it through
 * ApiFactory's static setters. One ProductDefinitionApi from ProductDefinitionApiFactory is passed
 * into most helpers. Helpers that others depend on are built first and passed by reference, so the
 * favorites, recents, link, dimension-title and JSON helpers are single shared instances. All
 * constructions at the top run before any setter, and the remaining helpers are created inline
 * while registering. Services read these slots later, so start must complete before they are
 * constructed.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.ple.service.api.ApiServiceHelper;
import com.ibm.relm.ple.service.contentPackage.PleContentPackages;
import com.ibm.relm.ple.service.dimensions.BranchHelper;
import com.ibm.relm.ple.service.dimensions.DimensionHelper;
import com.ibm.relm.ple.service.dimensions.ProductLocalDimensionItemTitleCache;
import com.ibm.relm.ple.service.helper.AddRemoveHelper;
import com.ibm.relm.ple.service.helper.CompareHelper;
import com.ibm.relm.ple.service.helper.ConfigGroupingHelper;
import com.ibm.relm.ple.service.helper.ConfigVersionHelper;
import com.ibm.relm.ple.service.helper.CreateHelper;
import com.ibm.relm.ple.service.helper.EnumHelper;
import com.ibm.relm.ple.service.helper.ExportHelper;
import com.ibm.relm.ple.service.helper.FavoritesHelper;
import com.ibm.relm.ple.service.helper.FindUseHelper;
import com.ibm.relm.ple.service.helper.LinkHelper;
import com.ibm.relm.ple.service.helper.LinkRewriter;
import com.ibm.relm.ple.service.helper.MoveReuseHelper;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.helper.PinHelper;
import com.ibm.relm.ple.service.helper.ProductGroupingHelper;
import com.ibm.relm.ple.service.helper.PropertyHelper;
import com.ibm.relm.ple.service.helper.RecentImportedBaselinesHelper;
import com.ibm.relm.ple.service.helper.RecentsHelper;
import com.ibm.relm.ple.service.helper.RedactionHelper;
import com.ibm.relm.ple.service.helper.ReplaceBranchHelper;
import com.ibm.relm.ple.service.helper.SnapshotHelper;
import com.ibm.relm.ple.service.helper.json.JsonCompares;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.helper.search.ProductSearchHelper;
import com.ibm.relm.ple.service.imports.ImportManager;
import com.ibm.relm.ple.service.preview.ArtifactIcons;
import com.ibm.relm.ple.service.rqm.BaselinedTestPlansCache;
import com.ibm.relm.ple.service.rtc.RelmStreamLocks;
import com.ibm.relm.ple.service.rtc.StreamCompareHelper;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {

		// Built without the product definition API and only registered below; nothing else here
		// receives it.
		FavoriteProducts favoriteProducts = new FavoriteProducts();
		// This one instance is both handed to the helpers and registered itself, so services using
		// ApiFactory.productDefinitionApi() talk to the same object as the helpers.
		ProductDefinitionApi productDefinitionApi = ProductDefinitionApiFactory.getProductDefinitionApi();
		// Used only to build the favorites, recents and imported-baselines helpers; it is not
		// registered, so no service can fetch it from ApiFactory.
		PdUtil itemVersionUtil = new PdUtil(productDefinitionApi);
		FavoritesHelper favoritesHelper = FavoritesHelper.createDefault(productDefinitionApi, itemVersionUtil);
		RecentsHelper recentsHelper = RecentsHelper.createDefault(productDefinitionApi, itemVersionUtil);
		RecentImportedBaselinesHelper recentImportedBaselinesHelper = RecentImportedBaselinesHelper.createDefaultImportedBaselines(productDefinitionApi, itemVersionUtil);
		// Held as itemVersionHelper but typed CreateHelper; it is registered with
		// setItemVersionHelper and read back through ApiFactory.createHelper(). It receives the
		// same recents and favorites instances that are registered below.
		CreateHelper itemVersionHelper = new CreateHelper(productDefinitionApi, recentsHelper, favoritesHelper);
		FindUseHelper findUseHelper = new FindUseHelper(productDefinitionApi);
		// Because start declares throws Exception, a failure here or in any construction above the
		// registration block leaves every ApiFactory slot untouched by this call.
		LinkRewriter linkRewriter = LinkRewriter.loadDefault();
		ReplaceBranchHelper replaceBranchHelper = new ReplaceBranchHelper(productDefinitionApi);
		// Must exist before MoveReuseHelper and AddRemoveHelper, which both take it, and before
		// JsonItemVersions.
		LinkHelper linkHelper = new LinkHelper(productDefinitionApi);
		MoveReuseHelper moveResuseHelper = new MoveReuseHelper(productDefinitionApi, linkHelper);
		AddRemoveHelper addRemoveHelper = new AddRemoveHelper(productDefinitionApi, linkHelper, favoritesHelper, recentsHelper);
		EnumHelper enumHelper = new EnumHelper(productDefinitionApi);
		StreamCompareHelper streamCompareHelper = new StreamCompareHelper();
		DimensionHelper dimensionHelper = new DimensionHelper(productDefinitionApi);
		// One title cache shared by BranchHelper and PropertyHelper, so both see the same cached
		// titles; it is not registered in ApiFactory.
		ProductLocalDimensionItemTitleCache dimensionTitleCache = new ProductLocalDimensionItemTitleCache(productDefinitionApi);
		BranchHelper branchHelper = new BranchHelper(productDefinitionApi, dimensionHelper, dimensionTitleCache);
		PropertyHelper propertyHelper = new PropertyHelper(productDefinitionApi, dimensionTitleCache);
		// Needs five objects built above, so it cannot move higher; it is in turn passed to the
		// config grouping, compare, redaction, import and product grouping helpers.
		JsonItemVersions jsonItemVersions = new JsonItemVersions(favoritesHelper, propertyHelper, linkRewriter, linkHelper, branchHelper);
		ConfigGroupingHelper configGroupingHelper = new ConfigGroupingHelper(productDefinitionApi, jsonItemVersions);
		PleContentPackages contentPackageService = new PleContentPackages(configGroupingHelper, enumHelper);
		JsonCompares jsonCompares = new JsonCompares(jsonItemVersions);
		ConfigVersionHelper configVersionHelper = new ConfigVersionHelper(productDefinitionApi, recentsHelper, favoritesHelper, dimensionHelper);
		ApiServiceHelper apiServiceHelper = new ApiServiceHelper(productDefinitionApi);

		// Each setter only assigns a static field, so the order of these calls does not matter;
		// all of them must have run before a service constructor reads ApiFactory.
		ApiFactory.setMoveReuseHelper(moveResuseHelper);
		ApiFactory.setProductDefinitionApi(productDefinitionApi);
		ApiFactory.setFavoriteProducts(favoriteProducts);
		ApiFactory.setJsonItemVersions(jsonItemVersions);
		ApiFactory.setLinkRewriter(linkRewriter);
		ApiFactory.setLinkHelper(linkHelper);
		ApiFactory.setFavoritesHelper(favoritesHelper);
		ApiFactory.setProperyHelper(propertyHelper);
		ApiFactory.setRecentsHelper(recentsHelper);
		ApiFactory.setRecentImportedBaselinesHelper(recentImportedBaselinesHelper);
		ApiFactory.setItemVersionHelper(itemVersionHelper);
		ApiFactory.setFindUseHelper(findUseHelper);
		ApiFactory.setAddRemoveHelper(addRemoveHelper);
		ApiFactory.setBranchHelper(branchHelper);
		ApiFactory.setReplaceBranchHelper(replaceBranchHelper);
		// Helpers created inline here have no local reference and are reachable only through
		// ApiFactory.
		ApiFactory.setProductSearchHelper(new ProductSearchHelper(productDefinitionApi));
		ApiFactory.setSnapshotHelper(new SnapshotHelper(productDefinitionApi));
		ApiFactory.setCompareHelper(new CompareHelper(productDefinitionApi));
		ApiFactory.setPinHelper(new PinHelper(productDefinitionApi));
		ApiFactory.setConfigGroupingHelper(configGroupingHelper);
		ApiFactory.setEnumHelper(enumHelper);
		ApiFactory.setPleContentPackages(contentPackageService);
		ApiFactory.setArtifactIcons(new ArtifactIcons());
		ApiFactory.setRedactionHelper(new RedactionHelper(productDefinitionApi, jsonItemVersions));
		ApiFactory.setJsonCompares(jsonCompares);
		ApiFactory.setStreamCompareHelper(streamCompareHelper);
		ApiFactory.setExportHelper(new ExportHelper(productDefinitionApi));
		ApiFactory.setRelmStreamLocks(new RelmStreamLocks());
		// ImportManager gets the same imported-baselines helper registered above, so imports and
		// the registered slot share one instance.
		ApiFactory
				.setImportManager(new ImportManager(productDefinitionApi, jsonItemVersions, recentImportedBaselinesHelper));
		ApiFactory.setTestPlanBaselines(BaselinedTestPlansCache.create());
		ApiFactory.setDimensionHelper(dimensionHelper);
		ApiFactory.setConfigVersionHelper(configVersionHelper);
		ApiFactory.setApiServiceHelper(apiServiceHelper);
		ApiFactory.setProductGroupingHelper(new ProductGroupingHelper(productDefinitionApi, jsonItemVersions));
	}

}
