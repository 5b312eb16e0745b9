/*
 * Keeps view configurations as XML documents in a remote storage area and finds them with SPARQL
 * sent to a query service. Reads GET a document, parse it into a DOM and turn stored JPI values in
 * ownedBy and in product or artifact params back into URLs. Saves convert those values to JPI in
 * place, then POST a new document or PUT over an existing one. Listing methods pick a query
 * template by parent folder, scope and filter, and fill its %s slots in order with replaceFirst.
 * Two statics are shared by every request: the index-specification flag and the last Last-Modified
 * value.
 */
package com.ibm.relm.explorer.service.view.config;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.ibm.relm.explorer.service.JFSStorageUtil;
import com.ibm.relm.explorer.service.folder.FolderInfo;
import com.ibm.relm.explorer.service.folder.JFSFolderStore;
import com.ibm.relm.explorer.service.jfs.JFSUtil;
import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.relm.explorer.service.query.QueryUtil;
import com.ibm.relm.frontservice.MissingProjectIdException;
import com.ibm.relm.frontservice.ProcessSecurityData;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpPreconditionFailedException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.query.results.QueryResultsFactory;
import com.ibm.team.jfs.app.xml.util.XmlDocument;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsDeleteRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPutRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton store behind IConfigStore. The constructor is private and the one instance is built
 * when the class loads, so all callers share the static query state below.
 */
public class JFSXMLConfigStore implements IConfigStore {
	private static Log logger = LogFactory.getLog(JFSXMLConfigStore.class);
	private static JFSXMLConfigStore _instance = new JFSXMLConfigStore();
	/**
	 * Last-Modified header from the most recent save or delete made through this class, by any
	 * user. It starts as null and every query built by executeJfsQuery passes it on.
	 */
	private static String lastModified = null;
	/**
	 * Becomes true only after this class posts the index specification itself. When the check
	 * query finds a specification that is already registered, the method returns without setting
	 * it, so in that case every unforced call runs the check query again.
	 */
	private static boolean specDeployed = false;
	/**
	 * Compared with equalsIgnoreCase wherever a scope is tested, so "Shared" also selects the
	 * shared branches.
	 */
	private static String SCOPE_SHARED = "shared";
	
	/**
	 * Head of a query on one view's name, creator, created and modified values. It ends in an open
	 * ';' so that SPARQL_TEMPLATE_2 or SPARQL_TEMPLATE_3 can close the pattern. queryConfig joins
	 * this with SPARQL_TEMPLATE_2.
	 */
	private static final String SPARQL_TEMPLATE_1 =
			 "PREFIX dcterms: <http://purl.org/dc/terms/>\n"
			+"PREFIX jfs: <http://jazz.net/xmlns/foundation/1.0/>\n"
			+"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
			+"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"
			+"PREFIX relmview: <http://relm.ibm.com/view/0.9/>\n"
			+"SELECT ?uri ?title ?description ?creator ?modified ?created ?scope ?owner \n"
			+"WHERE {\n"
			+"\t?uri\n"
			+"       relmview:name ?title ;\n"
			+"\t\tdcterms:creator ?creator ;\n"
			+"\t\tdcterms:created ?created ;\n"
			+"\t\tdcterms:modified ?modified ;\n"
			;
	
	private static final String SPARQL_TEMPLATE_2 =
			   "    OPTIONAL { \t?uri relmview:description ?description . }\n"
			+"}"
			;
	/**
	 * Puts description, scope and owner inside one OPTIONAL group, so none of the three binds
	 * unless all three are present on the view.
	 */
	private static final String SPARQL_TEMPLATE_3 =
			   "    OPTIONAL { \t?uri relmview:description ?description ; \n"
			  +"relmview:scope ?scope ; \n"
			  +"relmview:ownedBy ?owner . }\n"
			  +"}"
			;	
	/**
	 * Two %s slots, in this order: the user's IRI for the personal root, then the project area id.
	 * First it picks root folders (empty parentUuid) that are either the user's personal root or
	 * any shared root, and whose processAreaUuid is the given id or empty. The * path then walks
	 * from each root down through every descendant folder, root included. A view matches when its
	 * parentUUID equals that folder's identifier as a plain string. Rows come sorted by title.
	 */
	private static final String SPARQL_FOR_BOTH_PERSONAL_AND_SHARED =
			 "PREFIX dcterms: <http://purl.org/dc/terms/>\n"
			+"PREFIX jfs: <http://jazz.net/xmlns/foundation/1.0/>\n"
			+"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
			+"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"
			+"PREFIX relmview: <http://relm.ibm.com/view/0.9/>\n"
			+"SELECT ?uri ?title ?description ?creator ?modified ?created ?scope ?owner ?viewid ?parentUUID \n" 
			+"WHERE {\n"
			+"{ \n" 
			+"?rootFolder \n"
			+"\t\trelmview:ownedBy <%s> ; \n" 
			+"\t\trelmview:parentUuid \"\"^^xsd:string ; \n" 
			+"\t\trelmview:scope \"personal\"^^xsd:string . \n"
			+"} UNION { \n"
			+"?rootFolder \n"
			+"\t\trelmview:scope \"shared\"^^xsd:string ; \n" 
			+"\t\trelmview:parentUuid \"\"^^xsd:string . \n" 
			+"} \n"
			+"{ \n" 
			+"?rootFolder \n"  
			+"\t\trelmview:processAreaUuid \"%s\"^^xsd:string .\n" 
			+"} UNION { \n"
			+"?rootFolder \n" 
			+"\t\trelmview:processAreaUuid \"\"^^xsd:string .\n" 
			+"} \n" 
			+"?rootFolder (dcterms:identifier/^relmview:parentUuid)* ?folder . \n"
			+"?folder dcterms:identifier ?fid. \n" 
			+"BIND ( str(?fid) as ?parentUUID ) \n"
			+"\t?uri\n"
			+"       relmview:parentUUID ?parentUUID ; \n" 
			+"relmview:id ?viewid ; \n" 
			+"relmview:name ?title ;\n"
			+"\t\tdcterms:creator ?creator ;\n"
			+"\t\tdcterms:created ?created ;\n"
			+"\t\tdcterms:modified ?modified ;\n"
			+"    OPTIONAL { \t?uri relmview:description ?description ; \n"
			+"relmview:scope ?scope ; \n" 
			+"relmview:ownedBy ?owner . }\n"
			+"}ORDER BY ASC(?title)"
			;
	/**
	 * Same text as SPARQL_TEMPLATE_1 followed by SPARQL_TEMPLATE_2, with ?uri still a variable.
	 */
	private static final String SPARQL_FOR_A_RESOURCE = 
			 "PREFIX dcterms: <http://purl.org/dc/terms/>\n"
			+"PREFIX jfs: <http://jazz.net/xmlns/foundation/1.0/>\n"
			+"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
			+"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"
			+"PREFIX relmview: <http://relm.ibm.com/view/0.9/>\n"
			+"SELECT ?uri ?title ?description ?creator ?modified ?created ?scope ?owner \n"
			+"WHERE {\n"
			+"\t?uri\n"
			+"       relmview:name ?title ;\n"
			+"\t\tdcterms:creator ?creator ;\n"
			+"\t\tdcterms:created ?created ;\n"
			+"\t\tdcterms:modified ?modified ;\n"
			+"    OPTIONAL { \t?uri relmview:description ?description . }\n"
			+"}"
		    ;
	/**
	 * Fragments are joined with no newlines, so each one ends in a space or ';'. The ?uri block
	 * stays open for one scope, parent or owner fragment. The SPARQL grammar accepts a trailing
	 * ';' before OPTIONAL, which lets that fragment end the block.
	 */
	private static final String SPARQL_QUERY_BEGIN =
			"PREFIX dcterms: <http://purl.org/dc/terms/>" 
			+"PREFIX jfs: <http://jazz.net/xmlns/foundation/1.0/>" 
			+"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" 
			+"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>" 
			+"PREFIX relmview: <http://relm.ibm.com/view/0.9/>" 
			+"SELECT ?uri ?title ?description ?ownedBy ?created ?creator ?modified ?parentUUID ?scope "
			+"WHERE { "  
			+"\t?uri a relmview:view ; "  
		    +"      relmview:name ?title ; " 
			+"       dcterms:created ?created ; " 
			+"       dcterms:creator ?creator ; " 
			+"       dcterms:modified ?modified ; "
			;	
	/**
	 * Plain-literal slot. The caller's scope text must match the stored value exactly, case
	 * included.
	 */
	private static final String SPARQL_QUERY_SCOPE ="\t\trelmview:scope \"%s\" ; " ;
	private static final String SPARQL_QUERY_PARENTUUID ="\t\trelmview:parentUUID \"%s\" ; " ;
	/**
	 * IRI slot. Callers fill it with the user's JPI form, because saveConfig stores ownedBy as
	 * JPI.
	 */
	private static final String SPARQL_QUERY_OWNEDBY ="\t\trelmview:ownedBy <%s> ; " ;
	private static final String SPARQL_QUERY_OPTIONAL_DESCRIPTION =						   
			  "       OPTIONAL { ?uri relmview:description ?description . } " 			
			;
	private static final String SPARQL_QUERY_OPTIONAL_OWNEDBY =						   
			  "       OPTIONAL { ?uri relmview:ownedBy ?ownedBy . } " 			
			;
	/**
	 * In the by-parent queries this binds ?parentUUID again from the same property, so the fixed
	 * parent value also appears as an output column.
	 */
	private static final String SPARQL_QUERY_OPTIONAL_PARENTUUID =						   
			  "\t\tOPTIONAL { ?uri relmview:parentUUID ?parentUUID . } " 			
			;
	private static final String SPARQL_QUERY_OPTIONAL_SCOPE =						   
			  "\tOPTIONAL { ?uri relmview:scope ?scope. } " 			
			;	
	private static final String SPARQL_QUERY_WITH_PARENTUUID =						   
			  "\t\tFILTER (bound(?parentUUID)) " 			
			;
	/**
	 * Selects floating views, meaning views with no parentUUID element at all.
	 */
	private static final String SPARQL_QUERY_NOT_PARENTUUID =						   
			  "\t\tFILTER (!bound(?parentUUID)) " 			
			;
	/**
	 * Two slots, both filled with the same filter text. It is used as a case-insensitive regex
	 * pattern, so metacharacters in the filter act as regex. When a view has no description, the
	 * right side is an error. The filter then passes only if the title matches.
	 */
	private static final String SPARQL_QUERY_FILTER =	
			  "\t\tFILTER (regex (str(?title), \"%s\", \"i\") || regex (str(?description), \"%s\", \"i\")) " 			
			 ;
	private static final String SPARQL_QUERY_END =
			 "   }"	 
			;
	
