/*
 * Holds the service layer's shared helpers in static fields, with one getter and one setter per
 * helper, acting as a global registry between plug-in startup and the request services.
 * Activator.start creates the helpers and calls each setter once; services such as
 * AddResourceVersionService read the getters in their constructors. Nothing here checks for null
 * or guards against reuse: a getter called before its setter returns null, and a second setter
 * call silently replaces the earlier object. The fields are neither final nor volatile and no
 * method synchronizes.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.ple.service.api.ApiServiceHelper;
import com.ibm.relm.ple.service.contentPackage.PleContentPackages;
import com.ibm.relm.ple.service.dimensions.BranchHelper;
import com.ibm.relm.ple.service.dimensions.DimensionHelper;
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

/**
 * Only static members are declared, and no constructor is written, so Java supplies a public
 * no-argument one; instances carry no state of their own.
 */
public class ApiFactory {

	/**
	 * Every slot starts as null and holds whatever the last setter call stored; null is accepted
	 * as a value.
	 */
	private static FavoriteProducts favoriteProducts;
	private static JsonItemVersions jsonItemVersions;
	private static LinkHelper linkHelper;
	private static LinkRewriter linkRewriter;
	private static FavoritesHelper favoritesHelper;
	private static RecentsHelper recentsHelper;
	private static RecentImportedBaselinesHelper recentImportedBaselinesHelper;
	private static PropertyHelper propertyHelper;
	/**
	 * Filled by setItemVersionHelper and read by createHelper(); the setter and getter names
	 * differ.
	 */
	private static CreateHelper createHelper;
	private static AddRemoveHelper addRemoveHelper;
	private static FindUseHelper findUseHelper;
	private static BranchHelper branchHelper;
	private static ReplaceBranchHelper replaceBranchHelper;
	private static ProductSearchHelper productSearchHelper;
	/**
	 * The same ProductDefinitionApi instance that Activator passes into the helpers, so code
	 * reading it directly works on the object the helpers use.
	 */
	private static ProductDefinitionApi productDefinitionApi;
	private static SnapshotHelper snapshotHelper;
	private static CompareHelper compareHelper;
	private static PinHelper pinHelper;
	private static MoveReuseHelper moveReuseHelper;
	private static ConfigGroupingHelper configGroupingHelper;
	private static EnumHelper enumHelper;
	/**
	 * Backs setPleContentPackages and pleContentPackages(); the field name differs from both
	 * accessors.
	 */
	private static PleContentPackages contentPackageService;
	private static ArtifactIcons artifactIcons;
	private static ImportManager importManager;
	private static RedactionHelper redactionHelper;
	private static JsonCompares jsonCompares;
	private static StreamCompareHelper streamCompareHelper;
	private static ExportHelper exportHelper;
	/**
	 * Backs setTestPlanBaselines and testPlanBaselinesCache().
	 */
	private static BaselinedTestPlansCache testPlanBaselines;
	private static RelmStreamLocks relmStreamLocks;
	private static DimensionHelper dimensionHelper;
	private static ConfigVersionHelper configVersionHelper;
	private static ApiServiceHelper apiServiceHelper;
	private static ProductGroupingHelper productGroupingHelper;

	/**
	 * Returns the stored reference as is, with no copy and no lazy creation.
	 */
	public static FavoriteProducts favoriteProducts() {
		return favoriteProducts;
	}

	public static void setFavoriteProducts(FavoriteProducts favoriteProducts) {
		ApiFactory.favoriteProducts = favoriteProducts;
	}

	/**
	 * Activator stores the JsonItemVersions instance that was also passed into the grouping,
	 * compare, redaction, import and product grouping helpers, so callers share it with them.
	 */
	public static JsonItemVersions jsonItemVersions() {
		return jsonItemVersions;
	}

	public static void setJsonItemVersions(JsonItemVersions jsonItemVersions) {
		ApiFactory.jsonItemVersions = jsonItemVersions;
	}

	/**
	 * The LinkHelper stored here is the one MoveReuseHelper, AddRemoveHelper and JsonItemVersions
	 * were built with.
	 */
	public static LinkHelper linkHelper() {
		return linkHelper;
	}

	public static void setLinkHelper(LinkHelper linkHelper) {
		ApiFactory.linkHelper = linkHelper;
	}

	/**
	 * Returns the favorites helper that CreateHelper, AddRemoveHelper, ConfigVersionHelper and
	 * JsonItemVersions also received at start.
	 */
	public static FavoritesHelper favoritesHelper() {
		return favoritesHelper;
	}

