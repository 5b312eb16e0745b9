/*
 * Tracing, performance, bulk-operation and HTTP header constants shared by the front services,
 * added on top of the common IConstants set.
 */
package com.ibm.relm.frontservice;

import com.ibm.xtools.rmpx.common.IConstants;

public interface IRmpsConstants extends IConstants {

    // trace parameters 
    public static final boolean TRANSACTIONS = false;

    // Performance 
    public static final int NUMBER_OF_BACKGROUND_OPERATIONS = 20;
    public static final int NUMBER_OF_PARALLEL_INFO_REQUESTS = 30;
    public static final int INTERVAL_BETWEEN_QUERY_RETRY = 1000;

    public static final int TIME_TO_WAIT_UNTIL_IMPORT_REQUEST_DROPS = 60000;

    // Bulk Operations
    public static final int BULK_DELETE_MAX_SIZE = 200;

    public static final String OSCL_VERSION_HEADER = "OSLC-Core-Version";
    public static final String JFS_INDEXER_CONTENT_TYPE = "application/net.jazz.foundation.indexer+xml";
	public static final String OAUTH_REDIRECT_HEADER = "X-jazz-web-oauth-url";
	
    /**
     * Together with XML_HTTP_REQUEST, this names the usual header and value pair that
     * script-issued browser requests carry.
     */
    public static final String JAF_REQUESTED = "X-Requested-With";
    public static final String XML_HTTP_REQUEST = "XMLHttpRequest";
    public static final String ACCESS_TOKEN_PARAM_NAME = "accessToken";

    public static final String CONTEXT_HEADER = "X-Jazz-Owning-Context";
    public static final String DISABLE_GZIP = "X-Jfs-AppContainerServlet-DisableGzip";
}
