/*
 * Prints each project area returned by ProjectAreaUtils, keyed by its URI in SPARQL term form,
 * followed by the URI of each of its members, one per indented line.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProjectAreaUtils;
import com.ibm.relm.productdefapi.internal.ProjectAreasBinding;

import java.io.IOException;
import java.util.Map;

public class GetProjectAreasTest
    implements DebugTest
{
    @Override
    public void runTest()
        throws ProductDefinitionException, IOException
    {
        Map<Uri, ProjectAreasBinding.ProjectArea> projectAreas = ProjectAreaUtils.getProjectAreas(false);
        for (Map.Entry<Uri, ProjectAreasBinding.ProjectArea> entry : projectAreas.entrySet())
        {
            System.out.println("Project " + entry.getKey().asSparqlTerm());
            ProjectAreasBinding.ProjectArea projectArea = entry.getValue();
            System.out.println("    Members:");
            // Only the keys of the members map are printed; false is passed here just as in the
            // project area lookup above.
            for (Uri member : ProjectAreaUtils.getProjectMembers(projectArea, false).keySet()) {
                System.out.println("        " + member.asUriString());
            }
        }
    }
}
