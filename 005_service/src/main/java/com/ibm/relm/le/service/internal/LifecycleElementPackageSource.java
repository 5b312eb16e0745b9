/*
 * Exposes a map of lifecycle element models as an exportable content package: a localized
 * description, a name that counts the elements, and one Turtle file per model. The map is stored
 * as given, so the name and files reflect its contents at the time they are requested.
 */
package com.ibm.relm.le.service.internal;

import com.hp.hpl.jena.n3.N3TurtleJenaWriter;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.le.service.nls.Messages;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.relm.util.contentpackage.PackageFile;
import com.ibm.relm.util.contentpackage.PackageSource;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LifecycleElementPackageSource implements PackageSource {
    private final Map<String,Model> models;
    
    public LifecycleElementPackageSource( Map<String, Model> models ) {
        this.models = models;
    }

    // PackageSource overrides
    
    public String getPackageDescription() {
        // Medium date and time in the current thread's locale.
        final DateFormat format = DateFormat.getDateTimeInstance(
              DateFormat.MEDIUM, DateFormat.MEDIUM,
              LocaleContext.getFromThreadLocal()
            );
        return NLS.bind( Messages.getClientString("LifecycleElementPackageSource.ExportedOnDate"), //$NON-NLS-1$
            format.format( new Date() )
         );
    }

    public String getPackageName() {
        // Choice pattern on the model count: 0 gives "0_artifactelements", 1 gives
        // "1_artifactelement", and 3 gives "3_artifactelements".
        return NLS.bind("{0,choice,0#0_artifactelements|1#1_artifactelement|1<{0}_artifactelements}", models.size() ); //$NON-NLS-1$
    }
    
    public List<PackageFile> getPackageFiles() {
        final List<PackageFile> modelFiles = New.arrayList(models.size());
        for ( String id : models.keySet() ) {
            // A key "req" becomes the file "req.ttl"; files follow the map's key order.
            String filename = new StringBuilder().append(id).append(".ttl").toString(); //$NON-NLS-1$
            modelFiles.add(new ElementFile(filename, models.get(id)));
        }
        return modelFiles;
    }
    
    private static class ElementFile implements PackageFile {
        private final String filename;
        private final Model model;
        
        public ElementFile( String filename, Model model ) {
            this.filename = filename;
            this.model = model;
        }

        public void writeToStream( final OutputStream out ) {
            // Same base the package loader reads element files with and then looks up as the
            // element's subject, so a written file loads back onto that resource.
            final String dummyBase = "http://base/le"; //$NON-NLS-1$
            N3TurtleJenaWriter writer = new N3TurtleJenaWriter();
            writer.write(model, out, dummyBase);
        }

        public String getName() {
            return filename;
        }
    }
    
}
