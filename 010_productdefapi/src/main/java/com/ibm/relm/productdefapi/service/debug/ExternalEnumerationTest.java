/*
 * Fetches one external enumeration by a fixed URI through the product definition API, using the
 * admin HTTP client, and prints its label and URI followed by an indented line for each member.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ExternalEnumeration;
import com.ibm.relm.productdefapi.ExternalEnumerationMember;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.IOException;

import org.apache.http.client.HttpClient;

class ExternalEnumerationTest
    implements DebugTest
{
    @Override
    public void runTest()
        throws ProductDefinitionException, IOException
    {
        ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
        HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
        ExternalEnumeration enumeration =
            pdApi.getExternalEnumeration(httpClient,
                new Uri("http://jazz.net/ns/ism/admin/health#HealthStatus"));
        System.out.println("Enumeration " + enumeration.getLabel() + " at " +
            enumeration.getUri().asUriString());

        // Members are printed in the order getMembers returns them; an enumeration without members
        // prints only the header line.
        for (ExternalEnumerationMember member : enumeration.getMembers())
        {
            System.out.println("    Member " + member.getLabel() + " at " +
                member.getUri().asUriString());
        }
    }
}
