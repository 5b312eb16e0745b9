// Stand-in for the platform's callback that turns the content stream of a read resource into the caller's object.
package com.ibm.xtools.rmps.frontservice.common.resourcemanager;

import java.io.InputStream;

public interface IInputStreamProcessor {

	Object processInputStream(InputStream inputStream);
}
