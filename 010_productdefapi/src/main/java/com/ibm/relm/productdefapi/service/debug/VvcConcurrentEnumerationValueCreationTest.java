/*
 * Puts short concurrent load on the VVC enumeration value service: three threads each POST newly
 * built EnumerationValue objects to one server-side URI for three seconds. runTest resolves the
 * URI, creates the VvcEnumerationValueCreator threads, starts them and returns without waiting.
 * Inside each thread, createVvcResource serializes the object through getHttpEntity and
 * toHttpEntity into RDF/XML, sends it with the admin HTTP client, and tallies 201 replies against
 * failures. Each thread prints a summary of its own tallies once its window closes.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.vvc.shared.common.rdf.RdfSerializer;
import com.ibm.team.vvc.shared.core.models.EnumerationValue;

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

final class VvcConcurrentEnumerationValueCreationTest
implements
    DebugTest
{
    /**
     * Package-private, so only classes in this debug package can create the test.
     */
    VvcConcurrentEnumerationValueCreationTest()
    {
    }
    
    public void runTest()
        throws ProductDefinitionException
    {
        // Looked up once, and the same string is given to every thread.
        String vvcCrudServiceUri =
            ProductDefinitionUtils.getVvcServices().getEnumerationValueResourceService().getServersideServiceUri().asUriString();
        
        // 3,000 ms, timed by each thread from the moment its own run method begins.
        long   durationMillis = 3L * 1000L; // 3 seconds
        String name1 = "1";
        long   sleepBetweenCreates1 = 10L;
        
        VvcEnumerationValueCreator vvcEnumerationValueCreator1 =
            new VvcEnumerationValueCreator( name1, durationMillis, sleepBetweenCreates1, vvcCrudServiceUri );

        String name2 = "2";
        long   sleepBetweenCreates2 = 10L;
        
        VvcEnumerationValueCreator vvcEnumerationValueCreator2 =
            new VvcEnumerationValueCreator( name2, durationMillis, sleepBetweenCreates2, vvcCrudServiceUri );
        
        String name3 = "3";
        long   sleepBetweenCreates3 = 10L;
        
        VvcEnumerationValueCreator vvcEnumerationValueCreator3 =
            new VvcEnumerationValueCreator( name3, durationMillis, sleepBetweenCreates3, vvcCrudServiceUri );
        
        // runTest returns right after these start calls. Nothing joins the threads, so their
        // outcome shows only in what they print.
        vvcEnumerationValueCreator1.start();
        vvcEnumerationValueCreator2.start();
        vvcEnumerationValueCreator3.start();
    }

    /**
     * A single load thread. Its counters are touched only by the thread itself once started, so
     * plain int fields are enough.
     */
    private static class VvcEnumerationValueCreator
    extends Thread
    {
        private HttpClient  httpClient;
        private HttpContext httpContext;
        private long        sleepBetweenCreates;
        private long        durationMillis;
        /**
         * Incremented when serialization fails, when the status is not 201, or when an IOException
         * occurs.
         */
        private int         numberOfErrors = 0;
        private int         numberOfResourcesCreated = 0;
        private String      vvcCrudServiceUri;
        
        VvcEnumerationValueCreator( String threadName, long durationMillis, long sleepBetweenCreates, String vvcCrudServiceUri )
        {
            super( threadName );
            this.durationMillis      = durationMillis;
            this.sleepBetweenCreates = sleepBetweenCreates;
            this.vvcCrudServiceUri   = vvcCrudServiceUri;
        }
        
        @Override
        public void run()
        {
            System.out.println( new StringBuilder( "Thread " ).append( getName() ).append( " starting..." ).toString() );
            
            // A child context backed by the admin context. Attributes added during this thread's
            // requests stay in the child, while lookups fall through to the admin parent.
            httpContext = new BasicHttpContext( ProductDefinitionUtils.getAdminHttpContext() );
            httpClient = ProductDefinitionUtils.getAdminHttpClient();
            Long startTimeMillis = Long.valueOf( System.currentTimeMillis() );
            
            while( true )
            {
                long currentDuration = System.currentTimeMillis() - startTimeMillis.longValue();
                // Checked only before each attempt. An attempt begun at 2,999 ms still completes,
                // and the thread stops at the first check where the elapsed time exceeds 3,000,
                // such as 3,001.
                if( currentDuration > durationMillis )
                {
                    System.out.print( getSummary() );
                    return;
                }
                
                createVvcResource();
                
                // Each cycle lasts about 10 ms plus one request round trip, which caps how many
                // attempts fit into three seconds.
                DebugUtils.sleepForMillis( sleepBetweenCreates );
            }
        }
        
        private void createVvcResource()
        {
            // A new, unpopulated EnumerationValue is sent on each attempt.
            EnumerationValue enumerationValue = new EnumerationValue();
            
            HttpPost post = new HttpPost( vvcCrudServiceUri );
            post.addHeader( HttpHeaders.CONTENT_TYPE,     "application/rdf+xml" );
            post.addHeader( HttpHeaders.CONTENT_ENCODING, "UTF-8" );
            
            HttpResponse jfsResponse = null;
            try
            {
                // If building the body fails, the attempt is counted as an error and returns
                // before any request is made.
                post.setEntity( getHttpEntity( enumerationValue ) );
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
                // Success means exactly 201 Created. Every other code, including 200 or 204, is
                // printed with its body and counted as an error.
                if( statusCode == HttpStatus.SC_CREATED )
                {
                    numberOfResourcesCreated++;
                    // A missing Location header does not undo the success count; it only skips the
                    // log line.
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
                // Covers I/O failures thrown by execute and by EntityUtils.toString on an error
                // body.
                System.err.println( exception.getMessage() );
                numberOfErrors++;
            }
            finally
            {
                // Always runs. If execute threw, jfsResponse is still null here and is handed over
                // as null.
                ProductDefinitionUtils.consumeEntity( jfsResponse );
            }
        }
        
        /**
         * Builds the text printed by run when the deadline passes.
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
     * Serializes the VVC object to a Jena Model and passes it on to be written as an HTTP body.
     */
    private static HttpEntity getHttpEntity( Object vvcObject )
        throws UnsupportedEncodingException
    {
        return toHttpEntity( RdfSerializer.serialize( vvcObject ) );
    }
    
    /**
     * Renders the model as RDF/XML into a byte buffer and returns it as a UTF-8 StringEntity with
     * content type application/rdf+xml.
     */
    private static HttpEntity toHttpEntity( Model model )
        throws UnsupportedEncodingException
    {
        Map<String,String> namespacesMap = ProductDefinitionProperties.getNamespacesMap();

        // Register namespace prefixes for the RDF/XML output
        model.setNsPrefix( "rdf",     namespacesMap.get( "rdf" ) );
        // The prefix URIs come from the project's namespace properties, and these calls modify the
        // caller's model in place.
        model.setNsPrefix( "dcterms", namespacesMap.get( "dcterms" ) );
        model.setNsPrefix( "vvc",     namespacesMap.get( "vvc" ) );
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RDFWriter writer = model.getWriter( "RDF/XML" );
        // The allowBadURIs property lets the RDF/XML writer output URIs it would otherwise refuse.
        writer.setProperty( "allowBadURIs", Boolean.TRUE );
        writer.write( model, baos, "" );
        // Decodes the buffer as UTF-8, and StringEntity encodes it back as UTF-8. Naming the
        // charsets is what makes this method declare UnsupportedEncodingException.
        StringEntity entity = new StringEntity( new String( baos.toByteArray(), "UTF-8" ), "UTF-8" );
        entity.setContentType( "application/rdf+xml" );
        
        return entity;
    }
}
