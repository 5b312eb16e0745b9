/*
 * Pairs a part with a configuration version; the string form is that version's last URI segment.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.PartResource;

public class ConfigBinding {
  public final PartResource part;
  public final ConfigurationVersionResource configVersion;
  
  public ConfigBinding(PartResource part, ConfigurationVersionResource configVersion) {
    this.part = part;
    this.configVersion = configVersion;
  }
  
  @Override
  public String toString() {
    // For example, "a/b/c" gives "c"; a trailing slash is ignored because split drops trailing
    // empty strings.
    String[] parts = configVersion.getFrontsideUri().toString().split("/");
    return parts[parts.length - 1];
  }
}
