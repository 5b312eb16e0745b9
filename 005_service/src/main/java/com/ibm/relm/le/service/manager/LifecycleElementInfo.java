/*
 * Leaf element node that holds a private copy of its property descriptions and two query strings.
 * The root query lists the element at top level. The child query lists the element beneath a
 * selected source item. getQuery picks between the two, depending on whether a source id is given.
 */
package com.ibm.relm.le.service.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LifecycleElementInfo extends LifecycleElementNode
{
    private List<PropertyInfo> properties;
    private String rootQuery;
    private String childQuery;
    
    LifecycleElementInfo (String id, String name, List<PropertyInfo> properties, String rootQuery, String childQuery)
    {
        super(id, name); 
        setProperties(properties);
        setRootQuery(rootQuery);
        setChildQuery(childQuery);
    }

    LifecycleElementInfo (String id, String name)
    {
        // The short form has no properties, so getProperties yields an empty list, and both
        // queries are empty strings.
        this(id, name, null, "", "");
    }

	@Override
	public NodeType getType() 
	{
		return NodeType.ELEMENT;
	}

    public void setProperties (List<PropertyInfo> properties)
    {
        // Copies the input, so later changes to the caller's list do not reach this element; null
        // becomes an empty list.
        this.properties = properties != null ? new ArrayList<PropertyInfo>(properties) : Collections.<PropertyInfo>emptyList();
    }

    public List<PropertyInfo> getProperties ()
    {
        return Collections.unmodifiableList(this.properties);
    }

    public void setRootQuery (String rootQuery)
    {
        this.rootQuery = rootQuery;
    }

    public void setChildQuery (String childQuery)
    {
        this.childQuery = childQuery;
    }

    public String getQuery ()
    {
        return rootQuery;
    }

    public String getQuery (String sourceId, String sourceProperty)
    {
        // Only the nullness of sourceId decides the result; sourceProperty plays no part, and a
        // null childQuery is returned as null.
        return sourceId != null ? childQuery : rootQuery;
    }
}
