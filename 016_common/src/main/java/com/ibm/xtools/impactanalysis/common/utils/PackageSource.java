package com.ibm.xtools.impactanalysis.common.utils;

import java.util.List;

/**
 * A package source is represented as a top level description and a list of
 * package files
 */
public interface PackageSource
{

    public String getPackageDescription();

    public String getPackageName();
    
    /**
     * Written into the zip in this order, after the description.
     */
    List<PackageFile> getPackageFiles();
}
