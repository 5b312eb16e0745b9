/*
 * Debug test that creates or updates an enumeration named "Vegetables" with four members, then
 * prints every enumeration the API returns. Each listed enumeration is fetched again by its
 * frontside URI before its label, URI, comment and members are printed.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.EnumerationMember;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpClient;

class CreateEnumerationTest implements DebugTest {

    CreateEnumerationTest() {
    }
    
    @Override
    public void runTest() throws ProductDefinitionException, IOException {
        HttpClient httpClient = ProductDefinitionUtils.getHttpClient();
        ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();

        // Create an enumeration
        List<EnumerationMember> members = new ArrayList<EnumerationMember>();
        members.add(new EnumerationMember("Broccoli"));
        members.add(new EnumerationMember("Carrot"));
        members.add(new EnumerationMember("Lettuce"));
        members.add(new EnumerationMember("Potato"));
        // Members are attached before the call, so one updateCreateEnumeration call sends the
        // label together with all four members.
        EnumerationResource enumeration = new EnumerationResource("Vegetables");
        enumeration.setMembers(members);
        pdApi.updateCreateEnumeration(httpClient, enumeration);
        
        showEnumerations(pdApi, httpClient);
    }

    private void showEnumerations(ProductDefinitionApi pdApi, HttpClient httpClient) throws ProductDefinitionException {
        // Show enumerations and their members
        Set<EnumerationResource> enumerations = pdApi.getEnumerations(httpClient, true);
        for (EnumerationResource enumeration : enumerations) {
            enumeration = pdApi.getResource(httpClient, enumeration.getFrontsideUri(), EnumerationResource.class);
            System.out.println("Enumeration \"" + enumeration.getLabel() + "\" at " + enumeration.getFrontsideUri());
            String comment = enumeration.getComment();
            // A comment line is printed only when the comment is non-null, for the enumeration and
            // for each member alike.
            if (comment != null) {
                System.out.println("Comment=" + enumeration.getComment());
            }
            for (EnumerationMember member : enumeration.getMembers()) {
                System.out.println("    Member \"" + member.getLabel() + "\" at " + member.getFrontsideUri());
                comment = member.getComment();
                if (comment != null) {
                    System.out.println("    Comment=" + member.getComment());
                }
            }
        }
    }

}
