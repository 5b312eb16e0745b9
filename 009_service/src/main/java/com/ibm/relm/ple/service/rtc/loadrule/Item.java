package com.ibm.relm.ple.service.rtc.loadrule;

/**
 * A named Rational Team Concert item, such as a stream or a component, with its item id.
 */
public abstract class Item {

    /** The name of the item. */
    final String name;

    /** The item id of the item. */
    final String itemId;

    /**
     * @param name the name of the item.
     * @param itemId the item id of the item.
     */
    protected Item(String name, String itemId) {
        this.name = name;
        this.itemId = itemId;
    }

    /** @return the name of the item. */
    public String getName() {
        return this.name;
    }

    /** @return the item id of the item. */
    public String getItemId() {
        return this.itemId;
    }
}
