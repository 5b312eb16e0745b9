package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Represents an error. Please see ErrorDefinition for more on the architecture of errors.
 * 
 *
 */
public class PdError {

    private ErrorDefinition errorDefinition;
    private List<Object> arguments = new ArrayList<Object>();
    // status line from http response
    private StatusLine statusLine = null;
    // message describing the HTTP request that gave rise to the error
    private String requestDetails = null;
    // message describing the HTTP response that gave rise to the error
    private String responseDetails = null;

    /**
     * Creates an error.
     * @param errorDefinition The ErrorDefinition from which this Error was made
     * @param arguments A collection of error arguments
     * @param request The HTTP request that led to the Error; may be null.
     * @param response The HTTP response that led to the Error; may be null.
     */
    public PdError(ErrorDefinition errorDefinition, Collection<?> arguments,
	    HttpRequest request, HttpResponse response) {
	if (errorDefinition == null)
	    throw new NullPointerException("null errorDefinition");
	this.errorDefinition = errorDefinition;
	// The arguments are copied into this error's own list, so later changes to the caller's
	// collection do not show. A null collection gives no arguments.
	if (arguments != null)
	    this.arguments.addAll(arguments);
	// Request and response are turned into text at construction. Only these strings and the status
	// line are kept, not the HTTP objects.
	if (request != null)
	    this.requestDetails = buildRequestDetails(request);
	if (response != null) {
	    this.statusLine = response.getStatusLine();
	    this.responseDetails = buildResponseDetails(response);
	}
    }
    
    private String buildRequestDetails(HttpRequest request) {
	StringBuilder sb = new StringBuilder();
	sb.append("HTTP request line: ").append(request.getRequestLine().toString()).append('\n');
	sb.append("HTTP request headers:\n");
	sb.append(getHeaderDetails(request.getAllHeaders()));
	return sb.toString();
    }

    /**
     * Each header goes on its own line with a four-space indent, for example "
     * Accept=text/plain\n".
     */
    private String getHeaderDetails(Header[] headers) {
	StringBuilder sb = new StringBuilder();
	for (Header header : headers) {
	    sb.append("    ").append(header.getName()).append('=')
		.append(header.getValue()).append('\n');
	}
	return sb.toString();
    }

    private String buildResponseDetails(HttpResponse response) {
	StringBuilder sb = new StringBuilder();
	sb.append("HTTP response statusline: ");
	sb.append(HttpStatusUtils.getStatusLineDetails(response.getStatusLine())).append('\n');
	sb.append("HTTP response headers:\n");
	sb.append(getHeaderDetails(response.getAllHeaders()));

	// add the HTTP response content
	sb.append("HTTP response entity:\n");
	HttpEntity entity = response.getEntity();
	if (entity != null) {
	    try {
		// Reading the entity here consumes its content stream. UTF-8 is used when the entity
		// declares no charset.
		sb.append(EntityUtils.toString(entity, "UTF-8")).append('\n');
	    } catch (IOException ie) {
		// unreadable content is left out of the details
	    }
	}
	return sb.toString();
    }

    /**
     * Creates an error with a single string argument.
     * @param errorDefinition
     * @param argument
     * @param request
     * @param response
     */
    public PdError(ErrorDefinition errorDefinition, String argument,
	    HttpRequest request, HttpResponse response) {
	// A null argument becomes a one-element list holding null. addToErrorModel stores it as an
	// empty plain literal.
	this(errorDefinition, Collections.singletonList(argument), request, response);
    }

    /**
     * Creates an error with no arguments.
     * @param errorDefinition
     * @param request
     * @param response
     */
    public PdError(ErrorDefinition errorDefinition, HttpRequest request,
	    HttpResponse response) {
	this(errorDefinition, Collections.emptyList(), request, response);
    }

    /**
     * Creates an error with a collection of arguments and with no request/response (used
     * for internal errors).
     * @param errorDefinition
     * @param arguments
     */
    public PdError(ErrorDefinition errorDefinition, Collection<?> arguments) {
	this(errorDefinition, arguments, null, null);
    }

    /**
     * Creates an error with a single string argument and with no request/response (used
     * for internal errors).
     * @param errorDefinition
     * @param argument
     */
    public PdError(ErrorDefinition errorDefinition, String argument) {
	this(errorDefinition, argument, null, null);
    }

    /**
     * Creates an error with no arguments and with no request/response (used
     * for internal errors).
     * @param errorDefinition
     */
    public PdError(ErrorDefinition errorDefinition) {
	// The casts select the single-String overload, so this error holds one null argument rather
	// than none. For that reason it does not equal an error built with an empty argument list.
	this(errorDefinition, (String) null, (HttpRequest) null, (HttpResponse) null);
    }

    /**
     * Gets the error definition that this error was built from.
     * @return
     */
    public ErrorDefinition getErrorDefinition() {
	return errorDefinition;
    }

    /**
     * Gets the severity of the error.
     * @return
     */
    public Severity getSeverity() {
	return errorDefinition.getSeverity();
    }

    /**
     * Gets the arguments for this error as would be passed to a MessageFormat, or null
     * <strong>This logic depends on the format strings for the error as defined in ErrorDefinition</strong>.
     *
     * @return the arguments for this error as an unmodifiable List, or null.
     */
    public List<?> getErrorArguments() {

	if (arguments == null)
	    return null;

	return Collections.unmodifiableList(arguments);
    }

    /**
     * Gets the status line associated with this error
     * @return
     */
    public StatusLine getStatusLine() {
	return statusLine;
    }

