/*
 * Debug test that deletes every named collection in every project area returned by
 * ProjectAreaUtils. It points the API context at each project area in turn and clears it in a
 * finally block, so a failed deletion cannot leave the context set to that area.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.NamedCollectionUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ProjectAreaUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

class DeleteNamedCollectionsForUser implements DebugTest {
    @Override
    public void runTest() throws ProductDefinitionException, IOException {
        Map<Uri, Set<Uri>> projectAreaMembers = ProjectAreaUtils.getProjectsAndMembers(false);
        for (Uri projectArea : projectAreaMembers.keySet()) {
            System.out.println("Examining named collections for project area " + projectArea);
            try {
                // getNamedCollectionNames and deleteNamedCollection take no area argument, so they
                // act on the project area set here.
                ProductDefinitionUtils.setApiContextProjectArea(projectArea);
                for (String collection : NamedCollectionUtils.getNamedCollectionNames()) {
                    NamedCollectionUtils.deleteNamedCollection(collection);
                    System.out.println("   Deleted \"" + collection + "\"");
                }
            } finally {
                // The context is cleared after each area, even after a failure, so the next area
                // or a later caller does not work against a stale project area.
                ProductDefinitionUtils.setApiContextProjectArea(null);
            }
        }
    }
}
