/*
 * Shared string constants for the explorer service: RDF namespace URIs, the local property names
 * read from query, view and folder resources, scope values, HTTP header names, media types and two
 * text templates. QUERY_ALL_RESOURCES is a SPARQL SELECT preceded by #!Label and #!Format
 * directive lines, one pair per displayed column. It returns every typed resource with its
 * optional identifier, title, short title and modified date, sorted by type then identifier.
 * BLANK_CONFIG_CONTENT is a view XML document with positional placeholders %1$s to %5$s for id,
 * name, parent UUID, scope and owner, so String.format must receive the arguments in exactly that
 * order; OWNER_ELEMENT takes a single %s.
 */
package com.ibm.relm.explorer.service.internal;

/**
 * Declared as an interface, so every field is implicitly public, static and final, and
 * implementing classes can use the names unqualified.
 */
public interface Constants {
	
	// UI context and HTTP client parameter name
	String RELM_UI_CONTEXT = "relmui";
	/**
	 * Parameter key under which an HTTP client is passed; it is a different string from
	 * RELM_UI_CONTEXT above.
	 */
	String HTTP_CLIENT_PARAM_NAME = "relmuihttpclient";

	// Namespaces
	String NAMESPACE_DC	= "http://purl.org/dc/terms/";
	String NAMESPACE_RDF	= "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	String NAMESPACE_RDFS	= "http://www.w3.org/2000/01/rdf-schema#";
	String NAMESPACE_OSLC_CORE	= "http://open-services.net/ns/core#";
	String NAMESPACE_JSF	= "http://jazz.net/xmlns/foundation/1.0/";
	String NAMESPACE_XSD   = "http://www.w3.org/2001/XMLSchema#";
	/**
	 * The view, query and folder vocabularies each have their own namespace, so identical local
	 * names such as scope resolve to different properties depending on the namespace they are
	 * joined with.
	 */
	String NAMESPACE_RELM_VIEW   = "http://relm.ibm.com/view/0.9/";
	String NAMESPACE_RELM_QUERY   = "http://relm.ibm.com/query/0.9/";
	String NAMESPACE_RELM_FOLDER   = "http://relm.ibm.com/folder/0.9/";	

	/**
	 * Short prefix to pair with NAMESPACE_RELM_VIEW wherever that namespace is written in prefixed
	 * form.
	 */
	String NAMESPACE_RELM_VIEW_PREFIX = "relmview";

	// Common Properties
	String TYPE = "type";
	String RDFS_LABEL = "label";
	String DC_IDENTIFIER = "identifier";
	String DC_TITLE = "title";
	String DC_DESCRIPTION = "description";
	String DC_CREATOR = "creator";
	String DC_CONTRIBUTOR = "contributor";
	String DC_MODIFIED = "modified";

	// Query Properties
	String RELM_QUERY_SPARQL = "sparql";
	String RELM_QUERY_PARAMETER = "parameter";
	String RELM_QUERY_PARAMETERIZED_QUERY = "parameterized_query";
	String RELM_QUERY_PARAMETER_CLASS = "parameterClass";
	String RELM_QUERY_PARAMETER_NAME = "parameterName";
	String RELM_QUERY_PARAM = "param";
	String RELM_QUERY_SCOPE = "scope";
	String RELM_QUERY_OWNEDBY = "ownedBy";
	String RELM_QUERY_PARENTUUID = "parentUuid";
	
	// View Properties
	String RELM_VIEW_SCOPE = "scope";
	String RELM_VIEW_OWNEDBY = "ownedBy";
	String RELM_VIEW_QUERYTEMPLATE = "queryTemplate";
	String RELM_VIEW_LAYOUT = "layout";
	String RELM_VIEW_TARGET = "target";
	String RELM_VIEW_HOVER = "hover";
	String RELM_VIEW_ACTIONS = "actions";
	String RELM_VIEW_STATUS = "status";
	String RELM_VIEW_RESOURCE = "resource";
	String RELM_VIEW_COMPONENT = "component";
	String RELM_VIEW_COMPONENTS = "components";
	String RELM_VIEW_LINK = "link";
	String RELM_VIEW_TYPE = "type";
	String RELM_VIEW_CONNECTIONS = "connections";
	String RELM_VIEW_BACKGROUND = "background";
	String RELM_VIEW_PARAM = "param";
	String RELM_VIEW_PARENTUUID = "parentUuid";
	
