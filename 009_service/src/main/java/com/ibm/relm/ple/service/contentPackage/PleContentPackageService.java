/*
 * Builds a downloadable content package from the config groupings and enumerations chosen in a
 * POST request. rmpsPost collects every "configGroupingUri" and "enumerationUri" parameter and
 * turns each non-empty group into one PackageSource. The sources go into a PackageEntity, which
 * adds download headers and becomes the response body. Enumerations are fetched as full lists from
 * the product definition API and then narrowed to the requested URIs. Config groupings are loaded
 * into a ResourceCache and read back as SavedQueryResource. A ProductDefinitionException from
 * either loader is rethrown as a message box exception.
 */
package com.ibm.relm.ple.service.contentPackage;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.Param;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ExternalEnumeration;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;
import com.ibm.relm.util.contentpackage.PackageEntity;
import com.ibm.relm.util.contentpackage.PackageSource;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class PleContentPackageService extends RmpsFrontService {

    public PleContentPackageService() {
        // Only POST is registered here, so rmpsPost is the single handler this class defines.
        registerRmpsService(Method.POST, "ple", "content_package");
    }

    @Override
    protected void rmpsPost(HttpRequest req, HttpResponse res) throws JfsException, RmpsRuntimeException {
        List<Uri> configGroupingUris = Param.allUris(req, "configGroupingUri");
        List<Uri> enumerationUris = Param.allUris(req, "enumerationUri");

        try {
            List<PackageSource> packageSources = New.arrayList();

            // Each group is skipped when no URI of its kind was sent, so a request with only
            // enumeration URIs yields a package with a single source.
            if (!configGroupingUris.isEmpty()) {
                packageSources.add(loadConfigGroupings(configGroupingUris));
            }
            if (!enumerationUris.isEmpty()) {
                packageSources.add(loadEnumerations(enumerationUris));
            }

            // When neither parameter was given, nothing is built. This RuntimeException is not a
            // ProductDefinitionException, so it passes the catch below unmapped.
            if (packageSources.isEmpty()) {
                throw new RuntimeException("No URIs to export were selected.");
            }

            PackageEntity contentPackage = new PackageEntity(packageSources);
            contentPackage.addDownloadHeaders(res);
            res.setEntity(contentPackage);
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    private static PackageSource loadEnumerations(List<Uri> enumerationUris) throws ProductDefinitionException {
        ProductDefinitionApi api = ApiFactory.productDefinitionApi();

        JazzHttpClient httpClient = RELMConfig.sharedHttpClient();
        // All enumerations are fetched first and then filtered locally, with removals made through
        // the iterators of these local collections.
        Set<EnumerationResource> enumerations = New.hashSet(api.getEnumerations(httpClient, false));
        Map<Uri, ExternalEnumeration> externalEnumerations = New.hashMap(api.getExternalEnumerations(httpClient, true));
        Set<Uri> toKeep = New.hashSet(enumerationUris);

        // Remove enumerations that aren't selected
        Iterator<EnumerationResource> iter = enumerations.iterator();
        while (iter.hasNext()) {
            EnumerationResource enumeration = iter.next();
            // An internal enumeration is kept only when its frontside URI was requested. Removing
            // through the iterator avoids a ConcurrentModificationException.
            if (!toKeep.contains(enumeration.getFrontsideUri())) {
                iter.remove();
            }
        }

        Iterator<Map.Entry<Uri, ExternalEnumeration>> externalIter = externalEnumerations.entrySet().iterator();
        while (externalIter.hasNext()) {
            Uri externalUri = externalIter.next().getKey();
            // External enumerations are matched by their map key. A requested URI that matches
            // neither kind is dropped without error. For example, requested {A, X} with internal
            // URIs {A, B} and external keys {C} leaves internal {A} and external empty, and X is
            // ignored.
            if (!toKeep.contains(externalUri)) {
                externalIter.remove();
            }
        }

        return new EnumerationPackageSource(enumerations, externalEnumerations);
    }

    private static PackageSource loadConfigGroupings(List<Uri> configGroupingUris) throws ProductDefinitionException {
        ProductDefinitionApi api = ApiFactory.productDefinitionApi();

        ResourceCache cache = new ResourceCache();
        // The cache must be filled here before getSavedQueries reads from it.
        api.getResources(RELMConfig.sharedHttpClient(), configGroupingUris, cache);

        List<SavedQueryResource> savedQueries = getSavedQueries(configGroupingUris, cache);
        return new ConfigGroupingPackageSource(savedQueries);
    }

    /**
     * Returns one entry per requested URI, in request order, so a duplicated URI appears twice.
     */
    private static List<SavedQueryResource> getSavedQueries(List<Uri> configGroupingUris, ResourceCache cache) {
        List<SavedQueryResource> savedQueries = New.arrayList(configGroupingUris.size());
        for (Uri uri : configGroupingUris) {
            SavedQueryResource savedQuery = cache.getResource(uri, SavedQueryResource.class);
            savedQueries.add(savedQuery);
        }
        return savedQueries;
    }

}
