/*
 * Holds one component baseline: component and baseline UUIDs and names, an optional path in the
 * product tree, a status and a creation time. Instances are built through Builder and never change
 * afterwards. Date values are copied on the way in and on the way out, so callers cannot alter the
 * stored time. toJson and fromJson convert to and from JSON, and fromJson also accepts an
 * alternative key for the creation time. equals and hashCode use every field except creationTime.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.team.json.JSONObject;

import java.util.Date;

public class RtcComponentBaseline {

  /**
   * Takes the four identity values in its constructor; path, status and creation time are optional
   * and stay null unless set. Each setter returns the builder for chaining.
   */
  public static class Builder {
    private String componentUuid;
    private String baselineUuid;
    private String componentName;
    private String baselineName;
    private String pathInProductTree = null;
    private BaselineStatus status = null;
    private Date creationTime = null;

    /**
     * Note the argument order: component UUID, component name, baseline UUID, baseline name, which
     * differs from the order of the fields.
     */
    public Builder(final String componentUuid, final String componentName, final String baselineUuid,
        final String baselineName) {
      this.componentUuid = componentUuid;
      this.baselineUuid = baselineUuid;
      this.componentName = componentName;
      this.baselineName = baselineName;
    }

    public Builder setPathInProductTree(final String pathInProductTree) {
      this.pathInProductTree = pathInProductTree;
      return this;
    }

    public Builder setStatus(final BaselineStatus reason) {
      this.status = reason;
      return this;
    }

    /**
     * Copies the Date so later changes to the caller's object do not reach the built baseline;
     * passing null clears any earlier value.
     */
    public Builder setCreationTime(final Date creationTime) {
      if (creationTime != null) {
        this.creationTime = new Date(creationTime.getTime());
      } else {
        this.creationTime = null;
      }
      return this;
    }

    /**
     * Takes milliseconds since the epoch, the form in which fromJson reads creation times from
     * JSON.
     */
    public Builder setCreationTime(final long creationTime) {
      this.creationTime = new Date(creationTime);
      return this;
    }

    public RtcComponentBaseline build() {
      return new RtcComponentBaseline(this);
    }

  }

  private final String componentUuid;
  private final String baselineUuid;
  private final String componentName;
  private final String baselineName;
  private final String pathInProductTree;
  private final Date creationTime;

  private final BaselineStatus status;

  private RtcComponentBaseline(final Builder builder) {
    this.componentUuid = builder.componentUuid;
    this.baselineUuid = builder.baselineUuid;
    this.componentName = builder.componentName;
    this.baselineName = builder.baselineName;
    this.pathInProductTree = builder.pathInProductTree;
    this.status = builder.status;
    this.creationTime = builder.creationTime;
  }

  public Date getCreationTime() {
    if (creationTime != null) {
      return new Date(creationTime.getTime());
    }
    return null;
  }

  public String getComponentUuid() {
    return componentUuid;
  }

  /**
   * Formats the localized "ConnectToRtcService.nameForBaselineProduct" message with the component
   * name and the baseline name as its two arguments.
   */
  public String getDisplayName() {
    return Messages.getClientString("ConnectToRtcService.nameForBaselineProduct", componentName, baselineName);
  }

  public String getBaselineUuid() {
    return baselineUuid;
  }

  public String getComponentName() {
    return componentName;
  }

  public String getBaselineName() {
    return baselineName;
  }

  public BaselineStatus getStatus() {
    return status;
  }

  @Override
  public String toString() {
    // For component "Core" with baseline "B1" and no status this gives "Core (B1)"; when a status
    // is present, its toString is appended after " - ".
    String toString = String.format("%s (%s)", componentName, baselineName);
    if (status != null) {
      toString += " - " + status.toString();
    }
    return toString;
  }

  public JSONObject toJson() {
    final JSONObject jsonBaseline = new JSONObject();
    jsonBaseline.put("componentUuid", getComponentUuid());
    jsonBaseline.put("componentName", getComponentName());

    jsonBaseline.put("baselineUuid", getBaselineUuid());
    jsonBaseline.put("baselineName", getBaselineName());

    // Optional fields are left out rather than written as null, and creationTime is written as
    // epoch milliseconds.
    if (creationTime != null) {
      jsonBaseline.put("creationTime", creationTime.getTime());
    }

    if (status != null) {
      jsonBaseline.put("status", status.toString());
    }
    return jsonBaseline;
  }

  /**
   * Expects String values for the four identity keys, and a missing key yields null for that
   * field. A "status" value must be a name that BaselineStatus.valueOf accepts, and creation time
   * values are cast to Long.
   */
  public static RtcComponentBaseline fromJson(final JSONObject baseline) {
    final String componentUuid = (String) baseline.get("componentUuid");
    final String baselineUuid = (String) baseline.get("baselineUuid");
    final String componentName = (String) baseline.get("componentName");
    final String baselineName = (String) baseline.get("baselineName");

    final Builder builder = new Builder(componentUuid, componentName, baselineUuid, baselineName);

    if (baseline.containsKey("status")) {
      final String reason = (String) baseline.get("status");
      builder.setStatus(BaselineStatus.valueOf(reason));
    }

    // "creationTime" wins when both keys are present. "baselineCreationDateMillis" is read only as
    // a fallback, and with neither key the time stays null.
    if (baseline.containsKey("creationTime")) {
      final long creationTime = ((Long) baseline.get("creationTime")).longValue();
      builder.setCreationTime(creationTime);
    } else if (baseline.containsKey("baselineCreationDateMillis")) {
      final long creationTime = ((Long) baseline.get("baselineCreationDateMillis")).longValue();
      builder.setCreationTime(creationTime);
    }

    return builder.build();
  }

  public String getPathInProductTree() {
    return pathInProductTree;
  }

  /**
   * Must stay consistent with equals: both use the same six fields.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (baselineName == null ? 0 : baselineName.hashCode());
    result = prime * result + (baselineUuid == null ? 0 : baselineUuid.hashCode());
    result = prime * result + (componentName == null ? 0 : componentName.hashCode());
    result = prime * result + (componentUuid == null ? 0 : componentUuid.hashCode());
    result = prime * result + (pathInProductTree == null ? 0 : pathInProductTree.hashCode());
    result = prime * result + (status == null ? 0 : status.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof RtcComponentBaseline)) {
      return false;
    }
    final RtcComponentBaseline other = (RtcComponentBaseline) obj;
    if (baselineName == null) {
      if (other.baselineName != null) {
        return false;
      }
    } else if (!baselineName.equals(other.baselineName)) {
      return false;
    }
    if (baselineUuid == null) {
      if (other.baselineUuid != null) {
        return false;
      }
    } else if (!baselineUuid.equals(other.baselineUuid)) {
      return false;
    }
    if (componentName == null) {
      if (other.componentName != null) {
        return false;
      }
    } else if (!componentName.equals(other.componentName)) {
      return false;
    }
    if (componentUuid == null) {
      if (other.componentUuid != null) {
        return false;
      }
    } else if (!componentUuid.equals(other.componentUuid)) {
      return false;
    }
    if (pathInProductTree == null) {
      if (other.pathInProductTree != null) {
        return false;
      }
    } else if (!pathInProductTree.equals(other.pathInProductTree)) {
      return false;
    }
    // Status is compared by reference with !=, so two statuses count as equal only when they are
    // the same object.
    if (status != other.status) {
      return false;
    }
    return true;
  }


}
