/*
 * Models one component's baseline change between two snapshots, where left is the 'after' baseline
 * and right is the 'before' baseline, and at least one side is expected to be present. The object
 * is immutable once built, so equals and hashCode are stable. toJson feeds both sides and the
 * change kind to clients. compareTo sorts diffs first by change kind in declaration order, then by
 * component name using the thread's locale.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.icu.text.Collator;
import com.ibm.relm.util.LocaleContext;
import com.ibm.team.json.JSONObject;

/**
 * Represents a baseline change for a component to and from.
 * <p>
 * If the right side is missing, it will be considered an add. If the left side is missing it will
 * be considered a delete.
 */
public class ComponentDiff implements Comparable<ComponentDiff> {
    /**
     * Constant order matters because the enum's natural order drives compareTo: UNMODIFIABLE sorts
     * first and UNCHANGED sorts last.
     */
    public enum DiffType {
        UNMODIFIABLE, ROLLEDBACK, UPDATED, REMOVED, ADDED, CHANGED, UNCHANGED;

        @Override
        public String toString() {
            // Produces the JSON "diffType" value, for example UPDATED becomes "updated".
            return name().toLowerCase();
        }
    }


    /**
     * For the purposes of the diff, left is the 'after' side and right is the 'before' side.
     */
    public final RtcComponentBaseline left; // NOSONAR
    public final RtcComponentBaseline right; // NOSONAR
    public final DiffType diffType;
    public final BaselineStatus reason;

    public ComponentDiff(RtcComponentBaseline left, RtcComponentBaseline right, DiffType diffType) {
        this(left, right, diffType, null);
    }

    public ComponentDiff(RtcComponentBaseline left, RtcComponentBaseline right,
            DiffType diffType, BaselineStatus reason) {

        // These asserts only run when assertions are enabled. Without them, a diff with both sides
        // null is accepted and later throws NullPointerException in getComponentName, toString or
        // toJson.
        assert left != null || right != null : "Both component baseline objects were null";
        assert diffType != null : "Diff type was null for component diff";

        this.left = left;
        this.right = right;
        this.diffType = diffType;
        this.reason = reason;
    }

    public String getComponentName() {
        // The component name is read from left when present, otherwise from right.
        return left != null ? left.getComponentName() : right.getComponentName();
    }

    @Override
    public String toString() {
        return String.format("DiffType: %s, Reason: %s, Baseline Name: %s",
                diffType, reason, left != null ? left.getBaselineName() : right.getBaselineName());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        RtcComponentBaseline nonNull = (left != null ? left : right);

        json.put("component", nonNull.getComponentName());

        // Each present side writes two keys: left gives "after" plus its full JSON under "left",
        // and right gives "before" plus "right". A missing side leaves its keys absent instead of
        // writing null.
        if (left != null) {
            json.put("after", left.getBaselineName());
            json.put("left", left.toJson());
        }
        if (right != null) {
            json.put("before", right.getBaselineName());
            json.put("right", right.toJson());
        }

        json.put("diffType", diffType.toString());
        // "reason" is omitted entirely when no BaselineStatus was supplied, for example from the
        // three-argument constructor.
        if (reason != null) {
            json.put("reason", reason.toString());
        }

        return json;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same four fields that equals compares, so equal diffs get equal hash codes.
        result = prime * result + (diffType == null ? 0 : diffType.hashCode());
        result = prime * result + (left == null ? 0 : left.hashCode());
        result = prime * result + (reason == null ? 0 : reason.hashCode());
        result = prime * result + (right == null ? 0 : right.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof ComponentDiff))
            return false;
        ComponentDiff other = (ComponentDiff) obj;
        // diffType and reason are enums, so identity comparison is enough.
        if (diffType != other.diffType)
            return false;
        if (reason != other.reason)
            return false;
        if (left == null) {
            if (other.left != null)
                return false;
        } else if (!left.equals(other.left))
            return false;
        if (right == null) {
            if (other.right != null)
                return false;
        } else if (!right.equals(other.right))
            return false;

        return true;

    }


    @SuppressWarnings("nls")
    @Override
    public int compareTo(ComponentDiff that) {

        // A Collator is created on each call from the locale in the thread-local context, so name
        // order follows the current request's locale rather than raw code-point order.
        Collator collator = Collator.getInstance(LocaleContext.getFromThreadLocal());

        int result = diffType.compareTo(that.diffType);
        if (result != 0) {
            return result;
        }
        // Same diff type
        result = collator.compare(getComponentName(), that.getComponentName());

        if (result != 0) {
            return result;
        }

        return result;
    }
}
