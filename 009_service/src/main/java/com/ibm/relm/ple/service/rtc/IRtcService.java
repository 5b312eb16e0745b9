/*
 * Marker interface joining RTC services to the Team REST service type.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.team.repository.common.transport.ITeamRestService;

@SuppressWarnings("restriction")
public interface IRtcService extends ITeamRestService {}
