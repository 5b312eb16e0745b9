/*
 * Named grouping node of type FOLDER that passes a null id to the base node.
 */
package com.ibm.relm.le.service.manager;

public class LifecycleElementFolder extends LifecycleElementContainer
{
    LifecycleElementFolder (String name)
    {
        super(null, name); 
    }

	@Override
	public NodeType getType() 
	{
		return NodeType.FOLDER;
	}
}
