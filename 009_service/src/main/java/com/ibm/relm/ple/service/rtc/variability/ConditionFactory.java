/*
 * Turns the condition property of an item version into a Condition object. The result depends on a
 * process-wide variability switch. While it is off, every item version gets AlwaysTrueCondition.
 * While it is on, a null item version yields AlwaysFalseCondition, a missing or blank condition
 * text yields AlwaysTrueCondition, and any other text is parsed into an expression tree evaluated
 * by ExpressionLanguageCondition.
 */
package com.ibm.relm.ple.service.rtc.variability;

import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.rtc.variability.expression.ExpressionParser;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.Node;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.Uri;

import java.util.Map;

public class ConditionFactory  {
    public static final String DEFAULT_CONDITION_DISPLAYNAME = "condition";
    private final Uri conditionPredicate;
    /**
     * volatile, so a change made through setIsVariabilityEnabled on one thread is seen by
     * factories running on other threads.
     */
    private static volatile boolean isVariabilityEnabled = false;
    
    ConditionFactory(Uri conditionPredicate) {
        this.conditionPredicate = conditionPredicate;
    }

    public static ConditionFactory forDefaultConditionPredicate() {
        Uri conditionPredicate = PlePredictates.CONDITION_PREDICATE;
        return new ConditionFactory(conditionPredicate);
    }

    public Condition conditionFromItemVersion(ItemVersionResource itemVersionResource) {    	
    	return parseCondition(itemVersionResource);        
    }
    
    public static boolean isVariabilityEnabled(){
    	return isVariabilityEnabled;
    }
    
    public static void setIsVariabilityEnabled(boolean enabled){
    	isVariabilityEnabled = enabled;
    }

    private Condition parseCondition(ItemVersionResource conditionList) {
    	
    	if (!isVariabilityEnabled) {
    		return AlwaysTrueCondition.INSTANCE;
    	}
    	else if (conditionList == null) {
            return AlwaysFalseCondition.INSTANCE;
        } else {
            // Evaluate the condition
        	Map<Uri, ?> allProperties = conditionList.getUserProperties();
            // The key is the predicate given at construction, which is CONDITION_PREDICATE for
            // forDefaultConditionPredicate; the value is cast to String.
            String condition = (String) allProperties.get(conditionPredicate);
            if (condition == null) {
                return AlwaysTrueCondition.INSTANCE;
            } else if (condition.trim().isEmpty()) {
                return AlwaysTrueCondition.INSTANCE;
            } else {
                // The text is parsed once here, and the resulting tree is reused by every later
                // test call on the returned condition.
                Node ruleAst = new ExpressionParser(condition).parse();
                return new ExpressionLanguageCondition(ruleAst);
            }

        }
    }
    
}