	public static void setFavoritesHelper(FavoritesHelper favoritesHelper) {
		ApiFactory.favoritesHelper = favoritesHelper;
	}

	public static PropertyHelper propertyHelper() {
		return propertyHelper;
	}

	/**
	 * Setter name and parameter are spelled properyHelper, but it fills the propertyHelper field
	 * read by propertyHelper().
	 */
	public static void setProperyHelper(PropertyHelper properyHelper) {
		ApiFactory.propertyHelper = properyHelper;
	}

	public static RecentsHelper recentsHelper() {
		return recentsHelper;
	}

	public static void setRecentsHelper(RecentsHelper recentsHelper) {
		ApiFactory.recentsHelper = recentsHelper;
	}

	public static CreateHelper createHelper() {
		return createHelper;
	}

	/**
	 * Stores into the createHelper field; callers fetch it with createHelper(), since no
	 * itemVersionHelper getter exists here.
	 */
	public static void setItemVersionHelper(CreateHelper createHelper) {
		ApiFactory.createHelper = createHelper;
	}

	/**
	 * The parameter is named editToolbarHelper but is stored as the AddRemoveHelper returned by
	 * addRemoveHelper().
	 */
	public static void setAddRemoveHelper(AddRemoveHelper editToolbarHelper) {
		ApiFactory.addRemoveHelper = editToolbarHelper;
	}

	public static AddRemoveHelper addRemoveHelper() {
		return addRemoveHelper;
	}

	public static FindUseHelper findUseHelper() {
		return findUseHelper;
	}

	public static void setFindUseHelper(FindUseHelper findUseHelper) {
		ApiFactory.findUseHelper = findUseHelper;
	}

	/**
	 * Returns the BranchHelper built with the shared DimensionHelper and title cache.
	 */
	public static BranchHelper branchHelper() {
		return branchHelper;
	}

	public static void setBranchHelper(BranchHelper branchHelper) {
		ApiFactory.branchHelper = branchHelper;
	}

	public static ReplaceBranchHelper replaceBranchHelper() {
		return replaceBranchHelper;
	}

	public static void setReplaceBranchHelper(ReplaceBranchHelper replaceBranchHelper) {
		ApiFactory.replaceBranchHelper = replaceBranchHelper;
	}

	public static ProductSearchHelper productSearchHelper() {
		return productSearchHelper;
	}

	public static void setProductSearchHelper(ProductSearchHelper productSearchHelper) {
		ApiFactory.productSearchHelper = productSearchHelper;
	}

	/**
	 * Getter for the shared API; AddResourceVersionService copies it into a final field in its
	 * constructor, so a service built before start would keep null.
	 */
	public static ProductDefinitionApi productDefinitionApi() {
		return productDefinitionApi;
	}

	public static void setProductDefinitionApi(ProductDefinitionApi productDefinitionApi) {
		ApiFactory.productDefinitionApi = productDefinitionApi;
	}

	/**
	 * Qualifying with ApiFactory reads the same static field as the unqualified getters; there is
	 * no behavioral difference.
	 */
	public static SnapshotHelper snapshotHelper() {
		return ApiFactory.snapshotHelper;
	}

	public static void setSnapshotHelper(SnapshotHelper snapshotHelper) {
		ApiFactory.snapshotHelper = snapshotHelper;
	}

	public static CompareHelper compareHelper() {
		return ApiFactory.compareHelper;
	}

	public static void setCompareHelper(CompareHelper compareHelper) {
		ApiFactory.compareHelper = compareHelper;
	}

	public static PinHelper pinHelper() {
		return ApiFactory.pinHelper;
	}

	public static void setPinHelper(PinHelper pinHelper) {
		ApiFactory.pinHelper = pinHelper;
	}

	/**
	 * Activator fills this from LinkRewriter.loadDefault(), the same instance JsonItemVersions
	 * holds.
	 */
	public static LinkRewriter linkRewriter() {
		return ApiFactory.linkRewriter;
	}

	public static void setLinkRewriter(LinkRewriter linkRewriter) {
		ApiFactory.linkRewriter = linkRewriter;
	}

	public static MoveReuseHelper moveReuseHelper() {
		return ApiFactory.moveReuseHelper;
	}

	/**
	 * Stored in moveReuseHelper; Activator passes the helper it built with the shared LinkHelper.
	 */
	public static void setMoveReuseHelper(MoveReuseHelper moveHelper) {
		ApiFactory.moveReuseHelper = moveHelper;
	}

	public static void setConfigGroupingHelper(ConfigGroupingHelper configGroupingHelper) {
		ApiFactory.configGroupingHelper = configGroupingHelper;
	}

