/*
 * Shared constants for the impact analysis server, inherited along with those of IConstants by any
 * class that implements or references this interface. They cover XML namespace URIs with their
 * prefixes, front service names, storage area names, the plain keys used for element and link
 * properties, and QNames for locate filters. Some arrays are copied into sets for membership
 * checks. Every field is implicitly public, static and final, and is set once when the interface
 * is initialized.
 */
package com.ibm.xtools.impactanalysis.common;

import com.ibm.xtools.rmpx.common.IConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Impact analysis server constants
 *
 */
public interface IRHConstants extends IConstants
{
	/**
	 * This service name is not part of the RH_SERVICES array below, so code that iterates that
	 * array does not see it.
	 */
	static final String ANALYSIS_INFO_FRONT_SERVICE = "analysisinfo";

	String RH_XXX_XML_NAMESPACE = "http://jazz.net/xmlns/rh/xxx/1.0/"; //$NON-NLS-1$
	String RH_XXX_PREFIX = "xxx"; //$NON-NLS-1$
	
	/**
	 * RH store namespace
	 */
	String RH_XML_NAMESPACE = "http://jazz.net/xmlns/rh/1.0/"; //$NON-NLS-1$
	String RH_PREFIX = "rh"; //$NON-NLS-1$
	
	/**
	 * RH application info namespace
	 */
	String RH_APPLICATION_INFO_XML_NAMESPACE = "http://jazz.net/xmlns/rh/appInfo/1.0/";  //$NON-NLS-1$
	String RH_APPLICATION_INFO_PREFIX = "rhAppInfo";//$NON-NLS-1$

	/**
	 * RH Publish storage area
	 */
	String RH_PUBLISH_INFO_XML_NAMESPACE = "http://jazz.net/xmlns/rh/publishInfo/1.0/";  //$NON-NLS-1$
	String RH_PUBLISH_INFO_PREFIX = "rhPubInfo";//$NON-NLS-1$
	
	/**
	 * RH Meta storage area
	 */
	String RH_META_XML_NAMESPACE = "http://jazz.net/xmlns/rh/meta/1.0/";  //$NON-NLS-1$
	String RH_META_PREFIX = "rhmeta"; //$NON-NLS-1$
	String RH_META_INODE_XML_NAMESPACE = "http://jazz.net/xmlns/rh/meta/inode/1.0/"; //$NON-NLS-1$
	String RH_META_INODE_PREFIX = "rhmInode"; //$NON-NLS-1$
	String RH_META_LEADING_DIMENSION_XML_NAMESPACE = "http://jazz.net/xmlns/rh/meta/ld/1.0/"; //$NON-NLS-1$
	String RH_META_LEADING_DIMENSION_PREFIX = "rhmLD"; //$NON-NLS-1$
	String RH_META_ATTRIBUTE_XML_NAMESPACE = "http://jazz.net/xmlns/rh/meta/attr/1.0/"; //$NON-NLS-1$
	String RH_META_ATTRIBUTE_PREFIX = "rhmAttr"; //$NON-NLS-1$
	String RH_META_CONTENT_PROVIDER_XML_NAMESPACE = "http://jazz.net/xmlns/rh/meta/cp/1.0/"; //$NON-NLS-1$
	String RH_META_CONTENT_PROVIDER_PREFIX = "rhmCP"; //$NON-NLS-1$
	String RH_META_REFERENCE_XML_NAMESPACE = "http://jazz.net/xmlns/rh/meta/ref/1.0/"; //$NON-NLS-1$
	String RH_META_REFERENCE_PROVIDER_PREFIX = "rhmRef"; //$NON-NLS-1$
	/**
	 * Nine namespaces: the base store namespace, the application info and publish info namespaces,
	 * and the meta namespace with its six sub-namespaces. The distribute and impact analysis
	 * namespaces are not listed.
	 */
	String[] RH_META_INTERNAL_NAMESPACES = new String[]{
				IRHConstants.RH_XML_NAMESPACE,
				IRHConstants.RH_APPLICATION_INFO_XML_NAMESPACE,
				IRHConstants.RH_PUBLISH_INFO_XML_NAMESPACE,
				IRHConstants.RH_META_XML_NAMESPACE,
				IRHConstants.RH_META_INODE_XML_NAMESPACE,
				IRHConstants.RH_META_LEADING_DIMENSION_XML_NAMESPACE,
				IRHConstants.RH_META_ATTRIBUTE_XML_NAMESPACE,
				IRHConstants.RH_META_CONTENT_PROVIDER_XML_NAMESPACE,
				IRHConstants.RH_META_REFERENCE_XML_NAMESPACE
				};
	/**
	 * The set copies the array's contents once, at interface initialization, so contains checks do
	 * not scan the array. A later change to an array element does not reach the set.
	 */
	Set<String> RH_META_INTERNAL_NAMESPACES_SET = new HashSet<String>(Arrays.asList(RH_META_INTERNAL_NAMESPACES));
	
