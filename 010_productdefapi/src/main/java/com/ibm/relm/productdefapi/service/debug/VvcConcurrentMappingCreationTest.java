/*
 * Load-tests the VVC mapping service: one point is created first, then three threads each POST
 * Mapping objects that refer to that point to the same server-side URI for one minute. runTest
 * resolves the service URI, creates the point, hands its frontside URI to each VvcMappingCreator,
 * starts the threads and returns without waiting. In each thread, createVvcResource fills a
 * Mapping with the shared point and fixed concept and version values, serializes it via
 * getHttpEntity and toHttpEntity into RDF/XML, and posts it with the admin client. Each thread
 * counts 201 replies apart from failures and prints a summary when its time is up.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.relm.productdefapi.internal.VvcAdminUtils;
import com.ibm.relm.productdefapi.internal.VvcPointResource;
import com.ibm.team.vvc.shared.common.rdf.RdfSerializer;
import com.ibm.team.vvc.shared.core.models.Mapping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

final class VvcConcurrentMappingCreationTest
implements
    DebugTest
{
    public void runTest()
        throws ProductDefinitionException
    {
        // Resolved a single time, and the same string is given to all three threads.
        String vvcCrudServiceUri =
            ProductDefinitionUtils.getVvcServices().getMappingResourceService().getServersideServiceUri().asUriString();
        
        // The point is created in the VVC configuration space before any thread exists. pointUri
        // is read only after createResource has run, so every mapping refers to this one point.
        VvcPointResource point = new VvcPointResource( VvcAdminUtils.getVvcConfigurationSpaceUri() );
        ResourceUtils.createResource( point );
        String pointUri = point.getFrontsideUri().asUriString();
        
        // 60,000 ms, timed by each thread from the start of its own run method.
        long   durationMillis = 60L * 1000L;
        String name1 = "1";
        long   sleepBetweenCreates1 = 10L;
        
        VvcMappingCreator vvcMappingCreator1 =
            new VvcMappingCreator( name1, durationMillis, sleepBetweenCreates1, vvcCrudServiceUri, pointUri );

        String name2 = "2";
        long   sleepBetweenCreates2 = 10L;
        
        VvcMappingCreator vvcMappingCreator2 =
            new VvcMappingCreator( name2, durationMillis, sleepBetweenCreates2, vvcCrudServiceUri, pointUri );
        
        String name3 = "3";
        long   sleepBetweenCreates3 = 10L;
        
        VvcMappingCreator vvcMappingCreator3 =
            new VvcMappingCreator( name3, durationMillis, sleepBetweenCreates3, vvcCrudServiceUri, pointUri );
        
        // Started one after another. runTest does not wait for the threads, so their results
        // appear only in their console output.
        vvcMappingCreator1.start();
        vvcMappingCreator2.start();
        vvcMappingCreator3.start();
    }

    /**
     * One load thread. Its counters are changed and read only by this thread after start, so they
     * are plain unsynchronized ints.
     */
    private static class VvcMappingCreator
    extends Thread
    {
        private HttpClient  httpClient;
        private HttpContext httpContext;
        private long        sleepBetweenCreates;
        private long        durationMillis;
        private int         numberOfErrors = 0;
        private int         numberOfResourcesCreated = 0;
        private String      vvcCrudServiceUri;
        /**
         * The URI of the point created in runTest, shared as the same value across all threads.
         */
        private String      pointUri;
        
        VvcMappingCreator( String threadName, long durationMillis, long sleepBetweenCreates, String vvcCrudServiceUri, String pointUri )
        {
            super( threadName );
            this.durationMillis      = durationMillis;
            this.sleepBetweenCreates = sleepBetweenCreates;
            this.vvcCrudServiceUri   = vvcCrudServiceUri;
            this.pointUri            = pointUri;
        }
        
        @Override
        public void run()
        {
            System.out.println( new StringBuilder( "Thread " ).append( getName() ).append( " starting..." ).toString() );
            
            // A child of the admin context. Attributes set by this thread's requests stay in the
            // child, while lookups fall back to the admin parent.
            httpContext = new BasicHttpContext( ProductDefinitionUtils.getAdminHttpContext() );
            httpClient = ProductDefinitionUtils.getAdminHttpClient();
            Long startTimeMillis = Long.valueOf( System.currentTimeMillis() );
            
            while( true )
            {
                long currentDuration = System.currentTimeMillis() - startTimeMillis.longValue();
                // The deadline is checked only at the top of each loop. A POST issued at 59,999 ms
                // still completes, and the thread exits once the elapsed time exceeds 60,000 ms,
                // for example at 61,000 after a slow request.
                if( currentDuration > durationMillis )
                {
                    System.out.print( getSummary() );
                    return;
                }
                
                createVvcResource();
                
                // About 10 ms between attempts, on top of each request's round trip.
                DebugUtils.sleepForMillis( sleepBetweenCreates );
            }
        }
        
        private void createVvcResource()
        {
            // Every attempt builds a new Mapping with the same point, concept and version, so all
            // three threads post mappings with identical content.
            Mapping mapping = new Mapping();
            mapping.setPoint( pointUri );
            mapping.setConcept( "https://localhost:9444/relm/productdef/resource/item_1" );
            mapping.setVersion( "https://localhost:9444/relm/productdef/resource/itemVersion_1" );
            
            HttpPost post = new HttpPost( vvcCrudServiceUri );
            post.addHeader( HttpHeaders.CONTENT_TYPE,     "application/rdf+xml" );
            post.addHeader( HttpHeaders.CONTENT_ENCODING, "UTF-8" );
            
            HttpResponse jfsResponse = null;
            try
            {
                // Serialization comes before the request. If it fails, the error is counted and
                // nothing is posted.
                post.setEntity( getHttpEntity( mapping ) );
            }
            catch( UnsupportedEncodingException exception )
            {
                System.err.println( exception.getMessage() );
                numberOfErrors++;
                return;
            }
            
            try
            {
                jfsResponse = httpClient.execute( post, httpContext );
                int statusCode = jfsResponse.getStatusLine().getStatusCode();
                // Only 201 Created counts as success. Any other status, even another 2xx, is
                // logged with its response body and counted as an error.
                if( statusCode == HttpStatus.SC_CREATED )
                {
                    numberOfResourcesCreated++;
                    // The success count stands even when there is no Location header; the header
                    // affects only the printed line.
                    Header vvcLocationHeader = jfsResponse.getFirstHeader( HttpHeaders.LOCATION );
                    if( vvcLocationHeader != null )
                        System.out.println( new StringBuilder( "Resource " ).append( vvcLocationHeader.getValue() ).append( " created." ).toString() );
                }
                else
                {
                    numberOfErrors++;
                    System.err.println( new StringBuilder( "Thread " ).append( getName() ).append( " post to VVC reported: " ).append( HttpStatusUtils.getStatusLineDetails( jfsResponse.getStatusLine() ) ).toString() );
                    System.err.println( EntityUtils.toString( jfsResponse.getEntity() ) );
                }
            }
            catch( IOException exception )
            {
                // Reached when execute fails or when the error body cannot be read.
                System.err.println( exception.getMessage() );
                numberOfErrors++;
            }
            finally
            {
                // Executes on every path. If execute threw, jfsResponse is still null here.
                ProductDefinitionUtils.consumeEntity( jfsResponse );
            }
        }
        
        /**
         * Produces the report that run prints once the time limit is passed.
         */
        private String getSummary()
        {
            StringBuilder builder = new StringBuilder();
            
            builder.append( "\nThread " ).append( getName() ).append( ":\n" );
            builder.append( "    Number of VVC resources created=" );
            builder.append( Integer.toString( numberOfResourcesCreated ) ).append( '\n' );
            builder.append( "    Number of errors=" );
            builder.append( Integer.toString( numberOfErrors ) ).append( '\n' );
            
            return builder.toString();
        }
    }

    /**
     * Turns the Mapping into a Jena Model with RdfSerializer, then has toHttpEntity write that
     * model as the request body.
     */
    private static HttpEntity getHttpEntity( Object vvcObject )
        throws UnsupportedEncodingException
    {
        return toHttpEntity( RdfSerializer.serialize( vvcObject ) );
    }
    
    /**
     * Writes the model as RDF/XML into memory and returns the text as a UTF-8 StringEntity with
     * content type application/rdf+xml.
     */
    private static HttpEntity toHttpEntity( Model model )
        throws UnsupportedEncodingException
    {
        Map<String,String> namespacesMap = ProductDefinitionProperties.getNamespacesMap();

        // Register namespace prefixes for the RDF/XML output
        model.setNsPrefix( "rdf",     namespacesMap.get( "rdf" ) );
        // Prefix URIs are taken from the project's namespace properties. These calls change the
        // model that was passed in.
        model.setNsPrefix( "dcterms", namespacesMap.get( "dcterms" ) );
        model.setNsPrefix( "vvc",     namespacesMap.get( "vvc" ) );
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RDFWriter writer = model.getWriter( "RDF/XML" );
        // Setting allowBadURIs lets the writer emit URIs the RDF/XML writer would otherwise
        // reject.
        writer.setProperty( "allowBadURIs", Boolean.TRUE );
        writer.write( model, baos, "" );
        // The bytes are decoded as UTF-8 and encoded again as UTF-8 by StringEntity. These charset
        // names are why the method declares UnsupportedEncodingException.
        StringEntity entity = new StringEntity( new String( baos.toByteArray(), "UTF-8" ), "UTF-8" );
        entity.setContentType( "application/rdf+xml" );
        
        return entity;
    }
}
