/*
 * Compares the direct component baselines of two RtcStreams by component UUID and turns each
 * component into a ComponentDiff. A component only on the left is ADDED and one only on the right
 * is REMOVED, unless its status shows a variability mismatch, in which case it is UNCHANGED with
 * that status as its reason. For a component present on both sides, the operation decides whose
 * status counts: the left one for SEND, the right one for RECEIVE. When that status is null,
 * baseline UUIDs and creation times decide the kind. The list is returned sorted in
 * ComponentDiff's natural order.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.util.New;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StreamCompareHelper
{
    /**
     * Sets which side's baseline status governs the comparison of a component present in both
     * streams.
     */
    public enum Operation
    {
        SEND,
        RECEIVE
    }

    /** Compare the RtcBaseline information for two RTC streams
     * to determine their <i>deltas</i>.
     * @param leftStream the left stream of the comparison
     * @param rightStream the right stream of the comparison
     * @param operation <code>Operation.SEND</code> or <code>Operation.RECEIVE</code>;
     * selects whose baseline status decides the kind of delta
     * @return the sorted list of component deltas
     */
    public List<ComponentDiff> diffRtcStreamComponents(
        RtcStream leftStream, RtcStream rightStream, Operation operation)
    {
        Map<String, RtcComponentBaseline> toMap = leftStream.getDirectComponentsAndBaselinesMap();
        // Matched entries are removed from this map during the first loop, so afterwards it holds
        // only components absent on the left.
        Map<String, RtcComponentBaseline> fromMap = rightStream.getDirectComponentsAndBaselinesMap();

        List<ComponentDiff> diffs = New.arrayList();

        for (Map.Entry<String, RtcComponentBaseline> toComponent : toMap.entrySet())
        {
            String componentUuid = toComponent.getKey();
            RtcComponentBaseline toComponentBaseline = toComponent.getValue();
            RtcComponentBaseline fromComponentBaseline = fromMap.remove(componentUuid);
            BaselineStatus toReason = toComponentBaseline.getStatus();

            if (fromComponentBaseline == null) // component exists in left stream but not in right
            {
                if (toReason != BaselineStatus.VARIABILITY &&
                    toReason != BaselineStatus.PARENT_VARIABILITY)
                {
                    diffs.add(new ComponentDiff(toComponentBaseline, null,
                    ComponentDiff.DiffType.ADDED));
                }
                else
                {
                    diffs.add(new ComponentDiff(toComponentBaseline, null,
                        ComponentDiff.DiffType.UNCHANGED, toReason));

                }
                continue;
            }

            // SEND takes the left baseline's status and RECEIVE the right one's.
            BaselineStatus reason = (operation == Operation.SEND) ?
                toReason : fromComponentBaseline.getStatus();
            // With no status, the kind depends only on baseline UUIDs and creation times.
            if (reason == null)
            {
                basicTwoComponentDiff(diffs, toComponentBaseline, fromComponentBaseline, null);
                continue;
            }

            switch (reason)
            {
            case VARIABILITY:
            case PARENT_VARIABILITY:
            {
                // On SEND, a component excluded by variability on the left is reported as REMOVED
                // even though both sides have it.
                if (operation == Operation.SEND)
                {
                    diffs.add(new ComponentDiff(toComponentBaseline, fromComponentBaseline,
                        ComponentDiff.DiffType.REMOVED, reason));
                    break;
                }
                // Avoid proposing reconnection until all conditions become true!
                diffs.add(new ComponentDiff(toComponentBaseline, fromComponentBaseline,
                    ComponentDiff.DiffType.UNCHANGED, reason));
            }
            break;

            case PARENT_PINNED:
            case PINNED:
            {
                // On SEND, a pinned component is compared like an unpinned one, with the pin kept
                // as its reason; on RECEIVE, a different baseline is reported as UNMODIFIABLE.
                if (operation == Operation.SEND)
                {
                    basicTwoComponentDiff(diffs, toComponentBaseline,
                        fromComponentBaseline, reason);
                }
                else if (toComponentBaseline.getBaselineUuid()
                    .equals(fromComponentBaseline.getBaselineUuid()))
                {
                    diffs.add(new ComponentDiff(toComponentBaseline, fromComponentBaseline,
                    ComponentDiff.DiffType.UNCHANGED, reason));
                }
                else
                {
                    diffs.add(new ComponentDiff(toComponentBaseline, fromComponentBaseline,
                        ComponentDiff.DiffType.UNMODIFIABLE, reason));
                }
            }
            break;

            default:
                // Any status other than the four handled above ends the comparison with this
                // exception.
                throw new IllegalArgumentException("Invalid RtcComponentBaseline.Reason encountered");
            }
        }
        // the remaining components exist only in the right stream
        if (fromMap.size() > 0)
        {
            for (Map.Entry<String, RtcComponentBaseline> e :
                fromMap.entrySet())
            {
                String componentUuid = e.getKey();
                RtcComponentBaseline fromComponentBaseline = e.getValue();
                if (!toMap.containsKey(componentUuid))
                {
                    BaselineStatus fromReason = fromComponentBaseline.getStatus();
                    diffs.add((fromReason != BaselineStatus.VARIABILITY
                        && fromReason != BaselineStatus.PARENT_VARIABILITY)
                        ? new ComponentDiff(null, fromComponentBaseline,
                            ComponentDiff.DiffType.REMOVED)
                        : new ComponentDiff(null, fromComponentBaseline,
                            ComponentDiff.DiffType.UNCHANGED, fromReason));
                }
            }
        }
        // Sorting happens after both passes, so left-only, shared and right-only entries end up in
        // one ordered list.
        Collections.sort(diffs);

        return diffs;
    }

    /**
     * Classifies a pair by baseline UUID, then by creation time. Example: equal UUIDs give
     * UNCHANGED; left created at 2000 ms and right at 1000 ms gives UPDATED; equal times with
     * different UUIDs give ROLLEDBACK; a missing time on either side gives CHANGED.
     */
    private void basicTwoComponentDiff(
        List<ComponentDiff> diffs,
        RtcComponentBaseline toComponentBaseline,
        RtcComponentBaseline fromComponentBaseline,
        BaselineStatus reason)
    {
        if (toComponentBaseline.getBaselineUuid().equals(
            fromComponentBaseline.getBaselineUuid()))
        {
            diffs.add(new ComponentDiff(toComponentBaseline, fromComponentBaseline,
                ComponentDiff.DiffType.UNCHANGED, reason));
        }
        else if (
            toComponentBaseline.getCreationTime() != null &&
            fromComponentBaseline.getCreationTime() != null)
        {
            if (toComponentBaseline.getCreationTime().getTime() >
                fromComponentBaseline.getCreationTime().getTime())
            {
                // updated: left baseline is newer than right baseline
                diffs.add(new ComponentDiff(toComponentBaseline, fromComponentBaseline,
                    ComponentDiff.DiffType.UPDATED, reason));
            }
            else
            {
                // rolled back: left baseline is not newer than right baseline
                diffs.add(new ComponentDiff(toComponentBaseline, fromComponentBaseline,
                    ComponentDiff.DiffType.ROLLEDBACK, reason));
            }
        }
        else
        {
            // creation time missing on one side
            diffs.add(new ComponentDiff(toComponentBaseline, fromComponentBaseline,
                ComponentDiff.DiffType.CHANGED, reason));
        }
    }
}
