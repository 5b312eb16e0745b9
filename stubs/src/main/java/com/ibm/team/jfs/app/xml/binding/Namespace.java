// Stand-in for the application server's XML binding namespace: a prefix used in XPathLocation paths and its URI.
package com.ibm.team.jfs.app.xml.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Namespace {

	String prefix();

	String uri();
}
