/*
 * Holds one resource's read result, meaning binary or string content, ETag and headers.
 */
package com.ibm.relm.frontservice.resourcemanager;

import java.util.HashMap;

/**
 * Object query class
 * 
 */
public class ResourceInfo {
   
    public Object binaryResourceContent;
    public byte[] stringResourceContent;
    public String eTag;
    public HashMap<String, String> headers;

}
