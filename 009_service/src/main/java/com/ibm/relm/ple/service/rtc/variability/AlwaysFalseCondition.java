/*
 * Singleton Condition whose test returns false for any variables; ConditionFactory hands it out
 * for a null item version while variability is enabled.
 */
package com.ibm.relm.ple.service.rtc.variability;

import com.ibm.relm.util.New;

import java.util.List;
import java.util.Map;

class AlwaysFalseCondition implements Condition {
    public static final AlwaysFalseCondition INSTANCE = new AlwaysFalseCondition();

    static {
        List<Condition> list = New.arrayList(1);
        list.add(AlwaysTrueCondition.INSTANCE);
    }

    private AlwaysFalseCondition() {
    }

    @Override
    public boolean test(Map<String, String> variables) {
        return false;
    }
}
