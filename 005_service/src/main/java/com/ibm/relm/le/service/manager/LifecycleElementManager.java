/*
 * Singleton registry of lifecycle element definitions, built in memory when the class is
 * initialized. initialize assembles one root holding two folders and four elements, each with its
 * properties and SPARQL queries. It registers every element by id through
 * createLifecycleElementInfo, so the tree and the map share the same objects. Callers walk the
 * tree from getLifecycleElements or look elements up by id. reload clears both structures and
 * rebuilds them.
 */
package com.ibm.relm.le.service.manager;

import com.ibm.relm.le.service.nls.Messages;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the lifecycle element definitions.
 */
public class LifecycleElementManager
{
    /**
     * Created eagerly at class initialization; the constructor it runs performs the first load of
     * definitions.
     */
    private static final LifecycleElementManager INSTANCE = new LifecycleElementManager();

    /**
     * Top-level nodes of the tree; initialize adds one root, once its folders are filled.
     */
    private List<LifecycleElementRoot> rootList;
    /**
     * Maps element id to definition and is filled only by createLifecycleElementInfo, so folders
     * and the root are not in it.
     */
    private Map<String, LifecycleElementInfo> lifecycleElementMap;

    /**
     * Private constructor.
     */
    private LifecycleElementManager()
    {
        // Both collections must exist before reload runs, since reload clears them first and would
        // throw on a null field.
        this.rootList = new LinkedList<LifecycleElementRoot>();
        this.lifecycleElementMap = new HashMap<String, LifecycleElementInfo>();
        reload();
    }
    
    /**
     * Returns the instance of this singleton.
     * 
     * @return instance of the singleton. 
     */
    public static LifecycleElementManager getInstance ()
    {
        return INSTANCE;
    }
    
    /**
     * Loads/Reloads the lifecycle element definitions. 
     */
    public void reload ()
    {
    	// Clearing keeps the same list and map objects, so a caller still holding the list from
    	// getLifecycleElements() sees it emptied and refilled.
    	this.rootList.clear();
    	this.lifecycleElementMap.clear();
    	this.initialize();
    }
    
