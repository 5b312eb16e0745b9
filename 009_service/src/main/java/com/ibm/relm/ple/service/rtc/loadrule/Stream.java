package com.ibm.relm.ple.service.rtc.loadrule;

import com.ibm.relm.util.New;

import java.util.Collections;
import java.util.List;

/**
 * A Rational Team Concert stream.
 */
public class Stream extends Item {
    /** This Stream's components to load. */
    private final List<Component> components;

    /**
     * @param name the name of the stream.
     * @param itemId the item id of the stream.
     * @param components this Stream's components to load.
     */
    public Stream(String name, String itemId, List<Component> components) {
        super(name, itemId);
        // The list is wrapped unmodifiable, so callers of getComponents cannot add or remove
        // components.
        this.components = Collections.unmodifiableList(New.arrayList(components));
    }

    /** @return this Stream's components to load. */
    public List<Component> getComponents() {
        return components;
    }
}
