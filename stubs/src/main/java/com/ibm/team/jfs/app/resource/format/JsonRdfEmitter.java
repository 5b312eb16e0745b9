// Stand-in for the application server's RDF/JSON writer: writes a Jena model as RDF/JSON text.
package com.ibm.team.jfs.app.resource.format;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

public class JsonRdfEmitter {

	public void write(Model model, StringBuilder out) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RDFDataMgr.write(bytes, model, Lang.RDFJSON);
		out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
	}
}
