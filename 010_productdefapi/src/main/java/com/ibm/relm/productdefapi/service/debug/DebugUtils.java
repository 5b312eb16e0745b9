package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Execute tests that are passed in via HTTP POST.
 * One or more test class names are listed in the POST body, separated
 * by whitespace. POST headers specify options.
 * 
 * Test classes are in the com.ibm.relm.productdefapi.service.debug package.
 * The class name must match case exactly, and the class must implement the DebugTest interface.
 */
public final class DebugUtils {

    private static final String RESULTS_DIRECTORY_HEADER = "resultsDirectory";          // directory for results, optional
    private static String resultsDirectory;                                             // value from resultsDirectory
    private static BufferedReader inputReader;
    private static final Object POST_LOCK = new Object();                               // serializes debug requests

    private DebugUtils() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Do not instantiate");
    }

    /**
     * Run one or more tests passed in via HTTP POST.
     * This method creates instances of all of the requested test classes
     * and runs the tests. Test classes must implement DebugTest
     * and must be in the com.ibm.relm.productdefapi.service.debug package.
     * @param request
     * @param response
     * @throws IOException
     * @throws ProductDefinitionException
     */
    public static void doPost(HttpEntityEnclosingRequest request, HttpResponse response) throws IOException, ProductDefinitionException {
        synchronized (POST_LOCK) {
            runPost(request, response);
        }
    }

    private static void runPost(HttpEntityEnclosingRequest request, HttpResponse response) throws IOException, ProductDefinitionException {
        // Determine whether results will be written to a file. Application sends
        // the name of a directory via an HTTP header if results are to be written.
        Header header = request.getFirstHeader(RESULTS_DIRECTORY_HEADER);
        if (header == null) {
            resultsDirectory = null;
        } else {
            resultsDirectory = header.getValue();
            if (new File(resultsDirectory).exists()) {
                // resultsDirectory OK
            } else {
                response.setEntity(new StringEntity(
                    "Results directory " + resultsDirectory + " does not exist."));
                response.setStatusCode(400);
                return;
            }
        }
        String testRequest = EntityUtils.toString(request.getEntity());

        List<DebugTest> tests = new ArrayList<DebugTest>();
        StringTokenizer st = new StringTokenizer(testRequest, "\n\t ");

        while (st.hasMoreTokens()) {
            String className = "com.ibm.relm.productdefapi.service.debug." + st.nextToken();
            try {
                Class<?> testClass = Class.forName(className);
                if (!DebugTest.class.isAssignableFrom(testClass)) {
                    response.setEntity(new StringEntity("Class " + className + " is not a " + DebugTest.class.getName(), "UTF-8"));
                    response.setStatusCode(400);
                    return;
                }
                tests.add((DebugTest) testClass.newInstance());
            } catch (ClassNotFoundException e) {
                response.setEntity(new StringEntity("Class " + className + " does not exist or cannot be found.", "UTF-8"));
                response.setStatusCode(400);
                return;
            } catch (Throwable t) {
                response.setEntity(new StringEntity(t.getMessage(), "UTF-8"));
                response.setStatusCode(400);
                return;
            }
        }

        // Run the tests
        for (DebugTest test : tests) {
            System.out.println("\n----------------------------------------------------------------------");
            System.out.println(test.getClass().getSimpleName() + "\n");
            test.runTest();
        }
    }

    /**
     * Sleep for specified number of milliseconds.
     * @param millis
     */
    static void sleepForMillis(long millis) {
        if (millis > 0L) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Wait for threads to complete.
     * @param threads
     */
    static void waitForThreadsToComplete(Thread ... threads) {
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // just continue
            }
        }
    }

    /**
     * Return seconds in a nicely formatted string.
     * @param millis
     * @return time in seconds
     */
    static String getTimeSeconds(long millis) {
        double seconds = (millis / 1000.0);             // time in seconds
        return String.format("%1.3f seconds", seconds);
    }

    /**
     * Get full pathname of the results file.
     * Uses the resultsDirectory value, which is null if no results directory was specified.
     * @param tag name of test for file
     * @return full pathname of the results file for use with PrintWriter constructor.
     */
    static String getResultsFilename(String tag) throws ProductDefinitionException {
        if (resultsDirectory == null) {
            throw new ProductDefinitionInternalException(new PdError(
                ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                "Results directory required but not specified by " + RESULTS_DIRECTORY_HEADER + " header."));
        }
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return resultsDirectory + "/" + tag + "_" + formatter.format(new Date()) + ".results";
    }

    /**
     * Get a buffered reader for command line input.
     * @return reader for command line input.
     */
    static synchronized BufferedReader getInputReader() {
        if (inputReader == null) {
            inputReader = new BufferedReader(new InputStreamReader(System.in, Charset.forName("UTF-8")));
        }
        return inputReader;
    }

    /**
     * Read a line of input from the command line.
     * This method creates the reader as needed.
     * @return input line.
     * @throws IOException
     */
    static String readLine() throws IOException {
        return getInputReader().readLine();
    }
}
