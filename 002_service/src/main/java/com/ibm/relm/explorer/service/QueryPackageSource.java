/*
 * Packages a list of queries as a content package holding one file, custom.sparql, whose XML is
 * built only when the package writes that file. The package name counts the queries, and the
 * description stamps the current date and time. writeQueriesXml builds a queries root with one
 * query element per entry and pretty-prints the document to the given stream. Each query element
 * holds name, description, parameters and sparql children.
 */
package com.ibm.relm.explorer.service;

import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.relm.explorer.service.query.ParameterInfo;
import com.ibm.relm.explorer.service.query.QueryInfo;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.util.EasyXml;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.relm.util.contentpackage.PackageFile;
import com.ibm.relm.util.contentpackage.PackageSource;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates a custom.sparql document from a list of queries.
 */
public class QueryPackageSource implements PackageSource
{
    private static final String TAG_QUERIES = "queries";
    private static final String TAG_SPARQL = "sparql";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_QUERY = "query";
    private static final String TAG_NAME = "name";

    private final List<QueryInfo> queries;

    public QueryPackageSource(List<QueryInfo> queries)
    {
        this.queries = New.arrayList(queries);
    }

    @Override
    public String getPackageDescription()
    {
        // The date and time are formatted in the locale held by the current thread, so the
        // description depends on that thread's locale and the moment it is called.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
            LocaleContext.getFromThreadLocal());

        return NLS.bind(Messages.getClientString("QueryPackageSource.QueriesExportedOnDateX"), //$NON-NLS-1$
            format.format(new Date()));
    }

    @Override
    public String getPackageName()
    {
        // The choice pattern picks the text by count: 0 gives 0_queries, 1 gives 1_query, and 3
        // gives 3_queries.
        return NLS.bind("{0,choice,0#0_queries|1#1_query|1<{0}_queries}", queries.size()); //$NON-NLS-1$
    }

    @Override
    public List<PackageFile> getPackageFiles()
    {
        // The anonymous file reads the query list at write time, not when getPackageFiles is
        // called.
        PackageFile customSparqlFile = new PackageFile()
        {
            @Override
            public void writeToStream(OutputStream out)
            {
                writeQueriesXml(out);
            }

            @Override
            public String getName()
            {
                return "custom.sparql"; //$NON-NLS-1$
            }
        };

        // The list returned by singletonList is immutable, so callers cannot add further files to
        // it.
        return Collections.singletonList(customSparqlFile);
    }

    private void writeQueriesXml(OutputStream out)
    {
        Document doc = EasyXml.newDocument();
        Element rootQueries = EasyXml.addNewRootElement(doc, TAG_QUERIES);

        // Queries are written in list order; an empty list yields an empty queries root.
        for (QueryInfo query : queries)
        {
            rootQueries.appendChild(queryElement(doc, query));
        }

        try
        {
            EasyXml.writePrettyXml(doc, out);
        }
        catch (TransformerException e)
        {
            // A transformer failure surfaces as an error message box whose explanation is the
            // transformer's message.
            throw new MessageBoxException(MessageBoxException.Type.ERROR, //
                Messages.getClientString("QueryPackageSource.CouldNotSaveContentPackage")) //$NON-NLS-1$
                .setExplanation(e.getMessage());
        }
    }

    private static Element queryElement(Document doc, QueryInfo query)
    {
        Element queryElement = EasyXml.newElement(doc, TAG_QUERY);

        // Child order is fixed as name, description, parameters, then sparql.
        queryElement.appendChild(EasyXml.newTextElement(doc, TAG_NAME, query.name));
        queryElement.appendChild(EasyXml.newTextElement(doc, TAG_DESCRIPTION, query.description));
        queryElement.appendChild(parametersElement(doc, query));
        // Unlike the text children above, the SPARQL body goes through the CDATA helper.
        queryElement.appendChild(EasyXml.newCdataElement(doc, TAG_SPARQL, query.sparql));

        return queryElement;
    }

    private static Element parametersElement(Document doc, QueryInfo query)
    {
        Element parametersElement = EasyXml.newElement(doc, "parameters"); //$NON-NLS-1$

        // Each parameter becomes one parameter element in list order; a query without parameters
        // still gets an empty parameters element.
        for (ParameterInfo parameterInfo : query.parameters)
        {
            parametersElement.appendChild(parameterElement(doc, parameterInfo));
        }

        return parametersElement;
    }

    private static Element parameterElement(Document doc, ParameterInfo parameterInfo)
    {
        Element parameterElement = EasyXml.newElement(doc, "parameter"); //$NON-NLS-1$

        // Each parameter writes name, class, type and label as text children, in this order.
        parameterElement.appendChild(EasyXml.newTextElement(doc, "parameterName", parameterInfo.name)); //$NON-NLS-1$
        parameterElement.appendChild(EasyXml.newTextElement(doc, "parameterClass", parameterInfo.parameterClass)); //$NON-NLS-1$
        parameterElement.appendChild(EasyXml.newTextElement(doc, "parameterType", parameterInfo.type)); //$NON-NLS-1$
        parameterElement.appendChild(EasyXml.newTextElement(doc, "parameterLabel", parameterInfo.label)); //$NON-NLS-1$

        return parameterElement;
    }
}
