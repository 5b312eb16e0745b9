/*
 * Orders JSON objects by their NAME using a locale-aware collator, then by the numeric "modified"
 * value in ascending order, then by the NAME inside each object's "creator" object. Later keys are
 * compared only when all earlier ones tie.
 */
package com.ibm.relm.ple.service.helper.json;

import com.ibm.icu.text.Collator;
import com.ibm.relm.util.LocaleContext;
import com.ibm.team.json.JSONObject;

import java.util.Comparator;
import java.util.Locale;

public class JsonConfigGroupingComparator implements Comparator<JSONObject> {

    private final Collator collator;
    public JsonConfigGroupingComparator(Locale forLocale) {
	this.collator = Collator.getInstance(forLocale);
    }

    /**
     * get a comparator that uses the current thread local locale
     * @return
     */
    public static JsonConfigGroupingComparator forThreadLocale() {
	return new JsonConfigGroupingComparator(LocaleContext.getFromThreadLocal());
    }
    

    @Override
    public int compare(JSONObject left, JSONObject right) {

	String nameLeft = (String)left.get(JsonItemVersionConstants.NAME);
	String nameRight = (String)right.get(JsonItemVersionConstants.NAME);
	int nameDiff = collator.compare(nameLeft, nameRight);
	if (nameDiff != 0) {
	    return nameDiff;
	}
	// Every object must hold a Long under "modified"; a missing value fails on unboxing.
	long modifiedLeft =  (Long)left.get("modified");
	long modifiedRight = (Long)right.get("modified");
	if (modifiedLeft != modifiedRight) {
	    return Long.compare(modifiedLeft, modifiedRight);
	}
	// now compare creator names
	JSONObject userInfoLeft = (JSONObject)left.get("creator");
	JSONObject userInfoRight = (JSONObject)right.get("creator");
	String userNameRight = (String)userInfoLeft.get(JsonItemVersionConstants.NAME);
	String userNameLeft = (String)userInfoRight.get(JsonItemVersionConstants.NAME); 
	return collator.compare(userNameRight, userNameLeft);
    }

}