	/**
	 * Finds a root folder (empty parentUuid) of the given scope that belongs to no project area
	 * (empty processAreaUuid). It ends in ';' so that SPARQL_QUERY_OWNEDBY can be inserted for
	 * personal roots before SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT2 closes it.
	 */
	private static final String SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT1 =
			"PREFIX dcterms: <http://purl.org/dc/terms/>" 
					+"PREFIX jfs: <http://jazz.net/xmlns/foundation/1.0/>" 
					+"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" 
					+"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>" 
					+"PREFIX relmview: <http://relm.ibm.com/view/0.9/>" 
					+"SELECT ?uri ?title ?description ?ownedBy ?created ?creator ?modified ?parentUUID ?scope "
					+"WHERE { "  
					+"\t?root a relmview:Folder ;"
					+"\t\trelmview:parentUuid \"\"^^xsd:string ;"
					+"\t\trelmview:scope \"%s\"^^xsd:string ; " 		
					+"\t\trelmview:processAreaUuid \"\"^^xsd:string ;" 		
					;
	
	/**
	 * Closes the root pattern by capturing its identifier. It then matches only views whose
	 * parentUUID is that root's id, which means direct children of the root and no deeper folders.
	 */
	private static final String SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT2 =
			"\t\tdcterms:identifier ?fid ."
			+"BIND ( str(?fid) as ?pid ) \n"		
			+"\t?uri a relmview:view ;"	
			+"\t\t  relmview:parentUUID ?pid ;"  
		    +"       relmview:name ?title ; " 
			+"       dcterms:created ?created ; " 
			+"       dcterms:creator ?creator ; " 
			+"       dcterms:modified ?modified ; "
			;	
	
