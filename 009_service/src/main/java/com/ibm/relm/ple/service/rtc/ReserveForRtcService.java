/*
 * Registers a POST endpoint at ple/reserve_for_rtc whose handler reads nothing from the request
 * and sets no response entity.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ReserveForRtcService extends RmpsFrontService {

  public ReserveForRtcService() {
    registerRmpsService(Method.POST, new String[] { "ple", "reserve_for_rtc" });
  }

  @Override
  protected void rmpsPost(final HttpRequest request, final HttpResponse response) throws JfsException,
      RmpsRuntimeException {
  }

}