	/**
	 * Distribute storage area
	 */
	String RH_DISTRIBUTE_XML_NAMESPACE = "http://jazz.net/xmlns/dm/distribute/1.0/"; //$NON-NLS-1$
	String RH_DISTRIBUTE_PREFIX = "rh_dist"; //$NON-NLS-1$

	/**
	 * Impact analysis storage area
	 */
	String RH_IMPACT_ANALYSIS_XML_NAMESPACE = "http://jazz.net/xmlns/rh/impacAnalysis/1.0/"; //$NON-NLS-1$
	String RH_IMPACT_ANALYSIS_PREFIX = "rhImpactAnalysis"; //$NON-NLS-1$
	
	/**
	 * This value and the next equal RH_IMPACT_ANALYSIS_XML_NAMESPACE, so a lookup by URI cannot
	 * tell the three apart. Only their prefixes differ.
	 */
	String RH_IMPACT_CONFIG_XML_NAMESPACE = "http://jazz.net/xmlns/rh/impacAnalysis/1.0/"; //$NON-NLS-1$
	String RH_IMPACT_PROFILE_XML_NAMESPACE = "http://jazz.net/xmlns/rh/impacAnalysis/1.0/"; //$NON-NLS-1$
	String RH_IMPACT_ANALYSIS_CONFIG_PREFIX = "iaConfig"; //$NON-NLS-1$
	String RH_IMPACT_ANALYSIS_PROFILE_PREFIX = "iaProfile"; //$NON-NLS-1$
	/**
	 * Holds one entry. Because the profile, config and analysis namespaces share a URI, a
	 * membership test on the set matches all three.
	 */
	String[] RH_INTERNAL_NAMESPACES = new String[]{
				RH_IMPACT_PROFILE_XML_NAMESPACE};
	Set<String> RH_INTERNAL_NAMESPACES_SET = new HashSet<String>(Arrays.asList(RH_INTERNAL_NAMESPACES));
	
	/**
	 * Front service constants
	 */	
	String RH_IMPACT_ANALYSIS_FRONT_SERVICE = "impactanalysis"; //$NON-NLS-1$
	/**
	 * The config and profile service names are the same strings as the config and profile store
	 * names further down. For example, "impactconfig" serves as both a service name and a storage
	 * area name.
	 */
	String RH_IMPACT_ANALYSIS_CONFIG_FRONT_SERVICE = "impactconfig"; //$NON-NLS-1$
	String RH_IMPACT_ANALYSIS_PROFILE_FRONT_SERVICE = "impactprofile"; //$NON-NLS-1$
	String RH_DISTRIBUTED_CENTER_FRONT_SERVICE = "distcenter"; //$NON-NLS-1$
	/**
	 * Not part of RH_SERVICES.
	 */
	String RH_IMPACT_ANALYSIS_CONTENT_PACKAGE_SERVICE = "content_package"; //$NON-NLS-1$
	/**
	 * Four front services, with the impact analysis service first and the distributed center
	 * service last.
	 */
	String[] RH_SERVICES = new String[] {
				RH_IMPACT_ANALYSIS_FRONT_SERVICE,
				RH_IMPACT_ANALYSIS_CONFIG_FRONT_SERVICE,
				RH_IMPACT_ANALYSIS_PROFILE_FRONT_SERVICE,
				RH_DISTRIBUTED_CENTER_FRONT_SERVICE};
	
	String RH_DISTRIBUTED_CENTER_FRONT_REQUEST_TYPE = "request"; //$NON-NLS-1$
	String RH_DISTRIBUTED_CENTER_FRONT_REQUEST_TYPE_GET_SERVERS = "getservers"; //$NON-NLS-1$
	
	/**
	 * Storage constants
	 */
	
	String RH_STORAGE_AREA_PREFIX="com.ibm.xtools.rmps."; //$NON-NLS-1$
	

	String RH_IMPACT_ANALYSIS_RESULT_STORE_NAME = "impactresult"; //$NON-NLS-1$
	String RH_IMPACT_ANALYSIS_CONFIG_STORE_NAME = "impactconfig"; //$NON-NLS-1$
	String RH_IMPACT_ANALYSIS_PROFILE_STORE_NAME = "impactprofile"; //$NON-NLS-1$
	
	
	/**
	 * Storage areas
	 */
	
	String RH_IMPACT_ANALYSIS_STORAGE_AREA =  RH_STORAGE_AREA_PREFIX + "impactanalysis"; //$NON-NLS-1$
	/**
	 * Unlike RH_IMPACT_ANALYSIS_STORAGE_AREA, this value and the two below use the bare store name
	 * without RH_STORAGE_AREA_PREFIX. The result is "impactresult", not
	 * "com.ibm.xtools.rmps.impactresult".
	 */
	String RH_IMPACT_ANALYSIS_RESULTS_STORAGE_AREA = RH_IMPACT_ANALYSIS_RESULT_STORE_NAME;

	String RH_IMPACT_ANALYSIS_CONFIG_STORAGE_AREA = RH_IMPACT_ANALYSIS_CONFIG_STORE_NAME;
	String RH_IMPACT_ANALYSIS_PROFILE_STORAGE_AREA = RH_IMPACT_ANALYSIS_PROFILE_STORE_NAME;
	