    private void initialize ()
    {
    	// These ids serve both as map keys and as valueShapeId entries in properties; that is how
    	// a linked property names the element it leads to. For example, System Requirement's
    	// implementedBy names the User Story id.
    	String userReqElementId = "com.ibm.relm.le.lifecycleelement.custom.userrequirement";
    	String sysReqElementId = "com.ibm.relm.le.lifecycleelement.custom.systemrequirement";
    	String userStoryId = "com.ibm.relm.le.lifecycleelement.custom.userstory";
    	String taskId = "com.ibm.relm.le.lifecycleelement.custom.task";
    	
    	// The root's display name is looked up through Messages by key, while the folder and
    	// element names are fixed text.
    	LifecycleElementRoot root = new LifecycleElementRoot("com.ibm.relm.le.lifecycleelement.custom", Messages.getClientString("LifecycleElementService.customElement"));
    	// Elements added to folderInfo below go into this folder until folderInfo is reassigned
    	// for Work Items.
    	LifecycleElementFolder folderInfo = new LifecycleElementFolder("Requirements");
    	root.addChild(folderInfo);
    	
    	String elementId = userReqElementId;
    	String elementName = "User Requirement";
    	List<PropertyInfo> properties = new LinkedList<PropertyInfo>();
    	// Property names line up with variables this element's root query selects: title,
    	// implementedBy, created, creator and Satisfaction. The owner id is the element being
    	// defined.
    	properties.add(new PropertyInfo("title", elementId, Collections.singletonList("string"), null));
    	properties.add(new PropertyInfo("implementedBy", elementId, Collections.singletonList("http://open-service.net/ns/core#Resource"), null));
    	properties.add(new PropertyInfo("created", elementId, Collections.singletonList("http://www.w3.org/2001/XMLSchema#dateTime"), null));
    	properties.add(new PropertyInfo("creator", elementId, Collections.singletonList("http://open-service.net/ns/core#Resource"), null));
    	// The only property here with a valueShapeId, which names System Requirement. Its variable
    	// comes from the custom predicate that the System Requirement child query follows from
    	// source to resource.
    	properties.add(new PropertyInfo("Satisfaction", elementId, Collections.singletonList("http://open-service.net/ns/core#Resource"), Collections.singletonList(sysReqElementId)));
    	// Selects requirements whose instance shape is titled Stakeholder Requirement. Title and
    	// shape must be present, while the OPTIONAL clauses keep a row even when identifier, links
    	// or dates are absent.
    	String rootQuery = "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
    			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
    			"PREFIX oslc: <http://open-services.net/ns/core#>\n" +
    			"PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
    			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
    			"PREFIX oslc_rm: <http://open-services.net/ns/rm#>\n" +
    			"PREFIX oslc_cm: <http://open-services.net/ns/cm#>\n" +
    			"SELECT * WHERE {\n" +
    			"\t?resource rdf:type <http://open-services.net/ns/rm#Requirement> .\n" +
    			"\t?resource dcterms:title ?title  .\n" +
    			"\tOPTIONAL { ?resource dcterms:identifier ?identifier } .\n" +
    			"\tOPTIONAL { ?resource oslc_rm:implementedBy ?implementedBy } .\n" +
    			"\t?resource oslc:instanceShape ?instanceShape  .\t?instanceShape dcterms:title \"Stakeholder Requirement\"^^rdf:XMLLiteral . \n" +
    			"\tOPTIONAL { ?resource <https://tracker.example:9444/rm/types/_EQ-alG46EeKADP_CdeYpWQ> ?Satisfaction } .\n" +
    			"\tOPTIONAL { ?resource dcterms:created ?created } .\n" +
    			"\tOPTIONAL { ?resource dcterms:creator ?creator } .\n" +
    			"}\n";
    	// There is no child query, so getQuery with a non-null sourceId returns null here; no
    	// property in this build links to this element.
    	String childQuery = null;
    	// Registers the element in the map and places it in the Requirements folder.
    	folderInfo.addChild(createLifecycleElementInfo(elementId, elementName, properties, rootQuery, childQuery));

    	elementId = sysReqElementId;
    	elementName = "System Requirement";
    	// A fresh list, so this element does not pick up the previous element's properties.
    	properties = new LinkedList<PropertyInfo>();
    	properties.add(new PropertyInfo("title", elementId, Collections.singletonList("string"), null));
    	// implementedBy links on to User Story, matching the User Story child query, which follows
    	// oslc_rm:implementedBy from a System Requirement source.
    	properties.add(new PropertyInfo("implementedBy", elementId, Collections.singletonList("http://open-service.net/ns/core#Resource"), Collections.singletonList(userStoryId)));
    	properties.add(new PropertyInfo("created", elementId, Collections.singletonList("http://www.w3.org/2001/XMLSchema#dateTime"), null));
    	properties.add(new PropertyInfo("creator", elementId, Collections.singletonList("http://open-service.net/ns/core#Resource"), null));
    	// Same pattern as the User Requirement root query, but filtered to the System Requirement
    	// shape title.
    	rootQuery = "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
    			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
    			"PREFIX oslc: <http://open-services.net/ns/core#>\n" +
    			"PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
    			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
    			"PREFIX oslc_rm: <http://open-services.net/ns/rm#>\n" +
    			"PREFIX oslc_cm: <http://open-services.net/ns/cm#>\n" +
    			"SELECT * WHERE {\n" +
    			"\t?resource rdf:type <http://open-services.net/ns/rm#Requirement> .\n" +
    			"\t?resource dcterms:title ?title  .\n" +
    			"\tOPTIONAL { ?resource dcterms:identifier ?identifier } .\n" +
    			"\t?resource oslc:instanceShape ?instanceShape  .\t?instanceShape dcterms:title \"System Requirement\"^^rdf:XMLLiteral . \n" +
    			"\tOPTIONAL { ?resource dcterms:created ?created } .\n" +
    			"\tOPTIONAL { ?resource dcterms:creator ?creator } .\n" +
    			"\tOPTIONAL { ?resource oslc_rm:implementedBy ?implementedBy } .\n" +
    			"}";
    	// Each row pairs a Stakeholder Requirement ?source, whose variables carry the source_
    	// prefix, with a System Requirement ?resource reached through the predicate bound as
    	// ?Satisfaction above. The bind copies ?resource into ?target, as every child query here
    	// does.
    	childQuery = "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
    			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
    			"PREFIX oslc: <http://open-services.net/ns/core#>\n" +
    			"PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
    			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
    			"PREFIX oslc_rm: <http://open-services.net/ns/rm#>\n" +
    			"PREFIX oslc_cm: <http://open-services.net/ns/cm#>\n" +
    			"SELECT * WHERE {\n" +
    			"\t?source rdf:type <http://open-services.net/ns/rm#Requirement> .\n" +
    			"\t?source dcterms:title ?source_title  .\n" +
    			"\tOPTIONAL { ?source dcterms:identifier ?source_identifier } .\n" +
    			"\tOPTIONAL { ?source oslc_rm:implementedBy ?source_implementedBy } .\n" +
    			"\t?source oslc:instanceShape ?source_instanceShape  .\t?source_instanceShape dcterms:title \"Stakeholder Requirement\"^^rdf:XMLLiteral .\n" +
    			"\tOPTIONAL { ?source <https://tracker.example:9444/rm/types/_EQ-alG46EeKADP_CdeYpWQ> ?source_Satisfaction } .\n" +
    			"\tOPTIONAL { ?source dcterms:created ?source_created } .\n" +
    			"\tOPTIONAL { ?source dcterms:creator ?source_creator } .\n" +
    			" \n" +
    			"\t?source <https://tracker.example:9444/rm/types/_EQ-alG46EeKADP_CdeYpWQ> ?resource .\n" +
    			"\t?resource rdf:type <http://open-services.net/ns/rm#Requirement> .\n" +
    			"\t?resource dcterms:title ?title  .\n" +
    			"\tOPTIONAL { ?resource dcterms:identifier ?identifier } .\n" +
    			"\t?resource oslc:instanceShape ?instanceShape  .\t?instanceShape dcterms:title \"System Requirement\"^^rdf:XMLLiteral .\n" +
    			"\tOPTIONAL { ?resource dcterms:created ?created } .\n" +
    			"\tOPTIONAL { ?resource dcterms:creator ?creator } .\n" +
    			"\tOPTIONAL { ?resource oslc_rm:implementedBy ?implementedBy } .\n" +
    			"\n" +
    			"\tbind (?resource as ?target)\n" +
    			"}\n";
    	folderInfo.addChild(createLifecycleElementInfo(elementId, elementName, properties, rootQuery, childQuery));

    	// Reassigning folderInfo sends the next two elements into Work Items instead of
    	// Requirements.
    	folderInfo = new LifecycleElementFolder("Work Items");
    	root.addChild(folderInfo);
    	
    	elementId = userStoryId;
    	elementName = "User Story";
    	properties = new LinkedList<PropertyInfo>();
    	properties.add(new PropertyInfo("title", elementId, Collections.singletonList("string"), null));
    	// Links a User Story to Task elements through the parent-to-children work-item predicate,
    	// the same one the Task child query follows.
    	properties.add(new PropertyInfo("com_ibm_team_workitem_linktype_parentworkitem_children", elementId, Collections.singletonList("http://open-service.net/ns/core#Resource"), Collections.singletonList(taskId)));
    	// Selects change requests. The FILTER sits outside the OPTIONAL, so an item with no
    	// dcterms:type leaves ?type unbound, the comparison errors and the row is dropped. Only
    	// items typed Use Case remain.
    	rootQuery = "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
    			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
    			"PREFIX oslc: <http://open-services.net/ns/core#>\n" +
    			"PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
    			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
    			"PREFIX oslc_rm: <http://open-services.net/ns/rm#>\n" +
    			"PREFIX oslc_cm: <http://open-services.net/ns/cm#>\n" +
    			"SELECT * WHERE {\n" +
    			"\t?resource rdf:type <http://open-services.net/ns/cm#ChangeRequest> .\n" +
    			"\t?resource dcterms:title ?title  .\n" +
    			"\tOPTIONAL { ?resource dcterms:type ?type } .\tFILTER(str(?type) = \"Use Case\")\n" +
    			"\tOPTIONAL { ?resource <http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/com.ibm.team.workitem.linktype.parentworkitem.children> ?com_ibm_team_workitem_linktype_parentworkitem_children } .\n" +
    			"}\n";
    	// The source side is a System Requirement. Each Use Case change request it names through
    	// oslc_rm:implementedBy comes back as ?resource and ?target.
    	childQuery  = "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
    			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
    			"PREFIX oslc: <http://open-services.net/ns/core#>\n" +
    			"PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
    			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
    			"PREFIX oslc_rm: <http://open-services.net/ns/rm#>\n" +
    			"PREFIX oslc_cm: <http://open-services.net/ns/cm#>\n" +
    			"SELECT * WHERE {\n" +
    			"\t?source rdf:type <http://open-services.net/ns/rm#Requirement> .\n" +
    			"\t?source dcterms:title ?source_title  .\n" +
    			"\tOPTIONAL { ?source dcterms:identifier ?source_identifier } .\n" +
    			"\t?source oslc:instanceShape ?source_instanceShape  .\t?source_instanceShape dcterms:title \"System Requirement\"^^rdf:XMLLiteral .\n" +
    			"\tOPTIONAL { ?source oslc_rm:implementedBy ?source_implementedBy } .\n" +
    			" \n" +
    			"\t?source oslc_rm:implementedBy ?resource .\n" +
    			"\t?resource rdf:type <http://open-services.net/ns/cm#ChangeRequest> .\n" +
    			"\t?resource dcterms:title ?title  .\n" +
    			"\tOPTIONAL { ?resource dcterms:type ?type } .\tFILTER(str(?type) = \"Use Case\") \n" +
    			"\tOPTIONAL { ?resource <http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/com.ibm.team.workitem.linktype.parentworkitem.children> ?com_ibm_team_workitem_linktype_parentworkitem_children } .\n" +
    			"\n" +
    			"\tbind (?resource as ?target)\n" +
    			"}\n";
    	folderInfo.addChild(createLifecycleElementInfo(elementId, elementName, properties, rootQuery, childQuery));
    	
    	elementId = taskId;
    	elementName = "Task";
    	properties = new LinkedList<PropertyInfo>();
    	// Task has only a title and no linked property, so it ends the chain User Requirement,
    	// System Requirement, User Story, Task.
    	properties.add(new PropertyInfo("title", elementId, Collections.singletonList("string"), null));
    	rootQuery = "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
    			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
    			"PREFIX oslc: <http://open-services.net/ns/core#>\n" +
    			"PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
    			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
    			"PREFIX oslc_rm: <http://open-services.net/ns/rm#>\n" +
    			"PREFIX oslc_cm: <http://open-services.net/ns/cm#>\n" +
    			"SELECT * WHERE {\n" +
    			"\t?resource rdf:type <http://open-services.net/ns/cm#ChangeRequest> .\n" +
    			"\t?resource dcterms:title ?title  .\n" +
    			"\tOPTIONAL { ?resource dcterms:type ?type } .\tFILTER(str(?type) = \"Task\") \n" +
    			"}\n";
    	// The source side is a Use Case change request. Each child it names through the
    	// parent-to-children predicate that is typed Task comes back as ?target.
    	childQuery = "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
    			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
    			"PREFIX oslc: <http://open-services.net/ns/core#>\n" +
    			"PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
    			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
    			"PREFIX oslc_rm: <http://open-services.net/ns/rm#>\n" +
    			"PREFIX oslc_cm: <http://open-services.net/ns/cm#>\n" +
    			"SELECT * WHERE {\n" +
    			"\t?source rdf:type <http://open-services.net/ns/cm#ChangeRequest> .\n" +
    			"\t?source dcterms:title ?source_title  .\n" +
    			"\tOPTIONAL { ?source dcterms:type ?source_type } .\tFILTER(str(?source_type) = \"Use Case\")\n" +
    			"\tOPTIONAL { ?source <http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/com.ibm.team.workitem.linktype.parentworkitem.children> ?source_com_ibm_team_workitem_linktype_parentworkitem_children } .\n" +
    			"\n" +
    			"\t?source <http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/com.ibm.team.workitem.linktype.parentworkitem.children> ?resource .\n" +
    			"\t?resource rdf:type <http://open-services.net/ns/cm#ChangeRequest> .\n" +
    			"\t?resource dcterms:title ?title  .\n" +
    			"\tOPTIONAL { ?resource dcterms:type ?type } .\tFILTER(str(?type) = \"Task\")\n" +
    			" \n" +
    			"\tbind (?resource as ?target)\n" +
    			"}\n";
    	folderInfo.addChild(createLifecycleElementInfo(elementId, elementName, properties, rootQuery, childQuery));
    	
    	// The root is added as the last step, once both folders hold their elements.
    	this.rootList.add(root);
    }
    
