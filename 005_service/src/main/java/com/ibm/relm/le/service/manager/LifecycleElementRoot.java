/*
 * Top-level container of type ROOT, built with both an id and a name.
 */
package com.ibm.relm.le.service.manager;

public class LifecycleElementRoot extends LifecycleElementContainer
{
    LifecycleElementRoot (String id, String name)
    {
        super(id, name);
    }

	@Override
	public NodeType getType() 
	{
		return NodeType.ROOT;
	}

}
