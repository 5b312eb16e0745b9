// Stand-in for the application server's JSON serializable type: something that writes itself as JSON text.
package com.ibm.team.json;

import java.io.IOException;
import java.io.Writer;

public interface IJSONSerializable {

	void serialize(Writer writer) throws IOException;

	void serialize(Writer writer, boolean verbose) throws IOException;
}
