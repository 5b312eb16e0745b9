package com.ibm.relm.web.app;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * Marker interface for the RELM administration REST service. It declares no methods of its own.
 */
public interface IRelmAdminService extends ITeamRestService {
}
