/*
 * A named file that writes its own bytes into a zip entry.
 */
package com.ibm.xtools.impactanalysis.common.utils;

import java.io.OutputStream;

public interface PackageFile
{
    void writeToStream(OutputStream out);
    
    String getName();
}
