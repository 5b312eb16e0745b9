/*
 * Abstract tree node that keeps an ordered list of child nodes. Callers append children through
 * the two add methods and read them through getChildren. The folder and root node types in this
 * package build on it.
 */
package com.ibm.relm.le.service.manager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class LifecycleElementContainer extends LifecycleElementNode
{
    private List<LifecycleElementNode> children;

    LifecycleElementContainer (String id, String name)
    {
        super(id, name); 
        // LinkedList keeps children in the order they were added.
        this.children = new LinkedList<LifecycleElementNode>();
    }

    public List<LifecycleElementNode> getChildren ()
    {
        // This is a read-only view over the live list, so children added later still show up, but
        // callers cannot add or remove through it.
        return Collections.unmodifiableList(children);
    }

    public void addChild (LifecycleElementNode elementInfo)
    {
        this.children.add(elementInfo);
    }

    public void addChildren (List<LifecycleElementNode> elementInfos)
    {
        // Appends after the existing children, in the given list's order; a null list makes addAll
        // throw NullPointerException.
        this.children.addAll(elementInfos);
    }
}
