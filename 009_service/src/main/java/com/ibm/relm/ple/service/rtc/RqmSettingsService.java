/*
 * Reads and saves the RQM baseline settings, an on/off flag and a state group id, which are held
 * as configuration properties. GET returns the saved values as JSON through getSavedSettings,
 * which other code can also call statically. POST takes both values as request parameters and
 * requires an admin user. It then saves them, pushes the new RqmSettings into the test plan
 * baselines cache and purges all caches through CacheNotifier. normalizeStateGroup applies the
 * same default on read and on write, so a blank state group never reaches storage or callers.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.helper.CacheNotifier;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class RqmSettingsService extends RmpsFrontService {

  /**
   * Immutable value pair; equals and hashCode compare both fields, and a null state group equals
   * only another null.
   */
  public static class RqmSettings {

    private final boolean enabled;
    private final String stateGroupId;

    public RqmSettings(final boolean enabled, final String stateGroupId) {
      this.enabled = enabled;
      this.stateGroupId = stateGroupId;
    }

    public String getStateGroupId() {
      return stateGroupId;
    }

    public boolean isEnabled() {
      return enabled;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
      result = prime * result + (enabled ? 1231 : 1237);
      result = prime * result + ((stateGroupId == null) ? 0 : stateGroupId.hashCode());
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
      if (getClass() != obj.getClass()) {
        return false;
      }
      final RqmSettings other = (RqmSettings) obj;
      if (enabled != other.enabled) {
        return false;
      }
      if (stateGroupId == null) {
        if (other.stateGroupId != null) {
          return false;
        }
      } else if (!stateGroupId.equals(other.stateGroupId)) {
        return false;
      }
      return true;
    }
  }

  public static final String DEFAULT_STATE_GROUP = "published";
  public static final String STATE_GROUP_KEY = "com.ibm.relm.rqm.baselineStateGroup";
  public static final String BASELINE_ENABLED_KEY = "com.ibm.relm.rqm.baselineEnabled";

  /**
   * Null or whitespace-only input becomes DEFAULT_STATE_GROUP; other input is trimmed, so "  draft
   * " becomes "draft".
   */
  private static String normalizeStateGroup(String stateGroup) {
    if (stateGroup == null) {
      return DEFAULT_STATE_GROUP;
    }
    stateGroup = stateGroup.trim();
    if (stateGroup.isEmpty()) {
      return DEFAULT_STATE_GROUP;
    }
    return stateGroup;
  }

  public RqmSettingsService() {
    registerRmpsService(Method.GET, new String[] { "ple", "rqm_settings" });
    registerRmpsService(Method.POST, new String[] { "ple", "rqm_settings" });
  }

  public static RqmSettings getSavedSettings() {
    final IConfigurationPropertiesService config = ConfigUtil.getConfigurationPropertiesService();
    // parseBoolean gives false for a missing property and for any text other than "true" in any
    // letter case, so enabled stays false until a true value has been saved.
    final boolean enabled = Boolean.parseBoolean(config.getString(BASELINE_ENABLED_KEY));
    final String stateGroupId = normalizeStateGroup(config.getString(STATE_GROUP_KEY));
    return new RqmSettings(enabled, stateGroupId);
  }

  @Override
  protected void rmpsGet(final HttpRequest request, final HttpResponse response) throws JfsException, RmpsRuntimeException {

    final JSONObject settings = new JSONObject();
    final RqmSettings rqmSettings = getSavedSettings();
    settings.put("enabled", rqmSettings.isEnabled());
    settings.put("baselineStateGroup", rqmSettings.getStateGroupId());

    try {
      response.setEntity(JSONEntity.createJSONEntity(settings));
    } catch (final IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void rmpsPost(final HttpRequest request, final HttpResponse response) throws JfsException,
      RmpsRuntimeException {

    try {
      // Any text other than "true", in any letter case, reads as false.
      final boolean enabled = Boolean.valueOf(getRequiredParameter(request, "enabled")).booleanValue();
      final String baselineStateGroup = normalizeStateGroup(getRequiredParameter(request, "baselineStateGroup"));
      // The admin check runs before anything is saved or pushed into a cache.
      checkForJfsAdminUser(request);

      RELMConfig.saveProperties(New.hashMap(BASELINE_ENABLED_KEY, Boolean.valueOf(enabled).toString(),
          STATE_GROUP_KEY, baselineStateGroup));

      // This runs only after saveProperties succeeds; if saving throws IOException, the cache
      // keeps its old settings and nothing is purged.
      ApiFactory.testPlanBaselinesCache().setBaselineSettings(new RqmSettings(enabled, baselineStateGroup));
      CacheNotifier.instance().purgeAll();
    } catch (final IOException e) {
      throw new MessageBoxException(MessageBoxException.Type.ERROR,
          Messages.getClientString("RtcSettingsService.failedToSaveUrl"), e);
    }
  }

}
