package com.ibm.relm.util.contentpackage;

import java.util.List;

/**
 * Package source that provides files to be included in a package.
 */
public interface PackageSource
{
   public List<PackageFile> getPackageFiles();

   /**
    * Written to description.txt and joined into the zip comment.
    */
   public String getPackageDescription();

   /**
    * Becomes part of the download's file name.
    */
   public String getPackageName();
}
