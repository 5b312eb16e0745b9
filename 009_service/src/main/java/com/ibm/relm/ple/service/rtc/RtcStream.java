/*
 * Models a stream with its uuid, name, child streams, and the baselines attached to it directly,
 * grouped by component uuid. addComponentBaseline only appends, so several baselines of one
 * component pile up in the same list. throwIfMultipleBaselinesForSingleComponent reports those
 * conflicts as one HTML error. getDirectBaselines and getDirectComponentsAndBaselinesMap take only
 * the first baseline of each component, so they pick a baseline arbitrarily unless the check has
 * passed first.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.util.New;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A stream in RTC.
 */
public class RtcStream {
    private final String uuid;
    /**
     * Every list in this map holds at least one baseline, because a list is created only when a
     * baseline is added to it.
     */
    private final Map<String, List<RtcComponentBaseline>> directBaselines = New.hashMap(); // key: component uuid
    private final List<RtcStream> childStreams = New.arrayList();
    private final String name;

    public RtcStream(String streamUuid, String name) {
        uuid = streamUuid;
        this.name = name;
    }

    public List<RtcStream> getChildStreams() {
        return New.arrayList(childStreams);
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * There is no duplicate check, so adding the same baseline twice gives that component two
     * entries and later trips the multiple-baseline error.
     */
    public void addComponentBaseline(RtcComponentBaseline baseline) {
        String componentUuid = baseline.getComponentUuid();
        List<RtcComponentBaseline> allBaselines = directBaselines.get(componentUuid);
        if (allBaselines == null) {
            allBaselines = New.arrayList();
            directBaselines.put(componentUuid, allBaselines);
        }

        allBaselines.add(baseline);
    }

    public void addComponentBaselines(List<RtcComponentBaseline> baselines) {
        for (RtcComponentBaseline rtcComponentBaseline : baselines) {
            addComponentBaseline(rtcComponentBaseline);
        }
    }

    public void addChildStream(RtcStream stream) {
        childStreams.add(stream);
    }

    /**
     * If any component has more than one baseline selected in this stream, throws an exception.
     * 
     * @throws MessageBoxException if any component has more than one baseline selected
     */
    public void throwIfMultipleBaselinesForSingleComponent() {
        // A blank image is used as the img source so that the CSS classes can draw the icons.
        String relmUrl = RELMConfig.getInstance().getRelmFrontSideUrl();
        String blankSrc = relmUrl + "/web/dojo/resources/blank.gif";

        StringBuilder html = new StringBuilder();
        for (Map.Entry<String, List<RtcComponentBaseline>> entry : directBaselines.entrySet()) {
            List<RtcComponentBaseline> rtcComponentBaselines = entry.getValue();
            assert rtcComponentBaselines != null && !rtcComponentBaselines.isEmpty();

            // Only components with two or more baselines produce output. For example, baselines B1
            // and B2 of one component give a paragraph with the component name followed by a list
            // with two items.
            if (rtcComponentBaselines.size() > 1) {
                // component name will be the same for all. Just get the first one
                String componentName =
                    StringEscapeUtils.escapeHtml4(rtcComponentBaselines.get(0).getComponentName());
                html.append(String.format("<p> <img class=\"ple-icon ple-icon-rtcComponent\" src=\"%s\"> %s </p>",
                    blankSrc, componentName));
                html.append("<ul style=\"list-style-type: none; margin: 5px 0;\">");
                for (RtcComponentBaseline rtcComponentBaseline : rtcComponentBaselines) {
                    html.append("<li>");
                    html.append(String.format(
                        "<img class=\"ple-icon ple-icon-baseline\" src=\"%s\">", blankSrc));
                    // Baseline and component names are HTML-escaped because they are placed inside
                    // the HTML of the explanation.
                    String safeName =
                        StringEscapeUtils.escapeHtml4(rtcComponentBaseline.getBaselineName());
                    html.append(safeName);
                    html.append("</li>");
                }
                html.append("</ul>");
            }
        }

        // An empty buffer means no component has a conflict, and the method returns normally.
        if (html.length() != 0) {
            // The localized intro text is put in front of the component lists inside the
            // explanation.
            html.insert(0, Messages.getClientString("RtcStream.RtcMultipleBaselines$explanation"));
            throw new MessageBoxException(MessageBoxException.Type.ERROR,
                Messages.getClientString("RtcStream.RtcMultipleBaselines"))
                .setExplanation(html.toString()).setUserAction(
                    Messages.getClientString("RtcStream.RtcMultipleBaselines$useraction"));
        }
    }

    /**
     * Returns one baseline per component, the first one that was added, relying on every list
     * being non-empty.
     */
    public List<RtcComponentBaseline> getDirectBaselines() {
        List<RtcComponentBaseline> baselines = New.arrayList();
        for (List<RtcComponentBaseline> rtcComponentBaselines : directBaselines.values()) {
            assert rtcComponentBaselines != null && !rtcComponentBaselines.isEmpty();
            baselines.add(rtcComponentBaselines.get(0));
        }
        return baselines;
    }

    /**
     * Returns the first baseline of each component, keyed by component uuid.
     * 
     * @return the baselines
     */
    Map<String, RtcComponentBaseline> getDirectComponentsAndBaselinesMap() {
        Map<String, RtcComponentBaseline> componentAndBaseline =
            New.hashMap(directBaselines.size());
        for (Map.Entry<String, List<RtcComponentBaseline>> entry : directBaselines.entrySet()) {
            // get(0) cannot fail, because lists are created only together with their first
            // element.
            componentAndBaseline.put(entry.getKey(), entry.getValue().get(0));
        }

        return componentAndBaseline;
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", name, uuid);
    }
}