	/**
	 * Slots in order: scope, owner IRI. Result: the user's personal views that have no parent
	 * folder.
	 */
	private static final String ALL_FLOATING_SPARQL_QUERY_FOR_PERSONAL = 
			SPARQL_QUERY_BEGIN
			+SPARQL_QUERY_SCOPE
			+SPARQL_QUERY_OWNEDBY
			+SPARQL_QUERY_OPTIONAL_DESCRIPTION
			+SPARQL_QUERY_OPTIONAL_OWNEDBY
			+SPARQL_QUERY_OPTIONAL_PARENTUUID
			+SPARQL_QUERY_OPTIONAL_SCOPE
			+SPARQL_QUERY_NOT_PARENTUUID
			+SPARQL_QUERY_END
			;
	/**
	 * Slots in order: scope, owner IRI, filter, filter.
	 */
	private static final String ALL_FLOATING_SPARQL_QUERY_FOR_PERSONAL_FILTER =
					SPARQL_QUERY_BEGIN
			+SPARQL_QUERY_SCOPE
			+SPARQL_QUERY_OWNEDBY
			+SPARQL_QUERY_OPTIONAL_DESCRIPTION
			+SPARQL_QUERY_OPTIONAL_OWNEDBY
			+SPARQL_QUERY_OPTIONAL_PARENTUUID
			+SPARQL_QUERY_OPTIONAL_SCOPE
			+SPARQL_QUERY_NOT_PARENTUUID
			+SPARQL_QUERY_FILTER
			+SPARQL_QUERY_END
			;	
	/**
	 * One slot, the scope. Any owner is accepted.
	 */
	private static final String ALL_FLOATING_SPARQL_QUERY_FOR_SHARED = 
					SPARQL_QUERY_BEGIN
		       +SPARQL_QUERY_SCOPE
			   +SPARQL_QUERY_OPTIONAL_DESCRIPTION
			   +SPARQL_QUERY_OPTIONAL_OWNEDBY
			   +SPARQL_QUERY_OPTIONAL_PARENTUUID
			   +SPARQL_QUERY_OPTIONAL_SCOPE
			   +SPARQL_QUERY_NOT_PARENTUUID
			   +SPARQL_QUERY_END
			;
	/**
	 * Slots in order: scope, filter, filter.
	 */
	private static final String ALL_FLOATING_SPARQL_QUERY_FOR_SHARED_FILTER =
					SPARQL_QUERY_BEGIN	
		 +SPARQL_QUERY_SCOPE
		 +SPARQL_QUERY_OPTIONAL_DESCRIPTION
		 +SPARQL_QUERY_OPTIONAL_OWNEDBY
		 +SPARQL_QUERY_OPTIONAL_PARENTUUID
		 +SPARQL_QUERY_OPTIONAL_SCOPE
		 +SPARQL_QUERY_NOT_PARENTUUID		 							 
		 +SPARQL_QUERY_FILTER
		 +SPARQL_QUERY_END
		;	
	/**
	 * One slot, the parent folder id. SPARQL_QUERY_OPTIONAL_PARENTUUID rebinds the variable, so
	 * the bound() filter holds for every row that passed the fixed parent pattern.
	 */
	private static final String DEFAULT_SPARQL_QUERY_BY_PARENT = 
					SPARQL_QUERY_BEGIN
			   +SPARQL_QUERY_PARENTUUID
			   +SPARQL_QUERY_OPTIONAL_DESCRIPTION
			   +SPARQL_QUERY_OPTIONAL_OWNEDBY
			   +SPARQL_QUERY_OPTIONAL_PARENTUUID
			   +SPARQL_QUERY_OPTIONAL_SCOPE		
			   +SPARQL_QUERY_WITH_PARENTUUID					   
			   +SPARQL_QUERY_END;		    
	/**
	 * Slots in order: parent folder id, filter, filter.
	 */
	private static final String DEFAULT_SPARQL_QUERY_BY_PARENT_FILTER =
					SPARQL_QUERY_BEGIN
			   +SPARQL_QUERY_PARENTUUID
			   +SPARQL_QUERY_OPTIONAL_DESCRIPTION
			   +SPARQL_QUERY_OPTIONAL_OWNEDBY
			   +SPARQL_QUERY_OPTIONAL_PARENTUUID
			   +SPARQL_QUERY_OPTIONAL_SCOPE
			   +SPARQL_QUERY_FILTER
			   +SPARQL_QUERY_WITH_PARENTUUID					   
			   +SPARQL_QUERY_END;  	   		
	/**
	 * One slot, the scope of the non-project root.
	 */
	private static final String DEFAULT_SPARQL_SHARED_QUERY_UNDER_NONPA = 
					SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT1
			+SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT2		   
			 +SPARQL_QUERY_OPTIONAL_DESCRIPTION
			 +SPARQL_QUERY_OPTIONAL_OWNEDBY
			 +SPARQL_QUERY_OPTIONAL_PARENTUUID
			 +SPARQL_QUERY_OPTIONAL_SCOPE
			 +SPARQL_QUERY_END
			;
	/**
	 * Slots in order: scope, filter, filter.
	 */
	private static final String DEFAULT_SPARQL_SHARED_QUERY_UNDER_NONPA_FILTERED =
					SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT1
					+SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT2	
					 +SPARQL_QUERY_OPTIONAL_DESCRIPTION
					 +SPARQL_QUERY_OPTIONAL_OWNEDBY
					 +SPARQL_QUERY_OPTIONAL_PARENTUUID
					 +SPARQL_QUERY_OPTIONAL_SCOPE
					 +SPARQL_QUERY_FILTER					 				
					 +SPARQL_QUERY_END
					;	
	/**
	 * Slots in order: scope, owner IRI. SPARQL_QUERY_OWNEDBY sits inside the root-folder pattern,
	 * so it limits the root folder, not the views.
	 */
	private static final String DEFAULT_SPARQL_PERSONAL_QUERY_UNDER_NONPA = 
					SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT1
					+SPARQL_QUERY_OWNEDBY
					+SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT2					
					 +SPARQL_QUERY_OPTIONAL_DESCRIPTION
					 +SPARQL_QUERY_OPTIONAL_OWNEDBY
					 +SPARQL_QUERY_OPTIONAL_PARENTUUID
					 +SPARQL_QUERY_OPTIONAL_SCOPE
					 +SPARQL_QUERY_END
					;
	/**
	 * Slots in order: scope, owner IRI, filter, filter.
	 */
	private static final String DEFAULT_SPARQL_PERSONAL_QUERY_UNDER_NONPA_FILTERED =
					SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT1
					+SPARQL_QUERY_OWNEDBY
					+SPARQL_QUERY_BEGIN_FOR_NONPA_ROOT2				
		             +SPARQL_QUERY_OPTIONAL_DESCRIPTION
					 +SPARQL_QUERY_OPTIONAL_OWNEDBY
					 +SPARQL_QUERY_OPTIONAL_PARENTUUID
					 +SPARQL_QUERY_OPTIONAL_SCOPE
					 +SPARQL_QUERY_FILTER					 				
					 +SPARQL_QUERY_END
					;		
	/**
	 * One IRI slot holding the storage area's front URI in JPI form. Any row means an index
	 * specification is already attached to that area.
	 */
	final static String specQuery = "PREFIX dcterms: <http://purl.org/dc/terms/>"
				            +"PREFIX jfs: <http://jazz.net/xmlns/foundation/1.0/>"
		                    + "SELECT ?uri "
				            + "WHERE { "
				            + "\t?uri a jfs:IndexSpecification ;"
				            + "       dcterms:isPartOf <%s> ."
				            + "   }"
			                ;
	/**
	 * Index specification posted to the storage area. It declares id, name, description, ownedBy,
	 * scope and parentUUID as indexed properties in the view namespace, and the queries in this
	 * class match on those properties. rdf:about is empty, so it describes the posted document
	 * itself.
	 */
	final static String spec=
			"<idx:IndexSpecification xmlns:idx=\"http://jazz.net/xmlns/foundation/1.0/\""
		  + "\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
		  + "\tidx:namespace=\"http://relm.ibm.com/view/0.9/\""
		  + "\trdf:about=\"\">"
		  + "\t<idx:index>"
		  + "\t\t<idx:Property idx:anchor=\"//id\" idx:object=\".\" />"
		  + "\t</idx:index>"
		  + "\t<idx:index>"
		  + "\t\t<idx:Property idx:anchor=\"//name\" idx:object=\".\" />"
		  + "\t</idx:index>"	
		  + "\t<idx:index>"
		  + "\t\t<idx:Property idx:anchor=\"//description\" idx:object=\".\" />"
		  + "\t</idx:index>"
		  + "\t<idx:index>"
		  + "\t\t<idx:Property idx:anchor=\"//ownedBy\" idx:object=\".\" />"
		  + "\t</idx:index>"			
		  + "\t<idx:index>"
		  + "\t\t<idx:Property idx:anchor=\"//scope\" idx:object=\".\" />"
		  + "\t</idx:index>"	
		  + "\t<idx:index>"
		  + "\t\t<idx:Property idx:anchor=\"//parentUUID\" idx:object=\".\" />"
		  + "\t</idx:index>"			
		  + "</idx:IndexSpecification>"
		;
	/**
	 * One slot, the view id. strdt turns the view's plain parentUUID into xsd:string so it can
	 * equal the folder's typed identifier. The * path then climbs parentUuid links to a root with
	 * an empty parentUuid. A view whose folder chain never reaches such a root does not count.
	 */
	private static final String SPARQL_QUERY_FOR_VIEWID =
			"PREFIX dcterms: <http://purl.org/dc/terms/>" 
					+"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>" 
					+"PREFIX relmview: <http://relm.ibm.com/view/0.9/>"
					+"SELECT ?uri "
					+"WHERE { "
					+"\t?uri relmview:id \"%s\" ;"
					+"\trelmview:parentUUID ?pid."
					+"BIND (strdt(?pid, xsd:string) as ?id) "
					+"?parent dcterms:identifier ?id ."
					+"?parent  (relmview:parentUuid/^dcterms:identifier)* ?rootFolder ."
					+"?rootFolder relmview:parentUuid \"\"^^xsd:string ." 
					+"   }"
			;			
	/**
	 * Same as SPARQL_QUERY_FOR_VIEWID plus a second slot, an IRI, which drops that one view from
	 * the matches. Slots in order: id, IRI.
	 */
	private static final String SPARQL_QUERY_FOR_VIEWID_EXCLUDE_ITSELF =
			"PREFIX dcterms: <http://purl.org/dc/terms/>" 
					+"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>" 
					+"PREFIX relmview: <http://relm.ibm.com/view/0.9/>"
					+"SELECT ?uri "
					+"WHERE { "
					+"\t?uri relmview:id \"%s\" ;"
					+"\trelmview:parentUUID ?pid."
					+"BIND (strdt(?pid, xsd:string) as ?id) "
					+"?parent dcterms:identifier ?id ."
					+"?parent  (relmview:parentUuid/^dcterms:identifier)* ?rootFolder ."
					+"?rootFolder relmview:parentUuid \"\"^^xsd:string ."
	                +"FILTER (?uri != <%s>)"					
					+"   }"
			;				
	/**
	 * One IRI slot, the view. It reads processAreaUuid from the view's direct parent folder only,
	 * not from the root.
	 */
	private static final String SPARQL_FOR_PROCESSAREA =
					"PREFIX dcterms: <http://purl.org/dc/terms/>" 
					+"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>" 
					+"PREFIX relmview: <http://relm.ibm.com/view/0.9/>"
					+"SELECT ?processAreaUuid "
                    +"WHERE { "  
					+"  <%s> relmview:parentUUID ?pid." 
                    +"  BIND (strdt(?pid, xsd:string) as ?id) "					
					+"  ?parent dcterms:identifier ?id ; "
					+"         relmview:processAreaUuid ?processAreaUuid ."  	
					+"}"
            ;
	
	private JFSXMLConfigStore() {
	}
	
	/**
	 * Storage service URL plus '/' plus the id of the "config" storage area. New views and the
	 * index specification are POSTed here.
	 */
	private String getStorageAreaUrl() {
		return RELMConfig.getInstance().getStorageServiceUrl() + '/' + RELMStorageAreaManager.getStorageAreaId("config");
	}
	
	private String getQueryUrl() {
		return RELMConfig.getInstance().getQueryServiceUrl() + "?query";
	}
	
	public static JFSXMLConfigStore getInstance() {
		return _instance;
	}
	
	/**
	 * Escapes a value for use inside a quoted SPARQL string literal and as a
	 * {@link String#replaceFirst} replacement.
	 */
	private static String toSparqlLiteral(String value) {
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again. quoteReplacement then escapes '\' and '$' so that replaceFirst
		// inserts the text literally. Example: input say "hi"\ becomes say \"hi\"\\ inside the
		// query.
		String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		return Matcher.quoteReplacement(escaped);
	}
	
	/**
	 * Percent-encodes the characters that may not appear inside a SPARQL
	 * IRI reference enclosed in angle brackets.
	 */
	private static String toSparqlIri(String value) {
		// Each character at or below a space, plus each of < > " { } | ^ ` \, becomes %XX in
		// upper-case hex; all others stay as they are. Example: a b<c becomes a%20b%3Cc. The
		// result is not quote-replaced, so callers that pass it to replaceFirst wrap it in
		// Matcher.quoteReplacement.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				// %% writes a literal '%', and %02X writes the code as two upper-case hex digits,
				// e.g. '"' becomes %22.
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	public void getAllConfig(HttpRequest request, HttpResponse response, String scope, String projectAreaUuid) throws RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		// The user URL is turned into JPI form because the ownedBy values it is matched against
		// are stored as JPI.
		String userUri = JFSUtil.urlToJpi(client.getCurrentUserEntry().getUserUri());
		String sparql = getSparqlForAllView(userUri, projectAreaUuid);		
		getConfigs(client, request, response, sparql);
	}