	/**
	 * Local name of rdf:value, to be joined with NAMESPACE_RDF.
	 */
	String RDF_VALUE = "value";
	
	// Folder Properties
	String RELM_FOLDER_SCOPE = "scope";
	String RELM_FOLDER_OWNEDBY = "ownedBy";
	String RELM_FOLDER_FUNCTION = "function";	
	String RELM_FOLDER_PARENTUUID = "parentUuid";
	String RELM_FOLDER_PROCESSAREAUUID = "processAreaUuid";
	
	/**
	 * The two values the scope properties above can hold.
	 */
	String SCOPE_PERSONAL = "personal";
	String SCOPE_SHARED = "shared";

	// Headers
	String SECURITY_CONTEXT_HEADER = "X-Jazz-Owning-Context";
	String X_OAUTH_AUTHORIZATION_URL = "X-jazz-web-oauth-url";

	// Mime Types
	String CT_SPARQL_RESULT_XML = "application/sparql-results+xml";
	String CT_SPARQL_RESULT_JSON = "application/sparql-results+json";
	String CT_SPARQL_RESULT_CSV = "text/csv";
	String OSLC_COMPACT_XML = "application/x-oslc-compact+xml";
	String JAZZ_COMPACT_RENDERING = "application/x-jazz-compact-rendering";
	String CT_APPLICATION_XML = "application/xml";
	String CT_APPLICATION_RDF_XML = "application/rdf+xml";
	
	// All Resources query
	String	QUERY_ALL_RESOURCES	= "#!Label Title \n"+
																"#!Label Type \n"+
																"#!Label Identifier \n"+
																"#!Label Modified \n"+
																"#!Format ?{resource:link:?shortTitle: ?title} \n"+
																"#!Format ?{type:uri:prefixed} \n"+
																"#!Format ?{id} \n"+
																"#!Format ?{modified} \n"+
																"\n"+
																"PREFIX dcterms: <http://purl.org/dc/terms/> \n"+
																"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n"+
																"PREFIX oslc: <http://open-services.net/ns/core#> \n"+
																"\n"+
																"SELECT ?resource ?type ?id ?shortTitle ?title ?modified\n"+
																"WHERE {\n"+
																"	?resource \n"+
																"		rdf:type ?type .\n"+
																"	OPTIONAL { ?resource dcterms:identifier ?id . }\n"+
																"	OPTIONAL { ?resource dcterms:title ?title . }\n"+
																"	OPTIONAL { ?resource oslc:shortTitle ?shortTitle . }\n"+
																"	OPTIONAL { ?resource dcterms:modified ?modified . }\n"+
																"}\n"+
																"ORDER BY ASC(?type) ASC(?id)";
	
	/**
	 * Fixed identifier string for a diagram that has not yet been given its own id.
	 */
	String NEW_DIAGRAM_DEFAULT_ID = "new-diagram";
	
