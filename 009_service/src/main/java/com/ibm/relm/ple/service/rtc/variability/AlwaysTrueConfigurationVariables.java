/*
 * Shared ConfigurationVariables returned by ConfigurationVariables.alwaysTrue. Its testCondition
 * returns true without calling the condition, so even AlwaysFalseCondition passes, and its
 * variable map is empty.
 */
package com.ibm.relm.ple.service.rtc.variability;

import com.ibm.relm.util.New;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AlwaysTrueConfigurationVariables extends ConfigurationVariables {
    private AlwaysTrueConfigurationVariables(Map<String, String> variables) {
        super(variables);
    }

    public static final AlwaysTrueConfigurationVariables INSTANCE= new AlwaysTrueConfigurationVariables(
            new HashMap<String, String>());

    static {
        List<ConfigurationVariables> list = New.arrayList(1);
        list.add(INSTANCE);
    }

    @Override
    public boolean testCondition(Condition condition) {
        return true;
    }
}
