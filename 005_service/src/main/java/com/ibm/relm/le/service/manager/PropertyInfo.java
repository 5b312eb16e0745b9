package com.ibm.relm.le.service.manager;

import java.util.LinkedList;
import java.util.List;

/**
 * PropertyInfo maintains both the value type URI, if applicable, and shape name.
 * <br><br>
 * Property synonymous with "Attribute".
 */
public class PropertyInfo
{
	private String name; // Property name
	private List<String> valueType; // URI of value type as identified by an oslc:valueType if there is one.
	/**
	 * These initial nulls are always overwritten by the constructor.
	 */
	private List<String> valueShapeId = null; // Identifier (uri) for a lifecycle element
	private String ownerShapeId = null; // Identifier (uri) for a lifecycle element
	
	/**
	 * Retrieves the property name. 
	 * 
	 * @return <code>String</code> containing the property name.
	 */
	public String getName() 
	{
		return name;
	}

	/**
	 * Sets the property name. 
	 * 
	 * @param name <code>String</code> containing the property name.
	 */
	public void setName(String name) 
	{
		this.name = name;
	}

	/**
	 * Retrieves the property value-type. 
	 * 
	 * @return <code>List</code> of <code>String</code> URI containing the property value type.
	 */
	public List<String> getValueType() 
	{
		// Returns the stored list itself, so changes made through it alter this property.
		return valueType;
	}

	/**
	 * Sets the property value-type.
	 * 
	 * @param valueType <code>List</code> of <code>String</code> URI containing the property value type.
	 */
	public void setValueType(List<String> valueType) 
	{
		// The given list is stored as is, without a copy, and may be null.
		this.valueType = valueType;
	}

	/**
	 * Retrieves the lifecycle element (using a shape ID) of which this attribute/property takes as an 
	 * associated value.
	 * 
	 * @return <code>List</code> of <code>String</code> URI for the shape ID.
	 */
	public List<String> getValueShapeId() 
	{
		return valueShapeId;
	}

	/**
	 * Sets the lifecycle element (using a shape ID) of which this attribute/property takes as an 
	 * associated value.
	 * 
	 * @param valueShapeId <code>List</code> of <code>String</code> URI for the shape ID.
	 */
	public void setValueShapeId(List<String> valueShapeId) 
	{
		this.valueShapeId = valueShapeId;
	}

	/**
	 * Retrieves the lifecycle element (using shape ID) for which this attribute/property belongs. 
	 * 
	 * @return <code>String</code> URI for the shape ID.
	 */
	public String getOwnerShapeId() 
	{
		return ownerShapeId;
	}

	/**
	 * Sets the lifecycle element (using shape ID) for which this attribute/property belongs. 
	 * 
	 * @param ownerShapeId <code>String</code> URI for the shape ID.
	 */
	public void setOwnerShapeId(String ownerShapeId) 
	{
		this.ownerShapeId = ownerShapeId;
	}
	
	/**
	 * Both lists are copied into new lists, and null becomes an empty list. After construction,
	 * getValueType and getValueShapeId never return null unless a setter is later given null.
	 */
	PropertyInfo (String name, String ownerShapeId, List<String> valueType, List<String> valueShapeId)
	{
		this.name = name;
		this.ownerShapeId = ownerShapeId;
		this.valueType = new LinkedList<String>();
		if (valueType != null)
		{
			this.valueType.addAll(valueType);
		}
		this.valueShapeId = new LinkedList<String>();
		if (valueShapeId != null)
		{
			this.valueShapeId.addAll(valueShapeId);
		}
	}
}
