/*
 * Singleton Condition whose test returns true for any variables; ConditionFactory uses it when
 * variability is off or the condition text is missing or blank.
 */
package com.ibm.relm.ple.service.rtc.variability;

import com.ibm.relm.util.New;

import java.util.List;
import java.util.Map;

class AlwaysTrueCondition implements Condition {
    public static final AlwaysTrueCondition INSTANCE = new AlwaysTrueCondition();

    static {
        List<Condition> list = New.arrayList(1);
        list.add(INSTANCE);
    }

    private AlwaysTrueCondition() {
    }

    @Override
    public boolean test(Map<String, String> variables) {
        return true;
    }
}
