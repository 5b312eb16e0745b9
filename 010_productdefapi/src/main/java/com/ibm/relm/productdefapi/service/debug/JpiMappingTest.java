/*
 * Checks that the mapping service obtained from OSGi turns a fixed resource URL into a JPI and
 * back into the same URL, printing each step and whether the roundtrip matched.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.internal.PdBundleActivator;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

class JpiMappingTest
    implements DebugTest
{
    @Override
    public void runTest()
        throws ProductDefinitionException
    {
        try
        {
            IJPIMappingService mappingService = PdBundleActivator.getOsgiService(IJPIMappingService.class);
            String url = "https://localhost:9444/relm/productdef/resource/itemVersion_1";
            System.out.println("URL=" + url);
            String jpi = mappingService.urlToJpi(url);
            System.out.println("JPI=" + jpi);
            String urlFromJpi = mappingService.jpiToUrl(jpi);
            System.out.println("URLfromJPI=" + urlFromJpi);
            // Exact string comparison, so a URL that comes back differing only in case or a
            // trailing slash is reported as different.
            if (urlFromJpi.equals(url))
            {
                System.out.println("Roundtrip mapping gave same URL");
            }
            else
            {
                System.out.println("Roundtrip mapping gave DIFFERENT URL!");
            }
        }
        catch (TeamRepositoryException exception)
        {
            // The repository exception is wrapped so runTest only throws the checked exception it
            // declares.
            throw new ProductDefinitionInternalException(exception);
        }
    }
}