	/**
	 * Several keys share a value. RELATION_TYPE and INTRA_TYPE are both "ref"; TYPE and
	 * TARGET_TYPE are "type"; NAME and TARGET_NAME are "shortName"; DESCRIPTION and LINK_DESC are
	 * "description"; TOOL and TARGET_TOOL are "tool". Code that puts more than one key of a pair
	 * into the same map overwrites the earlier value.
	 */
	String RELATION_TYPE = "ref";
	String DESCRIPTION = "description";
	String TYPE = "type";
	String NAME = "shortName";
	String SOURCE_URI = "sourceUri";
	String TARGETURI = "targetUri";
	String SOURCE = "source";
	String URI = "elementUri";
	String CONTAINER = "container";
	/**
	 * The public modifier adds nothing on an interface field, so these fields are static final
	 * like the others.
	 */
	public String TOOL = "tool";
	public String TOOL_NAME = "toolName";
	public String LINK_ETAG = "etag";
	public String LINK_TYPE = "link_type";
	public String LINK_LABEL = "link_typeLabel";
	public String TARGET_TYPE = "type";
	public String TARGET_TYPE_LABEL = "typeLabel";
	public String TARGET_NAME = "shortName";
	/**
	 * This key is "target" and differs from TARGETURI, which is "targetUri". The two constants are
	 * not interchangeable.
	 */
	public String TARGET_URI = "target";
	public String LINK_DESC = "description";
	public String INTRA_TYPE = "ref";
	public String LINK_RESOURCE = "link_resource";
	public String TARGET_TOOL = "tool";
	public String LINK_SUBJECT = "subject";
	public String LINK_OBJECT = "object";
	public String LD_URI = "ldURI";
	
	/**
	 * This namespace sits under the dm path rather than the rh path used by the namespaces above.
	 */
	String DM_ANALYSIS_LOCATE_NS = "http://jazz.net/xmlns/dm/locate/1.0/";
	String DM_ANALYSIS_LOCATE_PREFIX = "dmlocate";
    /**
     * Each QName pairs the locate namespace and prefix with a local part. The local parts match
     * the plain strings LOCATE_FILTERS through LOCATE_MULTIVALUE below, which serve where an
     * unqualified name is needed.
     */
    QName QN_LOCATE_FILTERS = new QName(DM_ANALYSIS_LOCATE_NS, "filters", DM_ANALYSIS_LOCATE_PREFIX);
    QName QN_LOCATE_FILTER = new QName(DM_ANALYSIS_LOCATE_NS, "filter", DM_ANALYSIS_LOCATE_PREFIX);
    QName QN_LOCATE_URI = new QName(DM_ANALYSIS_LOCATE_NS, "uri", DM_ANALYSIS_LOCATE_PREFIX);
    QName QN_LOCATE_VALUE = new QName(DM_ANALYSIS_LOCATE_NS, "value", DM_ANALYSIS_LOCATE_PREFIX);
    QName QN_LOCATE_MULTIVALUE = new QName(DM_ANALYSIS_LOCATE_NS, "multivalue", DM_ANALYSIS_LOCATE_PREFIX);
    
    String LOCATE_FILTERS = "filters";
    String LOCATE_FILTER = "filter";
    String LOCATE_URI = "uri";
    String LOCATE_VALUE = "value";
    String LOCATE_MULTIVALUE = "multivalue";


	/**
	 * The nested interface holds the identifier of the impact process operation. Its Actions
	 * interface holds the action strings used with that operation.
	 */
	public interface ProcessOperations {
		/**
		 * The impact process operation
		 */
		static final String IMPACT = "com.ibm.xtools.rh.process.operations.impact";
		/**
		 * Some actions are slash-separated forms of a base action. "request/validate" and
		 * "request/novalidate" extend REQUEST, and "admin/modify" and "admin/delete" extend the
		 * modify and delete actions under an admin path.
		 */
		public interface Actions {
			/**
			 * The process operation action: APPROVE
			 */
			public static final String APPROVE = "approve";
			/**
			 * The process operation action: CREATE
			 */
			public static final String CREATE = "create";
			/**
			 * The process operation action: DELETE
			 */
			public static final String DELETE = "delete";
			/**
			 * The process operation action: MODIFY
			 */
			public static final String MODIFY = "modify";
			/**
			 * The process operation action: REQUEST
			 */
			public static final String REQUEST = "request";
			
			/**
			 * The process operation action: REQUEST/VALIDATE
			 */
			public static final String REQUEST_VALIDATE = "request/validate";
			/**
			 * The process operation action: REQUEST/NOVALIDATE
			 */
			public static final String REQUEST_NO_VALIDATE = "request/novalidate";
			/**
			 * The process operation action: ADMIN/MODIFY
			 */
			public static final String ADMIN_MODIFY = "admin/modify";
			/**
			 * The process operation action: ADMIN/DELETE
			 */
			public static final String ADMIN_DELETE = "admin/delete";
		}
	}
	
}
