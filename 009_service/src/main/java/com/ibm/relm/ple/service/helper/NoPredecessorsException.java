/*
 * A checked exception that carries the configuration version it was raised for;
 * getConfigVersionWithPredecessor returns that version unchanged, and no message or cause is set.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ConfigurationVersionResource;

public class NoPredecessorsException extends Exception {
  private final ConfigurationVersionResource configVersion;
  
  public NoPredecessorsException(ConfigurationVersionResource configVersion) {
    this.configVersion = configVersion;
  }
  
  public ConfigurationVersionResource getConfigVersionWithPredecessor() {
    return configVersion;
  }
}