    /**
     * Every element passes through here, so the tree and the map hold the same object. A repeated
     * id would replace the earlier map entry while both objects stay in the tree.
     */
    private LifecycleElementInfo createLifecycleElementInfo (String id, String name, List<PropertyInfo> properties, String rootQuery, String childQuery)
    {
    	LifecycleElementInfo element = new LifecycleElementInfo(id, name, properties, rootQuery, childQuery);
    	lifecycleElementMap.put(id, element);
    	return element;
    }
    
    /**
     * Retrieves the list of root elements.
     * 
     * @return List of root elements.
     */
    public List<LifecycleElementRoot> getLifecycleElements ()
    {
        // Returns the manager's own list rather than a copy, so it reflects any later reload.
        return rootList;
    }

	/**
	 * Retrieves the list of elements represented by the list of element IDs. 
	 * 
	 * @param ids The list of element IDs for which information is required.
	 * 
	 * @return <code>List</code> of <code>LifecycleElementInfo</code>.
	 */
	public List<LifecycleElementInfo> getLifecycleElements (List<String> ids)
	{
		// Keeps the order of the given ids and skips unknown ids instead of adding null. The
		// result can therefore be shorter than the input, and a repeated id appears twice.
		List<LifecycleElementInfo> infos = new LinkedList<LifecycleElementInfo>();
		for (String id : ids)
		{
			LifecycleElementInfo info = getLifecycleElement(id);
			if (info != null)
			{
				infos.add(info);
			}
		}
		return infos;
	}

	/**
	 * Retrieves the specified lifecycle element. 
	 * 
	 * @param id The lifecycle element ID.
	 * 
	 * @return <code>LifecycleElementInfo</code> for the specified lifecycle element ID or <code>null</code> if not found.
	 */
	public LifecycleElementInfo getLifecycleElement (String id)
	{
		// Returns null for an unknown id, including folder and root ids, which never enter the
		// map.
		return lifecycleElementMap.get(id);
	}
}
