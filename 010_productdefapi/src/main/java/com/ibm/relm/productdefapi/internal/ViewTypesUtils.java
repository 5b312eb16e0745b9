/*
 * Builds and locates the system-defined view types enumeration; its resource name, label, comment
 * and single default member all come from ProductDefinitionProperties. createViewTypesEnumeration
 * fills a new EnumerationResource through setViewTypesContent and hands it to EnumerationUtils to
 * create or update. The URI getters derive their addresses from the same resource name.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.EnumerationMember;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

public final class ViewTypesUtils {

	/**
	 * Read once when the class is initialized, so a later change to this property is not seen by
	 * any method here.
	 */
	private static final String VIEW_TYPES_RESOURCE_NAME = ProductDefinitionProperties.getInstance().getProperty("enumeration.viewtypes.resource.name");

	public static Uri getViewTypesFrontsideUri() throws ProductDefinitionException {
		return InternalEnumerationResource.getEnumerationFrontsideUri(VIEW_TYPES_RESOURCE_NAME);
	}

	/**
	 * 
	 * @return the default view type name value.
	 */
	public static String getDefaultViewTypeName() {
		return ProductDefinitionProperties.getInstance()
				.getProperty("viewtype.default.name");
	}
		
	/**
	 * @return the Uri of the default view type
	 */
	public static Uri getDefaultViewTypeUri() throws ProductDefinitionException {
		// default view type is the first member
		return new Uri(getViewTypesFrontsideUri().asUriString() + InternalEnumerationResource.getFirstMemberRelativeUri());
	}

	static void createViewTypesEnumeration() throws ProductDefinitionException {
		EnumerationResource viewTypes = new EnumerationResource();
		setViewTypesContent(viewTypes);
		EnumerationUtils.updateCreateEnumeration(viewTypes);

	}

	static void setViewTypesContent(InternalEnumerationResource viewTypes) throws ProductDefinitionException {		
		ProductDefinitionProperties properties = ProductDefinitionProperties.getInstance();
		viewTypes.setResourceNameForCreate(InternalEnumerationResource.resourceName(VIEW_TYPES_RESOURCE_NAME));
		viewTypes.setLabel(properties.getProperty("enumeration.viewtypes.label"));
		viewTypes.setComment(properties.getProperty("enumeration.viewtypes.comment"));
		// system defined
		viewTypes.setSystemDefined();
		// only the default value is defined
		String DEFAULT_VIEWTYPE_COMMENT = ProductDefinitionProperties.getInstance()
				.getProperty("viewtype.default.comment");
		// The member name is the same property value that getDefaultViewTypeName returns.
		EnumerationMember viewTypeDefaultMember = new EnumerationMember(getDefaultViewTypeName(),
				DEFAULT_VIEWTYPE_COMMENT);
		// Index 0 makes the default the first member, which getDefaultViewTypeUri relies on when
		// it appends the first-member relative URI to the frontside URI.
		viewTypes.addMember(0, viewTypeDefaultMember);
	}


}
