/*
 * Process migration that rewrites RELM permission XML in team process specifications and
 * customizations. Each public method parses the XML into a model, walks its role permission
 * entries, and collects text edits as Replacement objects in a sorted set keyed by document
 * offsets. processReplacements then applies these edits to the input string, so the model is only
 * read and edited as scratch. For each role, an existing query operation loses its
 * changeParameters action, or a missing one is created from the view operation. A missing ae
 * operation is likewise derived from the view operation, with create and delete removed.
 */
package com.ibm.relm.explorer.service.internal;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;
import com.ibm.team.process.internal.service.migration.AbstractProcessMigrationHelper;
import com.ibm.team.process.internal.service.migration.IProcessMigrationHelper.Replacement;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.SortedSet;
import java.util.TreeSet;

public class ExplorerProcessMigrationHelper extends AbstractProcessMigrationHelper {
    /**
     * Handles only the team configuration's root permissions; unlike migrateCustomization, there
     * is no iteration walk here.
     */
    public String migrateSpecification (String specificationXml, String originalXml) throws TeamRepositoryException {
        ProcessSpecificationModel specModel = createSpecificationModel(specificationXml);
        TeamConfigurationElement teamConfiguration = specModel.getTeamConfiguration();
        SortedSet<Replacement> replacements = new TreeSet<>();
        PermissionsElement rootRoles = teamConfiguration.getPermissions();
        // Line separator derived from the input and passed to toXML, so generated fragments are
        // formatted with it.
        String nextLine = getNewLine(specificationXml);
        migratePermissions(replacements, rootRoles, nextLine);
        // Edits are applied only after all of them are collected, because every offset refers to
        // the unmodified text.
        String specNew = processReplacements(specificationXml, replacements);
        return specNew;
    }

    public String migrateCustomization (String customizationXml, String originalXml) throws TeamRepositoryException {
        TeamCustomizationModel customizationModel = createCustomizationModel(customizationXml);
        SortedSet<Replacement> replacements = new TreeSet<>();
        PermissionsElement rootRoles = customizationModel.getPermissions();
        String nextLine = getNewLine(customizationXml);
        migratePermissions(replacements, rootRoles, nextLine);
        // Iteration configurations carry their own permissions, so after the root they are visited
        // recursively, adding to the same replacement set.
        migratePermissionsRecursively(replacements, customizationModel.getIterationConfigurations(), nextLine);
        String specNew = processReplacements(customizationXml, replacements);
        return specNew;
    }