    /**
     * Builds a message from a formatting string and the arguments for this string, this 
     * includes request/response statements if any.
     * WARNING: this should be done with the correct formatting string
     * @param format
     * @return
     */
    private String getFormattedString(String format) {
	// Request and response details are appended as one extra trailing argument. With two arguments
	// the details are {2}; format strings that do not reference it ignore it.
	try {
	    // we do not want to modify the arguments list
	    List<Object> args = new ArrayList<Object>(arguments);
	    // add the http request and the http response details as one extra argument
	    StringBuilder sb = new StringBuilder();
	    if (requestDetails != null)
		sb.append(requestDetails);
	    if (responseDetails != null)
		sb.append(responseDetails);
	    if (sb.length() > 0)
		args.add(sb.toString());
	    return MessageFormat.format(format, args.toArray());
	    
	} catch (IllegalArgumentException e) {
	    ProductDefinitionUtils.getLogger().debug(
		    "Error formatting message for " + errorDefinition.toString());
	    // if there was a problem using the list of arguments supplied... just
	    // send back the unformatted string
	    return format;
	}

    }

    /**
     * @return The main message string suitable for use with server log file entries
     */
    public String getMainMessageForServer() {
	return getFormattedString(errorDefinition.getMainFormatForServer());
    }

    /**
     * @return The main message for use on the client (suitable for use with server log file
     * entries) 
     */
    public String getMainMessageForClient() {
        return getFormattedString(errorDefinition.getMainFormatForClient());
    }

    /**
     * @return A message about the error suitable for use with server log file entries
     */
    public String getExplanationForServer() {
	String format = errorDefinition.getExplanationFormatForServer();
	// A missing format gives null instead of formatting an absent pattern.
	if (format == null)
	    return null;
	return getFormattedString(format);
    }

    /**
     * @return A message about the error suitable for use on the client (suitable for use
     * with server log file entries)
     */
    public String getExplanationForClient() {
        String format = errorDefinition.getExplanationFormatForClient();
        if (format == null)
            return null;
        return getFormattedString(format);
    }

    /**
     * @return A string describing an action for the user to act on suitable for 
     * use with server log file entries
     */
    public String getUserActionForServer() {
	String format = errorDefinition.getUserActionFormatForServer();
	if (format == null)
	    return null;
	return getFormattedString(format);
    }

    /**
     * @return A string describing an action for the user to act on suitable for 
     * use on the client (suitable for use with server log file entries)
     */
    public String getUserActionForClient() {
        String format = errorDefinition.getUserActionFormatForClient();
        if (format == null)
            return null;
        return getFormattedString(format);
    }

    /**
     * @return true if the error is intended for the user's eyes
     */
    public boolean isForUser() {
	return errorDefinition.isForUser();
    }

    /**
     * Return a formatted string suitable to put in a log.
     * 
     * @return
     */
    public String getMessageForLogging() {
	return getFormattedString(errorDefinition.getMessageForLog());
    }

    /**
     * Adds this PdError to a model
     * @param errorModel
     * @param pdError
     */
    void addToErrorModel(Model errorModel, Resource pdError) {
	// add the basic elements for this error
	errorDefinition.addToErrorModel(errorModel, pdError);
	// add the http request info if any
	if (requestDetails != null)
	    errorModel.add(pdError, RdfConstants.PD_EXT_ERROR_HTTP_REQUEST.asProperty(),
		    requestDetails);
	// add the http response info if any
	if (responseDetails != null)
	    errorModel.add(pdError, RdfConstants.PD_EXT_ERROR_HTTP_RESPONSE.asProperty(),
		    responseDetails);

	List<RDFNode> errArgs = new ArrayList<RDFNode>();
	for (Object obj : arguments) {
	    // Null arguments become empty plain literals and strings become plain literals. Anything
	    // else becomes a typed literal through Jena's type mapping.
	    if (obj == null)
		errArgs.add(ResourceFactory.createPlainLiteral(""));
	    else if (obj instanceof String)
		errArgs.add(ResourceFactory.createPlainLiteral((String) obj));
	    else
		errArgs.add(ResourceFactory.createTypedLiteral(obj));
	}
	// No argument list is added when there are no arguments.
	if (!errArgs.isEmpty()) {
	    try {
		// add the error argument list
		ModelUtils.appendListOfObjects(errorModel, pdError,
			RdfConstants.PD_EXT_ERROR_ARGUMENTS.asProperty(), errArgs);
	    } catch (ModelUtils.BadStatementException e) {
		// that's a bit odd, but will leave the error message without the arguments
		new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "Could not add errorNodes to error model: "
			+ e.getMessage()).log();
	    }
	}
    }

    /**
     * Logs this PdError to the API logger using the text provided by {@code getMessageForLogging()}.
     */
    public void log() {
	Logger logger = ProductDefinitionUtils.getLogger();

	// Call the appropriate logging method based on the error's severity
	Severity s = errorDefinition.getSeverity();
	String msg = getMessageForLogging();
	// Severity selects the log4j level. Any severity not listed logs at debug.
	switch (s) {
	    case INFORMATION:
		logger.info(msg);
		break;
    	case WARNING:
    	    logger.warn(msg);
    	    break;
    	case ERROR:
    	    logger.error(msg);
    	    break;
    	default:
    	    logger.debug(msg);
	}
    }

    @Override
    public String toString() {
    	return getMessageForLogging();
    }

    @Override
    public boolean equals(Object obj) {
    	if (obj instanceof PdError) {
    	    PdError error = (PdError)obj;
    	    // Equality uses only the definition and the arguments. Request, response and status
    	    // line are ignored, as they are in hashCode.
    	    return errorDefinition.equals(error.errorDefinition) && arguments.equals(error.arguments);
    	}
    	return false;
    }
    
    @Override
    public int hashCode() {
    	return errorDefinition.hashCode() * 13 + arguments.hashCode();
    }
}
