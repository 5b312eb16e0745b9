// Stand-in for the application server's XML binding location: the XPath (relative to the bound node) a method answers.
package com.ibm.team.jfs.app.xml.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XPathLocation {

	String path();
}