	public static ConfigGroupingHelper configGroupingHelper() {
		return configGroupingHelper;
	}

	public static EnumHelper enumHelper() {
		return enumHelper;
	}

	public static void setEnumHelper(EnumHelper enumHelper) {
		ApiFactory.enumHelper = enumHelper;
	}

	/**
	 * Stores into contentPackageService, which pleContentPackages() returns.
	 */
	public static void setPleContentPackages(PleContentPackages contentPackageService) {
		ApiFactory.contentPackageService = contentPackageService;
	}

	public static PleContentPackages pleContentPackages() {
		return ApiFactory.contentPackageService;
	}

	public static ArtifactIcons artifactIcons() {
		return artifactIcons;
	}

	public static void setArtifactIcons(ArtifactIcons artifactIcons) {
		ApiFactory.artifactIcons = artifactIcons;
	}

	/**
	 * The ImportManager stored here was built with the shared API, JsonItemVersions and
	 * imported-baselines helper.
	 */
	public static ImportManager importManager() {
		return importManager;
	}

	public static void setImportManager(ImportManager importManager) {
		ApiFactory.importManager = importManager;
	}

	public static void setRedactionHelper(RedactionHelper redactionHelper) {
		ApiFactory.redactionHelper = redactionHelper;
	}

	public static RedactionHelper redactionHelper() {
		return ApiFactory.redactionHelper;
	}

	public static void setJsonCompares(JsonCompares jsonCompares) {
		ApiFactory.jsonCompares = jsonCompares;
	}

	public static JsonCompares jsonCompares() {
		return jsonCompares;
	}

	public static void setStreamCompareHelper(StreamCompareHelper streamCompareHelper) {
		ApiFactory.streamCompareHelper = streamCompareHelper;
	}

	public static StreamCompareHelper streamCompareHelper() {
		return streamCompareHelper;
	}

	public static void setExportHelper(ExportHelper exportHelper) {
		ApiFactory.exportHelper = exportHelper;
	}

	public static ExportHelper exportHelper() {
		return ApiFactory.exportHelper;
	}

	/**
	 * Returns the cache stored by setTestPlanBaselines; Activator fills it from
	 * BaselinedTestPlansCache.create().
	 */
	public static BaselinedTestPlansCache testPlanBaselinesCache() {
		return testPlanBaselines;
	}

	public static void setTestPlanBaselines(BaselinedTestPlansCache testPlanBaselines) {
		ApiFactory.testPlanBaselines = testPlanBaselines;
	}

	public static RelmStreamLocks relmStreamLocks() {
		return relmStreamLocks;
	}

	public static void setRelmStreamLocks(RelmStreamLocks relmStreamLocks) {
		ApiFactory.relmStreamLocks = relmStreamLocks;
	}

	/**
	 * Returns the DimensionHelper that BranchHelper and ConfigVersionHelper were constructed with.
	 */
	public static DimensionHelper dimensionHelper() {
		return dimensionHelper;
	}

	public static void setDimensionHelper(DimensionHelper dimensionHelper) {
		ApiFactory.dimensionHelper = dimensionHelper;
	}

	public static ConfigVersionHelper configVersionHelper() {
		return configVersionHelper;
	}

	public static void setConfigVersionHelper(ConfigVersionHelper configVersionHelper) {
		ApiFactory.configVersionHelper = configVersionHelper;
	}

	/**
	 * Activator registers the same instance it passed to ImportManager, so this getter and the
	 * import manager share one helper.
	 */
	public static RecentImportedBaselinesHelper recentImportedBaselinesHelper() {
		return recentImportedBaselinesHelper;
	}

	public static void setRecentImportedBaselinesHelper(RecentImportedBaselinesHelper recentImportedBaselinesHelper) {
		ApiFactory.recentImportedBaselinesHelper = recentImportedBaselinesHelper;
	}

	public static ApiServiceHelper apiServiceHelper() {
		return apiServiceHelper;
	}

	/**
	 * The parameter is named helper, so the unqualified assignment reaches the static field
	 * without shadowing.
	 */
	public static void setApiServiceHelper(ApiServiceHelper helper) {
		apiServiceHelper = helper;
	}

	public static ProductGroupingHelper productGroupingHelper() {
		return productGroupingHelper;
	}

	/**
	 * Like every setter here, replaces any earlier value without checks; Activator calls it last
	 * during start.
	 */
	public static void setProductGroupingHelper(ProductGroupingHelper productGroupingHelper) {
		ApiFactory.productGroupingHelper = productGroupingHelper;
	}

}
