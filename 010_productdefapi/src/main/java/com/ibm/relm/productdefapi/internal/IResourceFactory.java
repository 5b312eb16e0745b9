package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import org.apache.http.HttpResponse;

/**
 * A factory to create a resource of type {@link AbstractResource} from an HTTP response.
 */
interface IResourceFactory<T extends AbstractResource>
{
   /**
    * GetResourceRequest calls this only for HTTP 200, then checks the type and sets both URIs
    * itself.
    */
   T createResource(Uri frontsideUri, Uri serversideUri, HttpResponse httpResponse)
       throws ProductDefinitionException;
}
