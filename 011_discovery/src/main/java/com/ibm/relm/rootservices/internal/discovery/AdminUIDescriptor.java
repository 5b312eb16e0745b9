/*
 * Holds one admin-home entry's title, description and link. It also records whether the entry is
 * an action link carrying an icon URL, which controls the extra markup AdminHomeFrontService
 * writes.
 */
package com.ibm.relm.rootservices.internal.discovery;

public class AdminUIDescriptor {
    private final String title;
    private final String description;
    private final String link;
    private final LinkType linkType;
    private final String actionIcon;

    /**
     * ACTION entries receive usage, icon and promoted elements; ADMIN is the default for the short
     * constructor.
     */
    enum LinkType {
        ACTION,
        ADMIN
    }

    /**
     * Defaults to ADMIN with a null icon, so isActionLink is false and getActionIcon returns null.
     */
    public AdminUIDescriptor(String title, String description, String link) {
        this(title, description, link, LinkType.ADMIN, null);
    }
    
    public AdminUIDescriptor(String title, String description, String link, LinkType linkType, String actionIcon) {
        this.title = title;
        this.description = description;
        this.link = link;
        this.linkType = linkType;
        this.actionIcon = actionIcon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    /**
     * A null link type also counts as a non-action link.
     */
    public boolean isActionLink() {
        if (linkType == LinkType.ACTION) {
            return true;
        }

        return false;
    }
    
    public String getActionIcon() {
        return actionIcon;
    }
}
