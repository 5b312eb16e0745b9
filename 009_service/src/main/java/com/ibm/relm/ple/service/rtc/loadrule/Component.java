package com.ibm.relm.ple.service.rtc.loadrule;

/**
 * A component that make up a Rational Team Concert stream.
 * @see {@link Stream}
 */
public class Component extends Item {

    /** The name of the baseline this {@code Component} represents. */
    final String baselineName;

    /** The item id of the baseline this {@code Component} represents. */
    final String baselineItemId;

    /**
     * Path of this component in the product tree. The constructor stores it as given, with no null
     * check.
     */
    private final String pathInProductTree;

    /**
     * @param name the name of the component.
     * @param itemId the item id of the component.
     * @param baselineName the name of the baseline this {@code Component} represents.
     * @param baselineItemId the item id of the baseline this {@code Component} represents.
     */
    public Component(String name, String itemId, String baselineName, String baselineItemId,
            String pathInProductTree) {
        super(name, itemId);
        this.baselineName = baselineName;
        this.baselineItemId = baselineItemId;
        this.pathInProductTree = pathInProductTree;
    }

    /** @return the name of the baseline this {@code Component} represents. */
    public String getBaselineName() {
        return this.baselineName;
    }

    /** @return the item id of the baseline this {@code Component} represents. */
    public String getBaselineItemId() {
        return this.baselineItemId;
    }

    /**
     * Returns the product-tree path passed to the constructor, which may be null if the caller
     * passed null.
     */
    public String getPath() {
        return pathInProductTree;
    }

}
