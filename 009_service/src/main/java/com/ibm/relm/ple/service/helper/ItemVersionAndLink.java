/*
 * Pairs an item version with one artifact link as an immutable value, handed back through two
 * getters that apply no checks.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.ItemVersionResource;

/**
 * Mini struct of artifact link and item-version tip for convenience.
 */
public class ItemVersionAndLink {

    private final ArtifactLink link;
    private final ItemVersionResource itemVersion;

    /**
     * The constructor takes the item version first and the link second.
     */
    public ItemVersionAndLink(final ItemVersionResource itemVersion, final ArtifactLink link) {
        this.itemVersion = itemVersion;
        this.link = link;
    }

    public ItemVersionResource getItemVersion() {
        return itemVersion;
    }

    public ArtifactLink getArtifactLink() {
        return link;
    }
}
