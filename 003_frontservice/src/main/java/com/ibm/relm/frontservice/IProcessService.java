/*
 * A marker interface that adds no members to ITeamRestService.
 */
package com.ibm.relm.frontservice;

import com.ibm.team.repository.common.transport.ITeamRestService;

public interface IProcessService extends ITeamRestService {
}