	// Blank view template
	String BLANK_CONFIG_CONTENT = "<view xmlns=\"http://relm.ibm.com/view/0.9/\"> \n"+
									"	<id>%1$s</id> \n"+
									"	<name>%2$s</name>\n"+	// view name
									"	<parentUUID>%3$s</parentUUID> \n"+
									"	<scope>%4$s</scope> \n"+			// Scope
									"	<ownedBy>%5$s</ownedBy> \n"+		// Owned By
									"	<queryTemplate id=\"sampleQuery\">\n" + 
									"	<query><![CDATA[ \n" + 
									"	PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
									"	PREFIX oslc: <http://open-services.net/ns/core#>\n" +
									"	PREFIX oslc_rm: <http://open-services.net/ns/rm#>\n" +
									"	PREFIX oslc_cm: <http://open-services.net/ns/cm#>\n" +
									"	PREFIX oslc_qm: <http://open-services.net/ns/qm#>\n" +
									"	PREFIX oslc_am: <http://open-services.net/ns/am#>\n" +
									"	SELECT *\n" + 
									"	WHERE {\n" + 
									"		?resource dcterms:identifier ?identifier ;\n" + 
									"				dcterms:title ?title ;\n" + 
									"				oslc:shortTitle ?shortTitle .\n" + 
									"			OPTIONAL {\n" + 
									"				?resource\n" + 
									"					oslc_cm:inprogress ?status_inprogress ;\n" + 
									"					oslc_cm:fixed ?status_fixed ;\n" + 
									"					oslc_cm:closed ?status_closed ;\n" + 
									"					oslc_cm:status ?status .\n" + 
									"			}\n" + 
									"		?resource a ?type\n" + 
									"	}\n" + 
									"	LIMIT 40\n" + 
									"	]]>\n" + 
									"	</query></queryTemplate>\n" + 
									"	<resource id=\"product\" name=\"Product\">\n" + 
									"		<target>\n" + 
									"			<prop name=\"type\" value=\"http://jazz.net/ns/pd#ConfigurationVersion\"/>\n" + 
									"		</target>\n" + 
									"		<target>\n" + 
									"			<prop name=\"type\" value=\"http://jazz.net/ns/pd#ItemVersion\"/>\n" + 
									"		</target>\n" + 
									"		<component type=\"productNode\"/>\n" + 
									"	</resource>\n" + 
									"	<resource id=\"requirement\" name=\"Requirement\">\n" + 
									"		<target>\n" + 
									"			<prop name=\"type\" value=\"http://open-services.net/ns/rm#Requirement\"/>\n" + 
									"		</target>\n" + 
									"		<component type=\"requirementNode\"/>\n" + 
									"	</resource>\n" + 
									"	<resource id=\"changerequest\" name=\"Change Request\">\n" + 
									"		<target>\n" + 
									"			<prop name=\"type\" value=\"http://open-services.net/ns/cm#ChangeRequest\"/>\n" + 
									"		</target>\n" + 
									"		<component type=\"taskNode\"/>\n" + 
									"	</resource>\n" + 
									"	<resource id=\"testplan\" name=\"Test Plan\">\n" + 
									"		<target>\n" + 
									"			<prop name=\"type\" value=\"http://open-services.net/ns/qm#TestPlan\"/>\n" + 
									"		</target>\n" + 
									"		<component type=\"testPlanNode\"/>\n" + 
									"	</resource>\n" + 
									"	<resource id=\"testcase\" name=\"Test Case\">\n" + 
									"		<target>\n" + 
									"			<prop name=\"type\" value=\"http://open-services.net/ns/qm#TestCase\"/>\n" + 
									"		</target>\n" + 
									"		<component type=\"testCaseNode\"/>\n" + 
									"	</resource>\n" + 
									"	<resource id=\"person\" name=\"Person\">\n" + 
									"		<target>\n" + 
									"			<prop name=\"type\" value=\"Set Person Type\"/>\n" + 
									"		</target>\n" + 
									"		<component type=\"personNode\"/>\n" + 
									"	</resource>\n" + 
									"	<resource id=\"diagram\" name=\"Diagram\">\n" + 
									"		<target>\n" + 
									"			<prop name=\"type\" value=\"http://jazz.net/ns/dm/diagram#Diagram\"/>\n" + 
									"		</target>\n" + 
									"		<component type=\"diagramNode\"/>\n" + 
									"	</resource>\n" + 
									"	<resource id=\"default\" name=\"Default\">\n" + 
									"		<component type=\"simpleResourceNode\"/>\n" + 
									"	</resource>\n" + 
									"	<connection>\n" + 
									"		<links>\n" + 
									"		</links>\n" + 
									"	</connection>\n" + 
									"</view>\n";
	
	// Owner element
	String OWNER_ELEMENT = "<owner>%s</owner>";
}
