package com.ibm.relm.productdefapi.service;

import java.nio.charset.UnsupportedCharsetException;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.StorageCache;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/**
 * Reports information about the contents of the storage cache.
 */
public class StorageCacheService extends RmpsFrontService {

	/**
	 * Register a handler for HTTP GET requests to the
	 *    product definition storage cache.
	 *
	 * @see com.ibm.relm.frontservice.jaf.RmpsFrontService#registerRmpsServices
	 */
	public StorageCacheService() {
		registerRmpsService(Method.GET, "productdef", "storagecache");
	}

	/**
	 * Handle HTTP GET requests sent to the product definition storage cache.
	 * Return the status of the cache, or a message if there is no cache.
	 */
	@Override
	public void doGet(HttpRequest req, HttpResponse resp) throws RmpsRuntimeException {
		
		// A missing cache is reported as a plain message rather than an error, so the request
		// still succeeds when no cache exists.
		StorageCache storageCache = ProductDefinitionUtils.getPdStorageService().getStorageCache();
		String result;
		
		if (storageCache != null) {
			result =  storageCache.getStatus();
		} else {
			result = "There is no storage cache.";
		}
		try {
			// Every Java platform must support UTF-8, so the wrapping catch below is not expected
			// to fire in practice.
			resp.setEntity(new StringEntity(result, "UTF-8"));
		} catch (UnsupportedCharsetException ex) {
			throw new RmpsRuntimeException(ex);
		}
	}
}
