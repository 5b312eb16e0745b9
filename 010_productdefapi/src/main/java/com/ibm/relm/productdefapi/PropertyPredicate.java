package com.ibm.relm.productdefapi;

import com.ibm.team.json.JSONArray;

/**
 * A predicate URI paired with a display label, serialized as a JSONArray of the form ["predicate URI", "label"].
 */
public class PropertyPredicate {
	private Uri predicate;
	private String label;

	/**
	 * @param predicate
	 *            the predicate URI
	 * @param label
	 *            the corresponding label
	 */
	public PropertyPredicate(Uri predicate, String label) {
		// Rejecting nulls here lets equals, hashCode, toString and toJSONArray use both fields
		// without null checks.
		if (predicate == null) {
			throw new NullPointerException("null predicate"); //$NON-NLS-1$
		}
		if (label == null) {
			throw new NullPointerException("null label"); //$NON-NLS-1$
		}
		this.predicate = predicate;
		this.label = label;
	}

	/**
	 * @return the predicate URI
	 */
	public Uri getPredicate() {
		return predicate;
	}

	/**
	 * @return the label for displaying the predicate to the user
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Element order is fixed: index 0 holds the predicate URI string and index 1 the label, which
	 * is why the array is sized for exactly two entries.
	 */
	public JSONArray toJSONArray() {
		JSONArray jsonArray = new JSONArray(2);
		jsonArray.add(predicate.asUriString());
		jsonArray.add(label);

		return jsonArray;
	}

	@Override
	public boolean equals(Object otherObject) {
		if (otherObject instanceof PropertyPredicate) {
			PropertyPredicate otherPropertyPredicate = (PropertyPredicate) otherObject;
			if (this.predicate.equals(otherPropertyPredicate.predicate) && this.label.equals(otherPropertyPredicate.label)) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal instances always hash alike.
		return predicate.hashCode() * 37 + label.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder("PropertyPredicate("); //$NON-NLS-1$
		stringBuilder.append(predicate.asUriString());
		stringBuilder.append(", ").append(label).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
		return stringBuilder.toString();
	}
}
