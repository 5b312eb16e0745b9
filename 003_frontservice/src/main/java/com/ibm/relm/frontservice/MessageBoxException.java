package com.ibm.relm.frontservice;

import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.team.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An exception that should be propagated to the user: RmpsFrontService sends it to the client as
 * a JSON message box (summary, explanation, user action, type) with its status code and response
 * headers. It is unchecked and, unlike RmpsRuntimeException, carries texts meant for the user.
 */
public class MessageBoxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static enum Type {
        WARNING,
        ERROR,
        INFO
    }

    private final Type type;
    private final String summary;
    private String explanation;
    private String userAction;
    /**
     * The status the response gets unless the thrower sets another one, as in the impact-analysis
     * MessageBoxException.
     */
    private int statusCode = 409;
    private final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();

    public MessageBoxException(Type type, String summary) {
        this(type, summary, null);
    }

    public MessageBoxException(Type type, String summary, Throwable cause) {
        super(summary, cause);
        // A null summary becomes the localized internal-error message.
        this.summary = (summary == null) ? Messages.getClientString("RmpsFrontService.InternalError") : summary; //$NON-NLS-1$
        this.type = type;
        // A wrapped service error keeps the status the service reported.
        if (cause instanceof RmpsRuntimeException && ((RmpsRuntimeException) cause).getStatusCode() >= 400) {
            this.statusCode = ((RmpsRuntimeException) cause).getStatusCode();
        }
    }

    /**
     * An existing MessageBoxException is returned unchanged; anything else becomes an ERROR box
     * whose summary is the cause's message.
     */
    public static MessageBoxException wrap(Throwable cause) {
        if (cause instanceof MessageBoxException) {
            return (MessageBoxException) cause;
        }
        return new MessageBoxException(Type.ERROR, cause.getLocalizedMessage(), cause);
    }

    public MessageBoxException setExplanation(String explanation) {
        this.explanation = explanation;
        return this;
    }

    /**
     * @return the explanation that was set or, when none was, the cause's string form
     */
    public String getExplanation() {
        if (explanation == null) {
            Throwable cause = getCause();
            if (cause != null) {
                return cause.toString();
            }
        }
        return explanation;
    }

    public MessageBoxException setUserAction(String userAction) {
        // An empty user action is kept as null, so toJson leaves it out.
        this.userAction = ("".equals(userAction)) ? null : userAction; //$NON-NLS-1$
        return this;
    }

    public String getUserAction() {
        return userAction;
    }

    public String getSummary() {
        return summary;
    }

    public Type getType() {
        return type;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public MessageBoxException setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    /**
     * Adds a header that is sent with the error response (and copied into its JSON body).
     */
    public void addResponseHeader(String name, String value) {
        responseHeaders.put(name, value);
    }

    public Map<String, String> getResponseHeaders() {
        return Collections.unmodifiableMap(responseHeaders);
    }

    /**
     * Summary and type are always present, type as the enum name such as "ERROR". An empty
     * explanation or user action is left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("summary", getSummary()); //$NON-NLS-1$
        String explanation = getExplanation();
        if (explanation != null && !"".equals(explanation)) { //$NON-NLS-1$
            json.put("explanation", explanation); //$NON-NLS-1$
        }
        String userAction = getUserAction();
        if (userAction != null && !"".equals(userAction)) { //$NON-NLS-1$
            json.put("userAction", userAction); //$NON-NLS-1$
        }
        json.put("type", getType().name()); //$NON-NLS-1$
        return json;
    }
}
