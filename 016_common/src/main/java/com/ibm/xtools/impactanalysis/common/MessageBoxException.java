/*
 * A runtime exception carrying a severity type, a summary, an optional explanation and user
 * action, and an HTTP status. toJson turns these into a JSON object. constructErrorResponse writes
 * that object to an HTTP response, with a status line and a header that marks the response as a
 * user-facing exception. The status fields, message and getLog come from RmpsRuntimeException.
 */
package com.ibm.xtools.impactanalysis.common;

import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.impactanalysis.common.nls.Messages;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;

/**
 * An exception that should be propagated to the user.
 *
 */
public class MessageBoxException extends RmpsRuntimeException{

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
	 * getStatusCode returns this value, which is 409 unless set. It is separate from the inherited
	 * status field that constructErrorResponse writes. setStatusCode changes only this field,
	 * while the status constructors set both.
	 */
	private int statusCode = 409; 
	private final String EXCEPTION_HEADER="user-facing-exception";
	
	public MessageBoxException(Type type, int status, String summary){
		this(type, summary, null);
		statusCode = status;
		this.status = status;
	}
	
	public MessageBoxException(Type type, int status, String summary, String userAction){
		this(type, summary, null);
		statusCode = status;
		this.status = status;
		// An empty string is stored as null, so toJson leaves out the userAction key.
		this.userAction = ("".equals(userAction))?null:userAction;
	}
	
	public MessageBoxException(Type type, String summary, Throwable cause){
		super(summary, cause);
		// A null summary is replaced by the localized internal-error message for the default
		// locale. The superclass still receives the original null message.
		this.summary = (summary == null)?Messages.getClientString("RmpsFrontService.InternalError", Locale.getDefault()):summary; //$NON-NLS-1$
		this.type = type;
	}
	
	/**
	 * An existing MessageBoxException is returned as is. Any other throwable becomes an ERROR
	 * whose summary is the cause's localized message.
	 */
	public static MessageBoxException wrap(Throwable cause){
		if (cause instanceof MessageBoxException){
			return (MessageBoxException) cause;
		}
		return new MessageBoxException(Type.ERROR, cause.getLocalizedMessage(), cause);
	}
	
	/**
	 * Can be used by the programmer to set a detail explanation for the exception
	 * @param explanation -  
	 * @return <code>this</code>
	 */
	public MessageBoxException setExplanation(String explanation){
		this.explanation = explanation;
		return this;
	}
	
	public String getExplanation(){
		// When no explanation is set, the cause's toString is used instead. The method returns
		// null only when both are absent.
		if (explanation == null){
			// this is last resort for real java exceptions
			Throwable cause = getCause();
			if(cause != null){
				return cause.toString();
			}
		}
		return explanation;
	}
	
	public String getUserAction(){
		 return userAction;
	}
	
	public MessageBoxException setUserAction(String userAction){
		this.userAction = ("".equals(userAction))?null:userAction;
		return this;
	}
	
	public String getSummary(){
		return summary;
	}
	
	public Type getType(){
		return type;
	}
	
	public int getStatusCode(){
		return statusCode;
	}
	
	public MessageBoxException setStatusCode(int statusCode){
		this.statusCode = statusCode;
		return this;
	}
	
	public void constructErrorResponse(HttpRequest request, HttpResponse response, boolean entityAllowed, String requestString, boolean isOslc, boolean shouldLog, String userName){
		// A status of 500 is rewritten to 400 before anything is written. This changes the
		// exception's own status field.
		if(status == 500){
			status = 400;
		}
		// For OSLC requests the method leaves the response unchanged.
		if(!isOslc){
			try{
				if(entityAllowed)
					response.setEntity(JSONEntity.createJSONEntity(this.toJson()));
			}
			catch(IOException e){
				e.printStackTrace();
				if(getLog() != null && getLog().isErrorEnabled())
					getLog().error(e.getLocalizedMessage());
				// If the entity cannot be created, the method returns before the status line and
				// headers are set.
				return;
			}
			// A status of zero or below falls back to 400. The reason phrase is the inherited
			// message.
			if(status > 0){
				response.setStatusLine(new BasicStatusLine(HttpVersion.HTTP_1_1, status, message));
			}
			else{
				response.setStatusLine(new BasicStatusLine(HttpVersion.HTTP_1_1, 400, message));
			}
			response.setHeader("Content-Type", "application/json");
			response.addHeader(EXCEPTION_HEADER, Boolean.TRUE.toString());
		}
	}
		
	/**
	 * The summary and type keys are always present. Explanation and userAction are added only when
	 * non-null and non-empty. For example, summary "Failed" with no explanation, user action or
	 * cause yields {"summary":"Failed","type":"ERROR"}.
	 */
	public JSONObject toJson(){
		JSONObject jsonError = new JSONObject();
		String summary = getSummary();
		jsonError.put("summary", summary);
		String explanation = getExplanation();
		if(explanation != null && !"".equals(explanation))
			jsonError.put("explanation", explanation);
		String userAction = getUserAction();
		if(userAction != null && !"".equals(userAction))
			jsonError.put("userAction", userAction);
		jsonError.put("type", getType().name());
		return jsonError;
	}
	
}
