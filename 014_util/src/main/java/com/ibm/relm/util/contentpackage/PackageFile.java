package com.ibm.relm.util.contentpackage;

import java.io.OutputStream;

/**
 * Package source that may need to write a file to a stream to be included in a package.
 */
public interface PackageFile
{
   /**
    * Used as the path of this file's entry in the zip.
    */
   String getName();

   /**
    * Writes the entry's bytes; must not close the stream, which later entries still write to.
    */
   void writeToStream(OutputStream out);
}