	@Override
	public void getAllRelatedConfig(HttpRequest request, HttpResponse response, String targetUri, String projectAreaUuid) throws RelmException, IOException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		String userUri = JFSUtil.urlToJpi(client.getCurrentUserEntry().getUserUri());
		String sparql = getSparqlForAllView(userUri, projectAreaUuid);	
		
		IQueryResults results = getConfigResults(request, response, sparql);

		// First URI-valued rdf:type of the target, or null when it has none.
		String targetType = getResourceType(client, targetUri);
		
		JSONArray arrResult = new JSONArray();
		
		for (QueryResult result : results) {
			Map<String, QueryResult.Binding> bindings = result.getBindings();
			// Stored URIs are JPI, so they are mapped back to URLs before the document is fetched.
			String configURI = JFSUtil.jpiToUrl(getConfigURI(bindings));
			if (configURI != null) {
				ViewConfig v = getConfig(request, response, configURI);
				
				/*
				 * The second criteria is only applied to the product or
				 * artifact parameter
				 */
				if (isViewHasParameterForTargetArtifact(client, v, targetType)) {
					arrResult.add(createJsonFromResult(bindings));
				}
			}
		}
		JSONObject compact = new JSONObject();	
		compact.put("viewProperties", arrResult);
		
		JSONObject jsonResults = new JSONObject();	
		jsonResults.put("results", compact);
		StringEntity entity = new StringEntity(jsonResults.toString(), "UTF-8");
		entity.setContentType("text/json");
		response.setEntity(entity);
	}
	
	/**
	 * Copies only uri, viewid, title, description and parentUUID. Bindings that are missing, such
	 * as a view with no description, leave the key out. A null map gives an empty object.
	 */
	private JSONObject createJsonFromResult(Map<String, QueryResult.Binding> result) {
		JSONObject o = new JSONObject();
		if (result == null) {
			return o;
		}
		String[] propNames = new String[]{"uri", "viewid", "title", "description", "parentUUID"};
		for (String prop : propNames) {
			QueryResult.Binding b = result.get(prop);
			if (b != null) {
				o.put(prop, b.getValue());
			}
		}
		return o;
	}
	
	/**
	 * Counts params by their type attribute, ignoring case. Any artifact param accepts every
	 * target. Product params accept only targets typed as item versions or configuration versions.
	 * Example: one product param and a configurationVersion target gives true; the same view with
	 * a null targetType gives false. A missing type attribute reads as an empty string and counts
	 * toward neither.
	 */
	private boolean isViewHasParameterForTargetArtifact(IBasicJfsClient client, ViewConfig v, String targetType) {
		NodeList nl = v.getNodeList("param");
		int numArtifact = 0;
		int numProduct = 0;
		for (int i = 0; i < nl.getLength(); i++) {
			String paramType = ((Element) nl.item(i)).getAttribute("type");
			if (paramType != null) {
				if (paramType.equalsIgnoreCase("product")) {
					numProduct++;
				} else if (paramType.equalsIgnoreCase("artifact")) {
					numArtifact++;
				}
			}
		}
		if (numArtifact > 0) {
			return true;
		}
		if ("http://jazz.net/ns/pd#itemVersion".equalsIgnoreCase(targetType) || "http://jazz.net/ns/pd#configurationVersion".equalsIgnoreCase(targetType)) {
			if (numProduct > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The target URI is percent-escaped before it goes between angle brackets. Literal or
	 * blank-node types are skipped, and null is returned when no URI type is bound.
	 */
	private String getResourceType(IBasicJfsClient client, String resourceUri) {
		String sparql = new StringBuilder("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ")
		.append(" SELECT ?resourceType WHERE { ")
		.append(" <").append(toSparqlIri(resourceUri)).append("> rdf:type ?resourceType .} ")
		.toString();
		
		try {
			
			ResultSet results = QueryUtil.getQueryResult(client, sparql, null, null);
			while (results.hasNext()) {
				Binding binding = results.nextBinding();
				Iterator<Var> vars = binding.vars();
				while (vars.hasNext()) {
					Var var = vars.next();
					String name = var.getName();
					if (name.equalsIgnoreCase("resourceType")) {
						Node n = binding.get(var);
						if (n.isURI()) {
							return n.getURI();
						}
					}
				}
			}
			
		} catch (HttpInternalServerErrorException ex) {
			// Only an internal server error from the query is logged, together with the query
			// text, and rethrown as the config-list failure.
			logger.error(ex);
			logger.error(sparql);
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfigList"), (JfsHttpException) ex);
		}
		return null;
	}

	@Override
	public void getConfigs(HttpRequest request, HttpResponse response, String parentUUID, String scope, String filter) throws RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		String userUri = JFSUtil.urlToJpi(client.getCurrentUserEntry().getUserUri());
		String sparql = getSparqlForQuery(parentUUID, scope, userUri, filter);		
		getConfigs(client, request, response, sparql);
	}
	
	@Override
    public void getConfigsUnderNonpaRoot(HttpRequest request, HttpResponse response, String scope, String filter) throws RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		String userUri = JFSUtil.urlToJpi(client.getCurrentUserEntry().getUserUri());
		String sparql = getSparqlForQueryUnderNonpaRoot(scope, userUri, filter);		
		getConfigs(client, request, response, sparql);
	}	
	
	private void getConfigs(IBasicJfsClient client, HttpRequest request, HttpResponse response, String sparql) {
		// Makes sure the index specification is registered before any query depends on its
		// properties.
		addIndexSpecification();
		
		JfsResponse jfsResponse = null;
		try {
			JfsPostRequest post = new JfsPostRequest(getQueryUrl(), null, null);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Get config list by executing sparql: " + sparql);
			}
			
			post.setRequestBody(sparql, "application/sparql-query", "UTF-8");
			post.setHeader("Accept", "application/atom+xml");
			// Turns off the client's URL conversion, so the body reaches the mapping content
			// producer as the query service returned it.
			post.setConvertURLsInResponse(false);
			jfsResponse = client.execute(post);
			if (logger.isDebugEnabled()) {
				logger.debug("HTTP status code = " + jfsResponse.getStatusCode());
			}
			// Any status other than 200 ends the call before the status line is copied.
			if (jfsResponse.getStatusCode() != HttpStatus.SC_OK) {
				throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfigList")); //$NON-NLS-1$
			}
			jfsResponse.transferResponseStatusLine(response);
			
			String baseUri = request.getRequestLine().getUri();
			// The request-line URI, path and query string both, is passed as both base arguments.
			ContentProducer cp = JFSUtil.getSparqlJpiMappingService().getJsonQueryResultsContentProducer(baseUri, jfsResponse.getResponse(), baseUri);
			response.setEntity(new EntityTemplate(cp));
			// Nulling the reference makes the finally block release null rather than the response
			// that the content producer still has to read.
			jfsResponse = null;
			
		} catch (TeamRepositoryException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfigList"), e); //$NON-NLS-1$
		} catch (RelmException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfigList"), e); //$NON-NLS-1$
		} catch (JfsException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfigList"), e); //$NON-NLS-1$
		} catch (ParseException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfigList"), e); //$NON-NLS-1$
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}


	@Override
	public String[] getConfigURIs(HttpRequest request, HttpResponse response, String parentUUID, String scope, String filter) throws IOException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			String userUri = JFSUtil.urlToJpi(client.getCurrentUserEntry().getUserUri());
			// The query is sent as a conditional request carrying the last recorded Last-Modified
			// value.
			jfsResponse = executeJfsQuery(client, getSparqlForQuery(parentUUID, scope, userUri, filter));
			IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());

			ArrayList<String> queryURIs = new ArrayList<String>();
			for (QueryResult resu : results) {
				Map<String, QueryResult.Binding> bindings = resu.getBindings();
				String configURI = JFSUtil.jpiToUrl(getConfigURI(bindings));
				if (configURI != null) {
					queryURIs.add(configURI);
				}
			}
			if (queryURIs.size() > 0) {
				return queryURIs.toArray(new String[0]);
			} else {
				return null;
		    }
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		} catch (RelmException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}
	
    /**
     * Parses the query response into index results using a client of its own, created from the
     * request. A ParseException becomes the config-list failure.
     */
    private IQueryResults getConfigResults( HttpRequest request, HttpResponse response, String sparql) throws IOException {
    	
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			jfsResponse = executeJfsQuery(client, sparql);
			IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
			return results;
		} catch (ParseException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfigList"), e); //$NON-NLS-1$
		} finally {
			client.releaseResponse(jfsResponse);
		}		
	}
	
	/**
	 * The value of the "uri" variable of one result row.
	 */
	private String getConfigURI( Map<String, QueryResult.Binding> bindings) {
		QueryResult.Binding configURI = bindings.get("uri");
		return configURI.getValue();
	}

	/**
	 * Maps a front URI to its storage URI and drops everything from the first '?'. Example:
	 * .../abc?x=1 becomes .../abc. Gives null when the mapping gives null.
	 */
	private URI getResourceUriInStorage(String resourceUri) {
		String uri = JFSStorageUtil.getResourceUriInJfsStorage(resourceUri);
		if (uri != null) {
			int questionPos = uri.indexOf('?');
			if (questionPos >= 0) {
				uri = uri.substring(0, questionPos);
			}
			return URI.create(uri);
		}
		return null;
	}
	
	@Override
	public void moveConfig(HttpRequest request, HttpResponse response, String configURI, String parentUUID, boolean bCopy) throws IOException, RelmException {
		// Get the config
		ViewConfig v = this.getConfig(request, response, configURI);
		XmlDocument xml = v.getDoc();
		
		org.w3c.dom.Node view = _getViewNode(v);
		Document doc = view.getOwnerDocument();
		
		// The root of the target folder decides the scope, and for personal roots the owner as
		// well.
		FolderInfo rootFolder = ((JFSFolderStore) JFSFolderStore.getInstance()).
					getRootFolderByChildFolderUUID(request, response, "config", parentUUID);

	    if ( bCopy ) {
	    	// Gets the next free id, e.g. "report" becomes "report1" when that id is free.
	    	String newId = findNewId(request, v.getId());
	    	
	    	// The query searches the whole document, but removeChild works on the view node. Every
	    	// match must therefore be a direct child of the view, or the DOM throws NOT_FOUND_ERR.
	    	removeNode(xml, view, "//relmview:id");
	    	org.w3c.dom.Node idNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "id");
	    	idNode.setTextContent(newId);
	    	view.insertBefore(idNode, view.getFirstChild());
	    } 

	    // A personal target takes the root folder's owner, not the current user. Shared targets
	    // keep whatever ownedBy the view already had.
	    if (rootFolder.scope.equalsIgnoreCase("personal")){
	    	removeNode(xml, view, "//relmview:ownedBy");
	    	org.w3c.dom.Node ownerNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "ownedBy");
	    	ownerNode.setTextContent(rootFolder.owner);
	    	view.insertBefore(ownerNode, view.getFirstChild());
	    }
	    
	    removeNode(xml, view, "//relmview:scope");
	    org.w3c.dom.Node scopeNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "scope");
	    scopeNode.setTextContent(rootFolder.scope);
	    view.insertBefore(scopeNode, view.getFirstChild());

	    removeNode(xml, view, "//relmview:parentUUID");
	    org.w3c.dom.Node parentUUIDNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "parentUUID");
	    parentUUIDNode.setTextContent(parentUUID);
 	    view.insertBefore(parentUUIDNode, view.getFirstChild());
	    
	    saveConfig(request, response, v, bCopy, configURI);
	}

    /**
     * If the last character is a digit, the id is stripped of it and counting starts from that
     * digit; otherwise numbers are appended starting at 1. Example: "view3" tries view3, view4,
     * and so on. "view12" keeps "view1" and tries view12, view13. "sales" tries sales1 first. An
     * empty id makes substring throw StringIndexOutOfBoundsException.
     */
    private String findNewId(HttpRequest request, String id) throws RelmException {
        String lastChar = id.substring(id.length() - 1);
        String tmpId = id.length() < 2 ? "" : id.substring(0, id.length() - 1);
        int i = 1;
        
        try {
            i = (new Integer(lastChar)).intValue();
        } catch ( NumberFormatException e) {
        	// the last character of an ID is not an integer
        	tmpId = id;
        }
        // One query runs for each candidate. A null viewUri means no view is excluded, so every
        // view that already uses the id counts.
        while ( isViewIdExists(request, tmpId+i, null)) { i++;}

        id = tmpId+i;
        
        return id;
    }

	
	/**
	 * Chooses one of the four non-project-root templates. Scope "shared", in any case, takes the
	 * shared ones; any other value takes the personal ones and fills the owner slot with userUri.
	 * The scope literal itself keeps the caller's case. A null scope throws NullPointerException.
	 */
	private String getSparqlForQueryUnderNonpaRoot(String scope, String userUri, String filter) {
		String ret;
		if (scope.equalsIgnoreCase(SCOPE_SHARED)) {
			if (filter == null) {
				ret = DEFAULT_SPARQL_SHARED_QUERY_UNDER_NONPA.replaceFirst("%s", toSparqlLiteral(scope));
			} else {
				ret = DEFAULT_SPARQL_SHARED_QUERY_UNDER_NONPA_FILTERED.replaceFirst("%s", toSparqlLiteral(scope)).replaceFirst("%s", toSparqlLiteral(filter)).replaceFirst("%s", toSparqlLiteral(filter));
			}
		} else {
			if (filter == null) {
				ret = DEFAULT_SPARQL_PERSONAL_QUERY_UNDER_NONPA.replaceFirst("%s", toSparqlLiteral(scope)).replaceFirst("%s", userUri);
			} else {
				ret = DEFAULT_SPARQL_PERSONAL_QUERY_UNDER_NONPA_FILTERED.replaceFirst("%s", toSparqlLiteral(scope)).replaceFirst("%s", userUri).replaceFirst("%s", toSparqlLiteral(filter)).replaceFirst("%s", toSparqlLiteral(filter));
			}
		}
		return ret;
	}	
	
    private String getSparqlForAllView(String userUri, String projectAreaUuid) {
		// The template has two slots, so the first call sets the user IRI, the second the project
		// area id, and the third finds no %s left and changes nothing.
		String ret  = SPARQL_FOR_BOTH_PERSONAL_AND_SHARED.replaceFirst("%s", userUri).replaceFirst("%s", toSparqlLiteral(projectAreaUuid)).replaceFirst("%s", toSparqlLiteral(projectAreaUuid));
		return ret;
	}

	/**
	 * A non-empty parentUUID takes priority over scope. Next comes "personal", in any case, and
	 * every other scope takes the shared floating templates. The filtered shared branch always
	 * writes "shared" as the scope, while the unfiltered one uses the caller's value. Example:
	 * parentUUID "f1" with filter "abc" uses the by-parent filter template with slots f1, abc,
	 * abc.
	 */
	private String getSparqlForQuery(String parentUUID, String scope, String userUri, String filter) {
		String ret;
		if (parentUUID != null && !parentUUID.equals("")) {
			if (filter == null) {
				ret = DEFAULT_SPARQL_QUERY_BY_PARENT.replaceFirst("%s", toSparqlLiteral(parentUUID));
			
			} else {
				ret = DEFAULT_SPARQL_QUERY_BY_PARENT_FILTER.replaceFirst("%s", toSparqlLiteral(parentUUID)).replaceFirst("%s", toSparqlLiteral(filter)).replaceFirst("%s", toSparqlLiteral(filter));
			}
			
		} else if ("personal".equalsIgnoreCase(scope)) {
			if (filter == null) 
				ret = ALL_FLOATING_SPARQL_QUERY_FOR_PERSONAL.replaceFirst("%s", toSparqlLiteral(scope)).replaceFirst("%s", userUri);
			else 
				ret = ALL_FLOATING_SPARQL_QUERY_FOR_PERSONAL_FILTER.replaceFirst("%s", toSparqlLiteral(scope)).replaceFirst("%s", userUri).replaceFirst("%s", toSparqlLiteral(filter)).replaceFirst("%s", toSparqlLiteral(filter));
		} else {
			if (filter == null) 
				ret = ALL_FLOATING_SPARQL_QUERY_FOR_SHARED.replaceFirst("%s", toSparqlLiteral(scope));
			else 
				ret = ALL_FLOATING_SPARQL_QUERY_FOR_SHARED_FILTER.replaceFirst("%s", SCOPE_SHARED).replaceFirst("%s", toSparqlLiteral(filter)).replaceFirst("%s", toSparqlLiteral(filter));
		}
		return ret;
	}

	@Override
	public ViewConfig getConfig(HttpRequest request, HttpResponse response,
			String configURI) throws IOException {
		addIndexSpecification();
		URI storageUri = null;
		if (configURI != null) {
			storageUri = getResourceUriInStorage(configURI);
		} else {
			storageUri = JFSStorageUtil.getResourceUriInJfsStorage(request);
		}
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsGetRequest get = new JfsGetRequest(storageUri.toString(), "application/xml");
		JfsResponse res = null;
		try {
			// Keeps the stored JPI values as they are; getViewConfig converts the ones it knows
			// about.
			get.setConvertURLsInResponse(false);
			res = client.execute(get);
			res.transferResponseStatusLine(response);
			String etag = res.getETag();
			response.addHeader("ETag", etag);
			return getViewConfig(res);
		} catch (JfsException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfig"), e); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfig"), e); //$NON-NLS-1$
		} catch (SAXException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfig"), e); //$NON-NLS-1$
		} catch (RelmException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToGetConfig"), e); //$NON-NLS-1$
		} finally {
			client.releaseResponse(res);
		}
	}
	
	/**
	 * Requires at least one relmview:id and one relmview:name anywhere in the document, and uses
	 * the first of each; a missing one is invalidView. The first ownedBy text and the value of
	 * each param whose type is exactly "product" or "artifact" are turned from JPI into URLs in
	 * the DOM. saveConfig reverses these changes. This type check is case-sensitive, unlike the
	 * one in isViewHasParameterForTargetArtifact.
	 */
	private ViewConfig getViewConfig(JfsResponse response)
			throws ParserConfigurationException, SAXException, IOException, DOMException, RelmException {
		DocumentBuilder builder = XmlDocument.createNewBuilder();
		Document doc = builder.parse(response.getResponseBodyAsStream());
		
		XmlDocument xml = new XmlDocument(doc, new XmlDocument.NamespaceMap("relmview", "http://relm.ibm.com/view/0.9/"));
		NodeList nl = xml.query("//relmview:id");
		if (nl.getLength() <= 0) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.invalidView"));
		}
		String id = nl.item(0).getTextContent();
		
		nl = xml.query("//relmview:name");
		if (nl.getLength() <= 0) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.invalidView"));
		}
		String name = nl.item(0).getTextContent();
		
		nl = xml.query("//relmview:ownedBy");
		if (nl.getLength() > 0) {
			String jpiStr = nl.item(0).getTextContent();
			nl.item(0).setTextContent(JFSUtil.jpiToUrl(jpiStr));
		}
		
		nl = xml.query("//relmview:param");
		for (int i = 0; i < nl.getLength(); i++) {
			NamedNodeMap attrMap = nl.item(i).getAttributes();
			if (attrMap != null) {
				org.w3c.dom.Node typeNode = attrMap.getNamedItem("type");
				if (typeNode == null) {
					continue;
				}
				String type = typeNode.getNodeValue();
				if ((type.equals("product")) || (type.equals("artifact"))) {
					org.w3c.dom.Node valueNode = attrMap.getNamedItem("value");
					if (valueNode != null) {
						valueNode.setNodeValue(JFSUtil.jpiToUrl(valueNode.getNodeValue()));
					}
				}
			}
		}
		
		return new ViewConfig(id, name, xml, null);
	}


	@Override
	public void addConfig(HttpRequest request, HttpResponse response, ViewConfig config)
			throws IOException, RelmException {
		String viewId = config.getId();

		if ( isViewIdExists(request, viewId, null)) {
	    	XmlDocument xml = config.getDoc();
	    	
	    	org.w3c.dom.Node view = _getViewNode(config);
	    	Document doc = view.getOwnerDocument();
	    	
	    	String newId = findNewId(request, config.getId());
	    	
	    	removeNode(xml, view, "//relmview:id");
	    	org.w3c.dom.Node idNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "id");
	    	idNode.setTextContent(newId);
	    	view.insertBefore(idNode, view.getFirstChild());
		}
		saveConfig(request, response, config, true, null);
	}
	
	@Override
	public void addConfig(HttpRequest request, HttpResponse response,
			Model model) throws IOException {
		// Every call fails with IOException.
		throw new IOException("Not Implemented");
	}
	
	@Override
	public void addConfigFromTemplate(HttpRequest request, HttpResponse response, String diagramName, String parentUUID, String shared, String templateUri, String paramArrayString) throws IOException, RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse res = null;
		try {
			String storageUri = JFSStorageUtil.getResourceUriInJfsStorage(templateUri);
			JfsGetRequest get = new JfsGetRequest(storageUri, "application/xml");
			get.setConvertURLsInResponse(false);
			res = client.execute(get);
			// The template is read without copying its status or ETag onto the response.
			ViewConfig templateConfig = getViewConfig(res);
			
			templateConfig.removeViewNodes("name");
			templateConfig.removeViewNodes("scope");
			templateConfig.removeViewNodes("param");
			templateConfig.removeViewNodes("owner");
			templateConfig.removeViewNodes("ownedBy");
			templateConfig.removeViewNodes("parentUUID");

			org.w3c.dom.Node view = _getViewNode(templateConfig);
			Document doc = view.getOwnerDocument();
			
			org.w3c.dom.Node nameNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "name");
			nameNode.setTextContent(diagramName);
			view.insertBefore(nameNode, view.getFirstChild());
			
	    	// The new id is worked out from the template's id before the old id element is
	    	// removed.
	    	String newId = findNewId(request, templateConfig.getId());
			templateConfig.removeViewNodes("id");
	    	org.w3c.dom.Node idNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "id");
	    	idNode.setTextContent(newId);
	    	view.insertBefore(idNode, view.getFirstChild());
			
			org.w3c.dom.Node nodeScope = doc.createElementNS("http://relm.ibm.com/view/0.9/", "scope");
			// Only "true", in any case, gives shared; null or any other text gives personal.
			nodeScope.setTextContent((Boolean.parseBoolean(shared))? "shared": "personal");
			view.insertBefore(nodeScope, view.getFirstChild());
			
			StringReader sr = new StringReader(paramArrayString);
			JSONArray paramArray = JSONArray.parse(sr);
			sr.close();
			// Each param is inserted before the element that was first at this point, the scope
			// element. The params therefore keep their JSON order. The final order is parentUUID,
			// ownedBy, params, scope, id, name, then the template's other elements.
			org.w3c.dom.Node first = view.getFirstChild();
			for (int i = 0; i < paramArray.size(); i++) {
				JSONObject param = (JSONObject)paramArray.get(i);
				Element paramNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "param");
				// Each param object must hold name, value, type, description and mandatory; a
				// missing key throws NullPointerException on toString.
				paramNode.setAttribute("name", param.get("name").toString());
				paramNode.setAttribute("value", param.get("value").toString());
				paramNode.setAttribute("type", param.get("type").toString());
				paramNode.setAttribute("description", param.get("description").toString());
				paramNode.setAttribute("mandatory", param.get("mandatory").toString());
				view.insertBefore(paramNode, first);
			}
			org.w3c.dom.Node userNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "ownedBy");
			// The owner is written as a URL; saveConfig turns it into JPI before storing.
			userNode.setTextContent(client.getCurrentUserEntry().getUserUri());
			view.insertBefore(userNode, view.getFirstChild());
			
			org.w3c.dom.Node parentUUIDNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "parentUUID");
			parentUUIDNode.setTextContent(parentUUID);
			view.insertBefore(parentUUIDNode, view.getFirstChild());

			addConfig(request, response, templateConfig);

		} catch (JfsException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToCreateConfig"), e); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToCreateConfig"), e); //$NON-NLS-1$
		} catch (SAXException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToCreateConfig"), e); //$NON-NLS-1$
		} finally {
			client.releaseResponse(res);
		}
		
	}

	/**
	 * Removes each node matching the XPath; see the direct-child rule in moveConfig. No match
	 * leaves the view as it is.
	 */
	private void removeNode(XmlDocument xml, org.w3c.dom.Node view, String node) {
    	NodeList nl = xml.query(node);
    	if (nl.getLength() > 0) {
    		for (int i = 0; i < nl.getLength(); i++) {
    			view.removeChild(nl.item(i));
    		}
        }
	}
	
	@Override
	public void updateConfig(HttpRequest request, HttpResponse response, ViewConfig xml, String pAreaUuid)
			throws IOException, RelmException {
		
		String viewUri = request.getRequestLine().getUri();
		int query = viewUri.lastIndexOf('?');
		// Cuts only when '?' is past index 0, so a URI that starts with '?' is kept whole.
		if (query > 0) {
			viewUri = viewUri.substring(0, query);
		}
		viewUri = JFSStorageUtil.getFrontUri(JFSStorageUtil.getResourceUriInJfsStorage(viewUri));
		
		// Reject a view id that another view already uses
		if (isViewIdExists( request, xml.getId(), viewUri)) {
			logger.error("Warning: Saved with duplicated view id.");
			throw new RelmConfigSaveException(Messages.getClientString("JFSXMLConfigStore.duplicatedViewId"));
		}
		
		XmlDocument xmlDoc = xml.getDoc();
		NodeList nl = xmlDoc.query("//relmview:parentUUID");
		if (!(nl.getLength() > 0)) {
			org.w3c.dom.Node viewNode = _getViewNode(xml);
			if (viewNode != null) {
				FolderInfo folderInfo = ((JFSFolderStore) JFSFolderStore.getInstance()).
							getRootFolder(request, response, "config", "personal", pAreaUuid);
				if (folderInfo != null) {
					_addParentUUID(viewNode, folderInfo.folderUUID, xml);
				}
			}
		}
		saveConfig(request, response, xml, false, viewUri);
	}

	/**
	 * Converts owner and product or artifact values to JPI inside the caller's ViewConfig, so
	 * after this call the object holds JPI values. The document is then POSTed to the storage area
	 * to create it, or PUT to an existing location to replace it. The status, ETag and, on create,
	 * Location are copied to the response, and Last-Modified is recorded.
	 */
	private void saveConfig(HttpRequest request, HttpResponse response,
			ViewConfig xml, boolean create, String configURI) throws IOException, RelmException {
		// Forced, so the check query runs on every save even when specDeployed is already true.
		addIndexSpecification(true);
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse res = null;
		// Convert userUri from URL to JPI
		XmlDocument xmlDoc = xml.getDoc();
		NodeList nl = xmlDoc.query("//relmview:ownedBy");
		if (nl.getLength() > 0) {
			String urlStr = nl.item(0).getTextContent();
			nl.item(0).setTextContent(JFSUtil.urlToJpi(urlStr));
		}
		
		// Only params typed exactly "product" or "artifact" are converted; other values are stored
		// unchanged.
		nl = xmlDoc.query("//relmview:param");
		for (int i = 0; i < nl.getLength(); i++) {
			NamedNodeMap attrMap = nl.item(i).getAttributes();
			if (attrMap != null) {
				org.w3c.dom.Node typeNode = attrMap.getNamedItem("type");
				if (typeNode == null) {
					continue;
				}
				String type = typeNode.getNodeValue();
				if ((type.equals("product")) || (type.equals("artifact"))) {
					org.w3c.dom.Node valueNode = attrMap.getNamedItem("value");
					if (valueNode != null) {
						valueNode.setNodeValue(JFSUtil.urlToJpi(valueNode.getNodeValue()));
					}
				}
			}
		}
		try {
			String xmlString = xml.getXmlString("UTF-8");
			JfsRequest req;
			if (create) {
				JfsPostRequest post = new JfsPostRequest(getStorageAreaUrl(), null, null);
				post.setRequestBody(xmlString, "application/xml", "UTF-8");
				req = post;
			} else {
				Header etag = request.getFirstHeader("ETag");
				// The incoming request's ETag header is used as the precondition; without one, "*"
				// is sent.
				String etagStr = (etag != null)? etag.getValue(): "*";
				
				JfsPutRequest put;
				if (configURI != null) {
					URI u = getResourceUriInStorage(configURI);
					put = new JfsPutRequest(u.toString(), etagStr); 
				} else {
					URI u = JFSStorageUtil.getResourceUriInJfsStorage(request);
					// Rebuilding from scheme, authority and path drops any query string and
					// fragment from the request's storage URI.
					put = new JfsPutRequest(u.getScheme() + "://" + u.getAuthority() + u.getPath() , etagStr);
				}
				put.setRequestBody(xmlString, "application/xml", "UTF-8");
				req = put;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Save config: " + xmlString);
			}
			req.setConvertURLsInRequest(false);
			res = client.execute(req);
			if (logger.isDebugEnabled()) {
				logger.debug("Save config: HTTP status = " + res.getStatusCode());
			}

			res.transferResponseStatusLine(response);
			String etag = res.getETag();
			response.addHeader("ETag", etag);
			if (create) {
				// A Location already set on the response is kept. Otherwise the storage location
				// is translated to its front URI.
				if (response.getFirstHeader("Location") == null) {
					// Need to translate to front URL
					String location = res.getLocation();
					if (location != null) {
						response.addHeader("Location", JFSStorageUtil.getFrontUri(location));
					}
				}
			}
			// Queries sent after this carry this value.
			updateLastModified(res);
		} catch (JfsException e) {
			Object o = e;
			// A 412 is replaced by HttpPreconditionFailedException as the cause, so callers can
			// tell a stale ETag from other failures.
			if (e.getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED) {
				o = new HttpPreconditionFailedException();
			}
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToSaveConfig"), (Throwable) o); //$NON-NLS-1$
		} catch (RelmException e) {
			throw new RmpsRuntimeException(Messages.getClientString("JFSXMLConfigStore.failedToSaveConfig"), e); //$NON-NLS-1$
		} finally {
			client.releaseResponse(res);
		}
	}

	@Override
	public void deleteConfig(HttpRequest request, HttpResponse response,
			String configURI) {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse res = null;
		try {
			Header etag = request.getFirstHeader("ETag");
			String etagStr = (etag != null) ? etag.getValue() : "*";
			
			if (configURI == null) {
				URI u = JFSStorageUtil.getResourceUriInJfsStorage(request);
				configURI = u.toString();
			} else {
				URI u = getResourceUriInStorage(configURI);
				configURI = u.getScheme() + "://" + u.getAuthority() + u.getPath();
			}
			JfsDeleteRequest req = new JfsDeleteRequest(configURI, etagStr);
			res = client.execute(req);
			res.transferResponseStatusLine(response);
			response.addHeader("ETag", res.getETag());
			updateLastModified(res);
		} catch (JfsException e) {
			// The client exception is wrapped with no message of its own.
			throw new RmpsRuntimeException(e);
		} finally {
			client.releaseResponse(res);
		}
		
	}

	@Override
	public void deploySample(HttpRequest request, HttpResponse response, String folderName, File configFolder, String projectAreaUuid) throws IOException, RelmException {
		// Installing sample configs requires permission to create views
		IBasicJfsClient jfsClient = JfsBasicClient.create(request);
		// Puts the project id on the incoming request, which is reused below for the folder and
		// view calls.
		request.setHeader("X-jazz-project-id", projectAreaUuid);
		
		try {
			ProcessSecurityData secCtx = SecurityContext.get();
			if (!secCtx.isAllowedAction("com.ibm.relm.process.operations.view", "create")) {
				throw new RmpsRuntimeException( new RelmConfigPermissionException(Messages.getClientString("JFSXMLConfigStore.noPermissionToCreateView")));
			}
		} catch ( MissingProjectIdException ex) {
			// No project id defined in the request header, fall back to the server-wide security check
			if (!jfsClient.getSecurityService().isActionAllowed("com.ibm.relm.process.operations.view", null, new String[]{"create"})) {
				throw new RmpsRuntimeException( new RelmConfigPermissionException(Messages.getClientString("JFSXMLConfigStore.noPermissionToCreateView")));
			}
		} catch ( Exception ex) {
			throw new RmpsRuntimeException(ex);
		}
		
		addIndexSpecification();

		FileConfigStore fileStore = new FileConfigStore(folderName, configFolder);

		Collection<ViewConfig> samples = fileStore.listConfig(null);
		if (samples.size() == 0) {
			return;
		}
		String userUri = JFSUtil.urlToJpi(jfsClient.getCurrentUserEntry().getUserUri());
		// A null project area becomes "", the same value the queries use for folders outside any
		// project area.
		if (projectAreaUuid == null) {
			projectAreaUuid = "";
		}
		// The folder is shared and belongs to the project area; its folderUUID is read after
		// addFolder returns.
		FolderInfo folder = new FolderInfo(null, folderName, "", null, userUri, //$NON-NLS-1$
				userUri, SCOPE_SHARED, projectAreaUuid);
		try {
			JFSFolderStore.getInstance().addFolder(request, response, "config", folder);
			logger.debug("Created a folder [" + folder.folderUUID + "]");
		} catch (RmpsRuntimeException e) {
			logger.error("Unable to create a folder for the sample view configs");
			return;
		}
		for (ViewConfig config : samples) {
			logger.debug("Creating sample view [" + config.getName() + "]");
			// The sample's own owner and placement are removed, so the new user and folder replace
			// them and do not add to them.
			config.removeViewNodes("owner");
			config.removeViewNodes("ownedBy");
			config.removeViewNodes("parentUUID");
			org.w3c.dom.Node view = _getViewNode(config);
	    	Document doc = view.getOwnerDocument();
			org.w3c.dom.Node userNode = doc.createElementNS("http://relm.ibm.com/view/0.9/", "ownedBy");
			userNode.setTextContent(userUri);
			view.insertBefore(userNode, view.getFirstChild());

	    	_addParentUUID(view, folder.folderUUID, config);
			addConfig(request, response, config);
			logger.debug("Done");
		}
	}
	
	/**
	 * A view document without a view node is reported as invalidView rather than returned as null.
	 */
	private org.w3c.dom.Node _getViewNode(ViewConfig config) {
		
		org.w3c.dom.Node view = config.getViewNode();
		if ( view == null) {
			throw new RmpsRuntimeException( Messages.getClientString("JFSXMLConfigStore.invalidView"));
		}
		return view;
	}
	
	/**
	 * Inserts a new parentUUID as the first child of the view without removing any existing one.
	 * Callers remove it first or check that it is absent.
	 */
	private void _addParentUUID(org.w3c.dom.Node view, String folderUUID, ViewConfig config) {
    	org.w3c.dom.Node parentUUIDNode = view.getOwnerDocument().createElementNS("http://relm.ibm.com/view/0.9/", "parentUUID");
    	parentUUIDNode.setTextContent(folderUUID);
 	    view.insertBefore(parentUUIDNode, view.getFirstChild());
	}

	@Override
	public String getParentUUID(ViewConfig xml) {
		XmlDocument xmlDoc = xml.getDoc();
		NodeList nl = xmlDoc.query("//relmview:parentUUID");
		if (nl.getLength() > 0) {
			//Found parentUUID
			return nl.item(0).getTextContent();
		}
		return null;
	}

	private void addIndexSpecification() {
		addIndexSpecification(false);
	}
	
	/**
	 * Registers the index specification with a system client, not the requesting user. Unless
	 * forced, it skips the work once specDeployed is set. It asks whether the storage area already
	 * has a specification and returns at the first result. Otherwise it releases the query
	 * response, POSTs spec with the indexer content type and sets the flag. Client, store and I/O
	 * errors all become the registration failure.
	 */
	private void addIndexSpecification(boolean force) {
		if (!force && specDeployed) {
			return;
		}
		IBasicJfsClient client = JfsSystemBasicClient.create();
		JfsResponse res = null;
		try {
			JfsPostRequest query = new JfsPostRequest(getQueryUrl(), null, null);
			// The storage area URL is turned into its front form and then into JPI, to match how
			// the specification is linked to the area.
			String sparql = specQuery.replaceFirst("%s", JFSUtil.urlToJpi(JFSStorageUtil.getFrontUri(getStorageAreaUrl())));
			
			query.setRequestBody(sparql, "application/sparql-query", "UTF-8");
			res = client.execute(query);
			
			IQueryResults queryResult = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, res.getResponseBodyAsStream());
			Iterator iterator = queryResult.iterator();
			if (iterator.hasNext()) {
				QueryResult result = (QueryResult)iterator.next();
				logger.trace("IndexSpecification for View Configuration has been already registered.");
				return;
			}
			// The query response is released before res is reused for the POST; the finally block
			// releases whichever response res holds last.
			client.releaseResponse(res);
			JfsPostRequest req = new JfsPostRequest(getStorageAreaUrl(), null, null);
			req.setRequestBody(spec, "application/net.jazz.foundation.indexer+xml", "UTF-8");
			res = client.execute(req);
			specDeployed = true;
			logger.trace("IndexSpecification for View Configuration was registered.");
		} catch (JfsException e) {
			throw new RmpsRuntimeException(Messages.getClientString(
					"JFSXMLConfigStore.failedToRegisterIndexSpecification"), e); //$NON-NLS-1$
		} catch (RelmException e) {
			throw new RmpsRuntimeException(Messages.getClientString(
					"JFSXMLConfigStore.failedToRegisterIndexSpecification"), e); //$NON-NLS-1$
		} catch (IOException e) {
			throw new RmpsRuntimeException(Messages.getClientString(
					"JFSXMLConfigStore.failedToRegisterIndexSpecification"), e); //$NON-NLS-1$
		} finally {
			client.releaseResponse(res);
		}
	}
	
	/**
	 * Returns the URL of the first view with this id under a root folder, or null when none
	 * matches. When several views share the id, the first row returned wins. An IOException is
	 * printed and also gives null.
	 */
	public String getConfigUri( HttpRequest request, String viewId) throws RelmException {
		
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;

		final String sparql = SPARQL_QUERY_FOR_VIEWID.replaceFirst("%s", toSparqlLiteral(viewId));

		try {
			jfsResponse = executeJfsQuery( client, sparql);
			IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
			Iterator iterator = results.iterator();

			if (!iterator.hasNext()) {
				return null;
			}
			QueryResult result = (QueryResult)iterator.next();
			Map<String, QueryResult.Binding> bindings = result.getBindings();
			QueryResult.Binding binding = bindings.get("uri");
			return JFSUtil.jpiToUrl(binding.getValue());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}	
	
	/**
	 * True when a view under a root folder uses viewId. With a non-empty viewUri, that view itself
	 * is left out. Example: saving view X, which alone holds id "sales", gives false. The viewUri
	 * goes in as JPI, percent-escaped and quote-replaced. An IOException is wrapped instead of
	 * being treated as false.
	 */
	public boolean isViewIdExists( HttpRequest request, String viewId, String viewUri) throws RelmException {
		
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;

		String sparql = null;
		
		if ( viewUri != null && !viewUri.equals("")) {
			sparql = SPARQL_QUERY_FOR_VIEWID_EXCLUDE_ITSELF.replaceFirst("%s", toSparqlLiteral(viewId)).replaceFirst("%s", Matcher.quoteReplacement(toSparqlIri(JFSUtil.urlToJpi(viewUri))));
		} else {
			sparql = SPARQL_QUERY_FOR_VIEWID.replaceFirst("%s", toSparqlLiteral(viewId));
		}

		try {
			jfsResponse = executeJfsQuery( client, sparql);
			IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
			Iterator iterator = results.iterator();
			while (iterator.hasNext()) {
				QueryResult result = (QueryResult) iterator.next();
				
				Map<String, QueryResult.Binding> bindings = result.getBindings();

				if ( bindings.size() > 0) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}	

	/**
	 * Looks up title, creator, dates and description of the view named by the request URI, without
	 * its query part. The values are mapped from JPI to URLs, and the bindings of the first row
	 * are returned. No row, or an IOException, gives null.
	 */
	public Map<String, QueryResult.Binding> queryConfig(HttpRequest request)
			throws RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			String viewUri = request.getRequestLine().getUri();
			int query = viewUri.lastIndexOf('?');
			if (query > 0) {
				viewUri = viewUri.substring(0, query);
			}
			viewUri = JFSUtil.urlToJpi(viewUri);
			String sparql = SPARQL_TEMPLATE_1 + SPARQL_TEMPLATE_2;
			// The first "?uri" is the SELECT projection, so removing it stops the query from
			// returning uri. Every later ?uri becomes the view's escaped IRI, e.g. "\t?uri\n
			// relmview:name" becomes "\t<iri>\n relmview:name".
			sparql = sparql.replaceFirst("\\?uri", "").replaceAll("\\?uri", Matcher.quoteReplacement('<' + toSparqlIri(viewUri) + '>'));
			jfsResponse = executeJfsQuery( client, sparql);
			IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
			Iterator iterator = results.iterator();
			if (!iterator.hasNext()) {
				return null;
			}
			QueryResult result = (QueryResult)iterator.next();
			JFSUtil.mapQueryResultFromJpiToUrl(result, JFSUtil.getJpiMappingService());
			Map<String, QueryResult.Binding> bindings = result.getBindings();
			return bindings;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}
	
	/**
	 * Each query carries lastModified, which stays null until the first save or delete.
	 */
	private JfsResponse executeJfsQuery( IBasicJfsClient client, String sparql ) {
		return JFSUtil.executeConditionalSparqlRequest(client, getQueryUrl(), sparql, lastModified);
	}

	/**
	 * Overwrites the shared value with the header value of the latest response.
	 */
	private static void updateLastModified(JfsResponse response) {
		lastModified = response.getResponseHeaderValue("Last-Modified");
	}

	@Override
	public void checkConfigPermission(HttpRequest request, HttpResponse response, String configURI)
			throws IOException, RelmConfigPermissionException, RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		String userUri = client.getCurrentUserEntry().getUserUri();
		if (configURI == null || configURI.isEmpty()) {
			configURI = request.getRequestLine().getUri();
		}
		configURI = getUriWithoutQueryPart(configURI);
		FolderInfo folderInfo = ((JFSFolderStore) JFSFolderStore.getInstance()).getRootFolderOfItem(request, response,
				"config", configURI);
		if (folderInfo != null) {
			if (folderInfo.scope.equalsIgnoreCase(SCOPE_SHARED)) {
				return;
			} else if (folderInfo.owner.equalsIgnoreCase(userUri)) {
				return;
			}
		}
		throw new RelmConfigPermissionException(Messages.getClientString("JFSXMLConfigStore.noPermissionToAccessView"));
	}

	/**
	 * Cuts at the last '?', and only when it is past index 0. Example: a?b?c becomes a?b.
	 */
	private String getUriWithoutQueryPart(String uri) {
		int query = uri.lastIndexOf('?');
		if (query > 0) {
			uri = uri.substring(0, query);
		}
		return uri;
	}

	/**
	 * Returns the processAreaUuid of the view's direct parent folder. viewUri goes into the IRI
	 * slot as given, percent-escaped but not turned into JPI. No row, or an IOException, gives
	 * null.
	 */
	public String getProjectAreaUUID(HttpRequest request, String viewUri) throws RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			String sparql = SPARQL_FOR_PROCESSAREA.replaceFirst("%s", Matcher.quoteReplacement(toSparqlIri(viewUri)));

			jfsResponse = executeJfsQuery(client, sparql);
			IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX,
					jfsResponse.getResponseBodyAsStream());
			Iterator iterator = results.iterator();
			if (!iterator.hasNext()) {
				return null;
			}
			QueryResult result = (QueryResult) iterator.next();
			Map<String, QueryResult.Binding> bindings = result.getBindings();
			QueryResult.Binding binding = bindings.get("processAreaUuid");
			return binding.getValue();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}

}
