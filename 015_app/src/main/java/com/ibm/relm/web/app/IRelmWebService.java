package com.ibm.relm.web.app;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * Marker interface for the RELM web REST service. It declares no methods of its own.
 */
public interface IRelmWebService extends ITeamRestService {
}
