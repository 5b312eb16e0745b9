/*
 * Holds a user's URI, name, email address and mbox URI copied from a string map, and renders the
 * user through the mbox URI, raw or URL-encoded.
 */
package com.ibm.relm.lqe.stringtemplate.datatypes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class STUser {

    public String uri;
    public String name;
    public String emailAddress;
    public String mboxUri;
    
    public STUser (HashMap<String, String> user) {
        this.uri = user.get("uri");
        this.name = user.get("name");
        this.emailAddress = user.get("emailAddress");
        this.mboxUri = user.get("mboxUri");
    }
    
    /**
     * Obtain the URL-encoded mbox URI, keeping the leading "mailto:" unencoded.
     */
    public String getEncodedMboxUri()  {
       try {
            return URLEncoder.encode(this.mboxUri, "UTF-8").replaceFirst("^mailto%3A", "mailto:");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the unencoded URI, though every Java platform must support UTF-8.
            return this.mboxUri;
        }
    }
    
    @Override
    public String toString() {
        return this.mboxUri;
    }
}
