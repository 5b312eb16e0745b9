package com.ibm.relm.frontservice;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Base class for RELM front services; failures are rethrown as
 * MessageBoxExceptions for clients that accept JSON.
 */
public abstract class RELMFrontService extends RmpsFrontService {

    /**
     * The default handlers do nothing, so a method that a subclass does not override completes
     * with the response untouched.
     */
    protected void relmGet(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception {}

    protected void relmPut(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception {}

    protected void relmPost(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception {}

    protected void relmDelete(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception {}

    protected void relmHead(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception {}

    protected void relmOptions(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception {}

    /**
     * Final so that subclasses implement relmGet and every failure, including Errors, passes
     * through handleThrowable.
     */
    @Override
    public final void rmpsGet(HttpRequest httpRequest, HttpResponse httpResponse) {
        try {
            relmGet(httpRequest, httpResponse);
        } catch (Throwable t) {
            handleThrowable(t, httpRequest);
        }
    }

    @Override
    public final void rmpsPut(HttpRequest httpRequest, HttpResponse httpResponse) {
        try {
            relmPut(httpRequest, httpResponse);
        } catch (Throwable t) {
            handleThrowable(t, httpRequest);
        }
    }

    @Override
    public final void rmpsPost(HttpRequest httpRequest, HttpResponse httpResponse) {
        try {
            relmPost(httpRequest, httpResponse);
        } catch (Throwable t) {
            handleThrowable(t, httpRequest);
        }
    }

    @Override
    public final void rmpsDelete(HttpRequest httpRequest, HttpResponse httpResponse) {
        try {
            relmDelete(httpRequest, httpResponse);
        } catch (Throwable t) {
            handleThrowable(t, httpRequest);
        }
    }

    @Override
    public final void rmpsHead(HttpRequest httpRequest, HttpResponse httpResponse) {
        try {
            relmHead(httpRequest, httpResponse);
        } catch (Throwable t) {
            handleThrowable(t, httpRequest);
        }
    }

    @Override
    public final void rmpsOptions(HttpRequest httpRequest, HttpResponse httpResponse) {
        try {
            relmOptions(httpRequest, httpResponse);
        } catch (Throwable t) {
            handleThrowable(t, httpRequest);
        }
    }

    /**
     * Never returns normally. MessageBoxException and RuntimeOAuthException must be unchecked,
     * because this method declares no checked exceptions.
     */
    @SuppressWarnings("resource")
    protected void handleThrowable(Throwable e, HttpRequest httpRequest) {
        // Only clients that accept one of these JSON types get a MessageBoxException; all others
        // get an RmpsRuntimeException.
        if (    HttpParseUtil.isMimeTypeAcceptable(httpRequest, "application/json", null)
             || HttpParseUtil.isMimeTypeAcceptable(httpRequest, "text/json", null)
             || HttpParseUtil.isMimeTypeAcceptable(httpRequest, "application/sparql-results+json", null)) { 

            // if the thrown exception is already a MessageBox, then 
            // simply re-throw it 
            if (e instanceof MessageBoxException) throw (MessageBoxException)e;
            if (e instanceof RuntimeOAuthException) throw (RuntimeOAuthException)e;
            
            if (e instanceof RmpsRuntimeException) { 
                // RTC problems might be discoverable from the runtime cause of the error.
                Throwable cause = ((RmpsRuntimeException)e).getRuntimeCause();
                // An invalid or expired token keeps its original exception type instead of being
                // turned into a MessageBoxException.
                if (cause instanceof OAuthInvalidOrExpiredTokenException) {
                    // An invalid or expired token is rethrown unchanged.
                    throw (RmpsRuntimeException) e;
                }
            } 
            
            // Use the runtime cause where available, otherwise the direct cause.
            Throwable cause = (e instanceof RmpsRuntimeException) ? 
            ((RmpsRuntimeException)e).getRuntimeCause() : e.getCause();
            // With no nested cause, the exception is its own cause; an IOException without a cause
            // gets its own toString as the explanation.
            if (cause == null) cause = e;
                        
            // By convention, errors in this application are thrown 
            // as MessageBox exceptions with details in the explanation.
            MessageBoxException t = new MessageBoxException(MessageBoxException.Type.ERROR, e.getLocalizedMessage(), cause);
            // The stack trace is taken from the cause, not from this wrapper, while the summary
            // still comes from the outer exception's message.
            t.setStackTrace(cause.getStackTrace());
              
            // The cause can itself be an RmpsRuntimeException when the outer exception wraps one.
            if (e instanceof RmpsRuntimeException && ((RmpsRuntimeException)e).getResponseBody() != null) {
            	// RTC may return a readable explanation of its internal error
            	t.setExplanation(((RmpsRuntimeException)e).getResponseBody());
            } else if (cause instanceof RmpsRuntimeException) {
            	// RTC may return a readable explanation of its internal error
            	t.setExplanation(((RmpsRuntimeException)cause).getResponseBody());
            } else {
            	// Otherwise the cause's string form is used
            	t.setExplanation(cause.toString());
            }
            throw t;
        }
        // For non-JSON clients an RmpsRuntimeException passes through unchanged and anything else,
        // MessageBoxException included, is wrapped.
        if (e instanceof RmpsRuntimeException) {
            throw (RmpsRuntimeException)e;
        } else {
            throw new RmpsRuntimeException(e);
        }
    }
}
