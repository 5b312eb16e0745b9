package com.ibm.relm.le.service.manager;

/**
 * A node of a lifecycle element tree: a root, a folder or an element, with its id and display
 * name.
 */
public abstract class LifecycleElementNode
{
    private final String id;
    private final String name;

    LifecycleElementNode (String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * @return the id of the node; null for a folder
     */
    public String getId ()
    {
        return id;
    }

    /**
     * @return the display name of the node
     */
    public String getName ()
    {
        return name;
    }

    public abstract NodeType getType ();
}
