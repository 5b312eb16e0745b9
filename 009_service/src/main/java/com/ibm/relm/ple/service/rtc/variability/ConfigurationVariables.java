/*
 * Holds a fixed map of configuration variable names to values and tests Conditions against it. The
 * two factories build the map either from every item version in a ResourceCache or from the item
 * versions of a tree node's direct children. Each item version's condition-variables property is
 * parsed with ConfigParser and the results are merged. alwaysTrue instead returns a shared
 * instance whose testCondition ignores the condition and returns true.
 */
package com.ibm.relm.ple.service.rtc.variability;

import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.rtc.variability.config.ConfigParser;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigurationVariables {
    private static final Logger log = Logger.getLogger(ConfigurationVariables.class);
    private final Map<String, String> variables;

    ConfigurationVariables(Map<String, String> variables) {
        // The map is wrapped as unmodifiable, so neither testCondition nor the conditions it calls
        // can change the stored variables through it.
        this.variables = Collections.unmodifiableMap(New.hashMap(variables));
    }

    public static ConfigurationVariables forAllConfigurationsInCache(ResourceCache configurations) {
        Map<String, String> variables = extractVariablesFromCache(configurations);
        return new ConfigurationVariables(variables);
    }

    public static ConfigurationVariables forAllChildren(PdTreeNode treeNode) {
        Map<String, String> variables = extractVariablesFromChildNodes(treeNode);
        return new ConfigurationVariables(variables);
    }

    public static ConfigurationVariables alwaysTrue() {
        return AlwaysTrueConfigurationVariables.INSTANCE;
    }

    public boolean testCondition(Condition condition) {
        // Passes the stored map to the condition, which reads variable values from it, for example
        // by evaluating an expression tree.
        return condition.test(variables);
    }

    private static Map<String, String> extractVariablesFromCache(ResourceCache cache) {
        Map<String, String> allVariables = New.hashMap();
        // Resources that are not item versions, or that have no variables property, are skipped.
        for (Uri uri : cache.getUris()) {
            AbstractResource resource = cache.getResource(uri);
            if (!(resource instanceof ItemVersionResource)) {
                continue;
            }
            ItemVersionResource config = (ItemVersionResource) resource;

            try {
                String variableText = (String) config
                        .getUserProperty(PlePredictates.CONDITION_VARIABLES_PREDICATE);
                if (variableText == null) {
                    continue;
                }

                // Results are merged in the iteration order of the cache's URIs. When two
                // configurations define the same name, the later value replaces the earlier one;
                // for example, os=linux followed by os=win leaves os=win.
                Map<String, String> variables = new ConfigParser(variableText).parseNamesAndValues();
                allVariables.putAll(variables);
            } catch (ProductDefinitionException e) {
                log.error(e.getMessage(), e);
            }
        }

        // An empty result is returned as the shared empty map instead of the new HashMap.
        return allVariables.isEmpty() ? Collections.<String, String>emptyMap() : allVariables;
    }

    private static Map<String, String> extractVariablesFromChildNodes(PdTreeNode streamTreeNode) {
        Map<String, String> allVariables = New.hashMap();
        // Only direct children are read, not deeper descendants; the skip, parse and merge rules
        // match extractVariablesFromCache.
        for (PdTreeNode childTreeNode : streamTreeNode.getChildren()) {
            AbstractVersionedResource member = childTreeNode.getMember();
            if (!(member instanceof ItemVersionResource)) {
                continue;
            }
            ItemVersionResource config = (ItemVersionResource) member;

            try {
                String variableText = (String) config
                        .getUserProperty(PlePredictates.CONDITION_VARIABLES_PREDICATE);
                if (variableText == null) {
                    continue;
                }

                Map<String, String> variables = new ConfigParser(variableText).parseNamesAndValues();
                allVariables.putAll(variables);
            } catch (ProductDefinitionException e) {
                log.error(e.getMessage(), e);
            }
        }

        return allVariables.isEmpty() ? Collections.<String, String>emptyMap() : allVariables;
    }

    @Override
    public String toString() {
        // Prints the stored map, for example {os=linux}.
        return variables.toString();
    }
}