    /**
     * A null permissions element adds no edits.
     */
    private void migratePermissions (SortedSet<Replacement> replacements, PermissionsElement permissionsElement, String nextLine) {
    	if (permissionsElement != null) {
		        PermissionsRoleElement[] roleElements;
		        int length = (roleElements = permissionsElement.getRoleElements()).length;
		        for (int i = 0; i < length; i++) {
		            PermissionsRoleElement roleElement = roleElements[i];
		            // First step: make sure the role has a query operation without
		            // changeParameters.
		            OperationPermissionsConfiguration operationPermissionsConfiguration = roleElement.getOperation("com.ibm.relm.process.operations.query");
		            if (operationPermissionsConfiguration == null) {
		                OperationPermissionsConfiguration operationPermissionsConfigurationFrom = roleElement.getOperation("com.ibm.relm.process.operations.view");
		                if (operationPermissionsConfigurationFrom != null) {
		                    operationPermissionsConfigurationFrom.removeAction("changeParameters");
		                    // The view operation is serialized after changeParameters is removed
		                    // from it in memory, then the first occurrence of the view id is
		                    // renamed, turning a copy of the view permissions into a query
		                    // operation. No edit is recorded for the view element itself, so its
		                    // text stays unchanged.
		                    String XML = operationPermissionsConfigurationFrom.toXML("\t", nextLine).replaceFirst("com.ibm.relm.process.operations.view", "com.ibm.relm.process.operations.query");
		                    // Start equals end, a zero-width range at the view element's end, so
		                    // the new element is inserted right after it instead of replacing
		                    // anything.
		                    int offset = operationPermissionsConfigurationFrom.getEndOffset();
		                    replacements.add(new Replacement(offset, offset, XML));
		                }
		            } else {
		                // Serializing before and after the removal lets the edit be skipped when
		                // the role never had changeParameters; for example, an operation with only
		                // read and create actions yields equal strings and no replacement.
		                String XML = operationPermissionsConfiguration.toXML("\t", nextLine);
		                operationPermissionsConfiguration.removeAction("changeParameters");
		                String migratedXML = operationPermissionsConfiguration.toXML("\t", nextLine);
		                if (!XML.equals(migratedXML))
		                    replacements.add(new Replacement(operationPermissionsConfiguration.getStartOffset(), operationPermissionsConfiguration.getEndOffset(), migratedXML));
		            }
		            // Second step, independent of the first: derive an ae operation from the view
		            // operation when the role has none; an existing ae operation is left
		            // untouched.
		            operationPermissionsConfiguration = roleElement.getOperation("com.ibm.relm.process.operations.ae");
		            if (operationPermissionsConfiguration == null) {
		                OperationPermissionsConfiguration operationPermissionsConfiguration_view = roleElement.getOperation("com.ibm.relm.process.operations.view");
		                if (operationPermissionsConfiguration_view != null) {
		                    System.out.println("Migrate Views permission to Artifact Elements permissions");
		                    operationPermissionsConfiguration_view.removeAction("changeParameters");
		                    // Works on a copy, so removing create and delete does not alter the
		                    // view element; the copy keeps the view's remaining actions.
		                    operationPermissionsConfiguration = (OperationPermissionsConfiguration) operationPermissionsConfiguration_view.createCopyWithSource(operationPermissionsConfiguration_view.getSource());
		                    operationPermissionsConfiguration.removeAction("create");
		                    operationPermissionsConfiguration.removeAction("delete");
		                    // Only the first occurrence of the view id is renamed, so the element
		                    // id changes while any later text containing it stays as it is.
		                    String XML = operationPermissionsConfiguration.toXML("\t", nextLine).replaceFirst("com.ibm.relm.process.operations.view", "com.ibm.relm.process.operations.ae");
		                    // Inserted at the same end offset as the query insertion; when both
		                    // occur, their order in the output follows the Replacement ordering of
		                    // the sorted set.
		                    int offset = operationPermissionsConfiguration_view.getEndOffset();
		                    replacements.add(new Replacement(offset, offset, XML));
		                }
		            }
		        }
    	}
    }

    /**
     * Depth-first walk: each iteration's own permissions are migrated before its children, all
     * into the one shared set, which is also the set returned.
     */
    private SortedSet<Replacement> migratePermissionsRecursively (SortedSet<Replacement> replacements, IIterationConfiguration[] iterationConfigurations, String nextLine) throws TeamRepositoryException {
        IIterationConfiguration[] childIterations;
        for (int i = 0; i < iterationConfigurations.length; i++) {
            IIterationConfiguration iterationConfiguration = iterationConfigurations[i];
            // Permissions are read only from the concrete IterationConfiguration type; other
            // implementations are skipped, but their children are still walked.
            if (iterationConfiguration instanceof IterationConfiguration) {
                IterationConfiguration iterationImpl = (IterationConfiguration)iterationConfiguration;
                migratePermissions(replacements, iterationImpl.getPermissions(), nextLine);
            }
            // A null or empty child array ends the recursion on that branch.
            if ((childIterations = iterationConfiguration.getChildIterations()) != null && childIterations.length > 0) {
                replacements.addAll(migratePermissionsRecursively(replacements, childIterations, nextLine));
            }
        }
        return replacements;
              
    }
}
