package com.ibm.relm.ple.service.helper.json;

import com.ibm.icu.text.Collator;
import com.ibm.relm.util.LocaleContext;
import com.ibm.team.json.JSONObject;

import java.util.Comparator;
import java.util.Locale;

/**
 * This class provides a comparator for collating JSONObject instances that represent product
 * definition artifacts. Because of the format be multiple types (which can contain arrays or other JSONObjects)
 * so a more specific comparator is used for this specific JSONObject type
 */
public class JsonProductGroupingComparator implements Comparator<JSONObject> {

	private final Collator collator;

	/**
	 * constructor method for the class
	 * @param forLocale the Locale to use when collating
	 */
	public JsonProductGroupingComparator(Locale forLocale) {
		this.collator = Collator.getInstance(forLocale);
	}

	/**
	 * create a JsonProductGroupingComparator configured for thread Locale
	 * @return a JsonProductGroupingComparator
	 */
	public static JsonProductGroupingComparator forThreadLocale() {
		// The locale is read once here, so this comparator keeps collating with it even if the
		// thread's locale changes later.
		return new JsonProductGroupingComparator(LocaleContext.getFromThreadLocal());
	}

	/**
	 * compares two JSONObject objects by name, then modification time, then creator
	 * @param left a JSONObject for the left side of the compare
	 * @param right a JSONObject for the right side of the compare
	 * @return a negative, positive or zero value based on lexical or value reference
	 */
	@Override
	public int compare(JSONObject left, JSONObject right) {
		
		String nameLeft = (String) left.get("name");
		String nameRight = (String) right.get("name");
		
		int nameDiff = collator.compare(nameLeft, nameRight);
		if (nameDiff != 0)
			return nameDiff;
		
		// Unboxing throws NullPointerException when "modified" is absent, and the casts throw
		// ClassCastException for values of another type.
		long modifiedLeft = (Long) left.get("modified");
		long modifiedRight = (Long) right.get("modified");
		// Equal names fall back to modification time, oldest first, and then to creator, collated
		// in the same locale as names.
		if (modifiedLeft != modifiedRight)
			return Long.compare(modifiedLeft, modifiedRight);
		
		String userLeft = (String) left.get("creator");
		String userRight = (String) right.get("creator");
		
		return collator.compare(userLeft, userRight);
	}
}
