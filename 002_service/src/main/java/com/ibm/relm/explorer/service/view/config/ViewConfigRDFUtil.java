/*
 * Converts an XML view definition into a Jena RDF model whose root subject is the empty relative
 * URI, typed as a view. getModel reads fixed child elements of the view element in turn and passes
 * nested structures to the private helpers. Each helper creates blank nodes and attaches them to a
 * parent resource through that resource's model. Every literal goes through _addLiteral, which
 * drops null or empty strings, so absent elements and attributes simply produce no triple. The
 * namespace prefixes registered on the model only affect how it is written out.
 */
package com.ibm.relm.explorer.service.view.config;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.xml.util.XmlDocument;
import com.ibm.team.json.JSONArray;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewConfigRDFUtil
{

    private static final String VIEW = "view";
    private static final String LAYOUT = "layout";
    private static final String ATTRIBUTE_VALUE = "value";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_DESCRIPTION = "description";
    private static final String ID = "id";
    private static final String BACKGROUND = "backgroundshape";
    private static final String QUERY_XML = "query";
    private static final String PARAM_XML = "param";
    private static final String QUERY_TEMPLATE_XML = "queryTemplate";
    private static final String COMPONENTS_XML = "components";
    private static final String RESOURCE_XML = "resource";
    private static final String CONNECTION_XML = "connection";

    /**
     * Full property URIs used when creating Jena properties. The view properties share one
     * namespace, which _addPropertiesFromNode also uses to build attribute-named properties.
     */
    private static URI TYPE = URI.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
    private static URI TITLE = URI.create("http://purl.org/dc/terms/title");
    private static URI DESCRIPTION = URI.create("http://purl.org/dc/terms/description");
    private static URI SPARQL = URI.create("http://relm.ibm.com/query/0.9/sparql");

    private static URI QUERY_TEMPLATE = URI.create("http://relm.ibm.com/view/0.9/queryTemplate");
    private static URI VIEW_LAYOUT = URI.create("http://relm.ibm.com/view/0.9/layout");
    private static URI TARGET = URI.create("http://relm.ibm.com/view/0.9/target");
    private static URI HOVER = URI.create("http://relm.ibm.com/view/0.9/hover");
    private static URI ACTIONS = URI.create("http://relm.ibm.com/view/0.9/actions");
    private static URI STATUS = URI.create("http://relm.ibm.com/view/0.9/status");
    private static URI RESOURCE = URI.create("http://relm.ibm.com/view/0.9/resource");
    private static URI COMPONENT = URI.create("http://relm.ibm.com/view/0.9/component");
    private static URI COMPONENTS = URI.create("http://relm.ibm.com/view/0.9/components");
    private static URI LINK = URI.create("http://relm.ibm.com/view/0.9/link");
    private static URI RELM_TYPE = URI.create("http://relm.ibm.com/view/0.9/type");
    private static URI CONNECTIONS = URI.create("http://relm.ibm.com/view/0.9/connections");
    private static URI VIEW_BACKGROUND = URI.create("http://relm.ibm.com/view/0.9/background");
    private static URI PARAM = URI.create("http://relm.ibm.com/view/0.9/param");
    private static URI IDENTIFIER = URI.create("http://purl.org/dc/terms/identifier");
    private static URI VALUE = URI.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#value");

    public static Model getModel(XmlDocument doc) throws RelmException
    {
        Model model = ModelFactory.createDefaultModel();

        model.setNsPrefix("", "http://relm.ibm.com/view/0.9/");
        model.setNsPrefix("dc", "http://purl.org/dc/terms/");
        model.setNsPrefix("xsd", "http://www.w3.org/2001/XMLSchema#");
        model.setNsPrefix("relmquery", "http://relm.ibm.com/query/0.9/");

        // The empty URI makes the root a relative resource, resolved against whatever base the
        // model is later written or read with.
        Resource resource = model.createResource("");
        resource.addProperty(model.createProperty(TYPE.toString()),
                model.createResource("http://relm.ibm.com/view/0.9/View"));

        NodeList nodeList;

        // Only the first id, name and description element is used; any further ones are ignored.
        nodeList = doc.query("/" + VIEW + "/" + ID);
        if (nodeList.getLength() > 0)
        {
            _addLiteral(resource, IDENTIFIER, nodeList.item(0).getTextContent());
        }

        nodeList = doc.query("/" + VIEW + "/name");
        if (nodeList.getLength() > 0)
        {
            _addLiteral(resource, TITLE, nodeList.item(0).getTextContent());
        }

        nodeList = doc.query("/" + VIEW + "/description");
        if (nodeList.getLength() > 0)
        {
            _addLiteral(resource, DESCRIPTION, nodeList.item(0).getTextContent());
        }

        // Param children of the root element become param nodes on the view itself.
        _addParams(doc, doc.rootElement(), resource);

        // Each queryTemplate becomes its own blank node. It carries the id attribute as its
        // identifier, its params, and the text of its first query child as the SPARQL literal.
        nodeList = doc.query("/" + VIEW + "/" + QUERY_TEMPLATE_XML);
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element element = (Element) nodeList.item(i);

            Resource queryTemplate = model.createResource();
            _addLiteral(queryTemplate, IDENTIFIER, element.getAttribute(ID));
            _addParams(doc, element, queryTemplate);

            NodeList queryNodes = doc.query(element, QUERY_XML);
            if (queryNodes.getLength() > 0)
            {
                _addLiteral(queryTemplate, SPARQL, queryNodes.item(0).getTextContent());
            }

            resource.addProperty(model.createProperty(QUERY_TEMPLATE.toString()), queryTemplate);
        }

        nodeList = doc.query("/" + VIEW + "/" + LAYOUT);
        if (nodeList.getLength() > 0)
        {
            // The layout element is kept whole as an XML string literal instead of being mapped to
            // triples.
            _addLiteral(resource, VIEW_LAYOUT, ViewConfig._getXmlString(nodeList.item(0), "UTF-8", false));
        }

        nodeList = doc.query("/" + VIEW + "/" + RESOURCE_XML);
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element element = (Element) nodeList.item(i);

            Resource resourceInfo = model.createResource();
            // For each resource element, target props, hover props, action items and status links
            // become blank nodes, plus an optional component; each group reads its own list of
            // attributes.
            _addArrayFromNodeTree(doc, element, "target", "prop", new String[] { ATTRIBUTE_NAME, ATTRIBUTE_VALUE },
                    resourceInfo,
                    TARGET);

            _addResourcesFromNode(doc, element, "hover/prop", new String[] { ATTRIBUTE_NAME, "label", LAYOUT,
                    "baseQueryId" },
                    resourceInfo,
                    HOVER);

            _addResourcesFromNode(doc, element, "actions/item", new String[] { "label", "href", "action", "default" },
                    resourceInfo, ACTIONS);

            _addResourcesFromNode(doc, element, "status/link", new String[] { "type" },
                    resourceInfo, STATUS);

            _addComponent(doc, element, resourceInfo);

            resource.addProperty(model.createProperty(RESOURCE.toString()), resourceInfo);
        }

        nodeList = doc.query("/" + VIEW + "/" + COMPONENTS_XML);
        if (nodeList.getLength() > 0)
        {
            // The JSON text is parsed and written out again, so the literal holds the parser's
            // serialization. A DOMException or IOException is printed and the components literal
            // is left out, while the rest of the model is still built.
            try
            {
                String json = nodeList.item(0).getTextContent();
                _addLiteral(resource, COMPONENTS, JSONArray.parse(new StringReader(json)).toString());
            }
            catch (DOMException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // The // step matches link elements at any depth below connection.
        nodeList = doc.query("/" + VIEW + "/" + CONNECTION_XML + "//" + "link");

        // One connections node is created and attached even when no link matches, so the model
        // always carries a connections property.
        Resource connections = model.createResource();
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element element = (Element) nodeList.item(i);
            Resource link = model.createResource();
            // Links take their title, type and baseQueryId attributes, then params, target props
            // and a component, the same way resource elements do.
            ViewConfigRDFUtil._addPropertiesFromNode(element, new String[] { "title", "type", "baseQueryId" }, link);
            _addParams(doc, element, link);
            _addArrayFromNodeTree(doc, element, "target", "prop", new String[] { "name", "value" }, link, TARGET);
            _addComponent(doc, element, link);

            connections.addProperty(model.createProperty(LINK.toString()), link);
        }
        resource.addProperty(model.createProperty(CONNECTIONS.toString()), connections);

        nodeList = doc.query("/" + VIEW + "/" + BACKGROUND);
        if (nodeList.getLength() > 0)
        {
            _addLiteral(resource, VIEW_BACKGROUND, ((Element) nodeList.item(0)).getTextContent());
        }

        return model;
    }

    /**
     * Only the first component child is converted: its type attribute becomes the type literal,
     * and its params are attached to it.
     */
    private static void _addComponent(XmlDocument doc, Node parent, Resource resource)
    {
        NodeList components = doc.query(parent, "component");
        Model model = resource.getModel();

        if (components.getLength() > 0)
        {
            Element componentElement = (Element) components.item(0);
            Resource component = model.createResource();

            _addLiteral(component, RELM_TYPE, componentElement.getAttribute("type"));
            _addParams(doc, componentElement, component);

            resource.addProperty(model.createProperty(COMPONENT.toString()), component);
        }
    }

    /**
     * Each param child becomes a blank node, with name as identifier, value as rdf:value, and
     * description. Empty attributes are left out one by one.
     */
    private static void _addParams(XmlDocument doc, Node parent, Resource resource)
    {
        NodeList nodeList = doc.query(parent, PARAM_XML);
        Model model = resource.getModel();

        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element element = (Element) nodeList.item(i);
            Resource param = model.createResource();

            _addLiteral(param, IDENTIFIER, element.getAttribute(ATTRIBUTE_NAME));
            _addLiteral(param, VALUE, element.getAttribute(ATTRIBUTE_VALUE));
            _addLiteral(param, DESCRIPTION, element.getAttribute(ATTRIBUTE_DESCRIPTION));

            resource.addProperty(model.createProperty(PARAM.toString()), param);
        }
    }

    /**
     * Makes one blank node per xpath match, each holding the listed attributes as literals. For
     * example, two actions/item elements yield two actions nodes.
     */
    private static void _addResourcesFromNode(XmlDocument doc, Node parent, String xpath, String[] attrs,
            Resource resource, URI prop)
    {
        NodeList nodeList = doc.query(parent, xpath);
        Model model = resource.getModel();

        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element element = (Element) nodeList.item(i);
            Resource target = model.createResource();
            _addPropertiesFromNode(element, attrs, target);
            resource.addProperty(model.createProperty(prop.toString()), target);
        }
    }

    /**
     * Unlike _addResourcesFromNode, this makes one node per outer match and adds the attributes of
     * all inner matches to that same node. For example, a target with props (n1,v1) and (n2,v2)
     * gives one target node with two name and two value literals.
     */
    private static void _addArrayFromNodeTree(XmlDocument doc, Node parent, String xpath, String xpath2, String[] attrs,
            Resource resource, URI prop)
    {
        NodeList nodeList = doc.query(parent, xpath);
        Model model = resource.getModel();

        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element element = (Element) nodeList.item(i);
            Resource target = model.createResource();
            NodeList nodeList2 = doc.query(element, xpath2);

            for (int j = 0; j < nodeList2.getLength(); j++)
            {
                Element child = (Element) nodeList2.item(j);
                _addPropertiesFromNode(child, attrs, target);
            }
            resource.addProperty(model.createProperty(prop.toString()), target);
        }
    }

    private static void _addPropertiesFromNode(Element e, String[] attrs, Resource resource)
    {
        for (String name : attrs)
        {

            _addLiteral(resource,
                    URI.create(new StringBuilder("http://relm.ibm.com/view/0.9/").append(name).toString()),
                    e.getAttribute(name));
        }
    }

    /**
     * Null and empty values are skipped, so callers can pass DOM attributes and text without
     * checking whether they are present.
     */
    private static void _addLiteral(Resource resource, URI property, String attr)
    {
        if (attr != null && attr.length() > 0)
        {
            resource.addLiteral(resource.getModel().createProperty(property.toString()), attr);
        }
    }

}
