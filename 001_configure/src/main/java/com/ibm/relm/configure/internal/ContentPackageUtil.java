/*
 * Lists the immediate subdirectories of the configured content package folder, returning an empty
 * array and logging an error when that path is not a directory. Both the GET listing and the POST
 * folder check in ContentPackageService rely on it.
 */
package com.ibm.relm.configure.internal;

import com.ibm.relm.frontservice.RELMConfig;

import java.io.File;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentPackageUtil {
  private static final Log logger = LogFactory.getLog(ContentPackageUtil.class);
  /**
   * Shared zero-length result, so callers can iterate without a null check when the folder is
   * missing.
   */
  private static final File[] empty = new File[0];

  public static File[] getContentsFolders()
  {
    String contentsFolderPath = RELMConfig.getInstance().getRELMContentsPackageFolderPath();
    File contentsFolder = new File(contentsFolderPath);
    if(!contentsFolder.isDirectory()){
      //contents folder wasn't there
      logger.error("Could not find contents folder. " + contentsFolderPath);
      return empty;
  
    }else{
      //contents folder was there, which folders are there?
      Vector<File> folders = new Vector<File>();
      // Plain files are skipped; the order is whatever listFiles returns.
      for(File f: contentsFolder.listFiles()){
        if(f.isDirectory()){
          folders.add(f);
        }
      }
      return folders.toArray(new File[0]);
    }
    
  }

}
