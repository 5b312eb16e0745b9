// Stand-in for the application server's REST service marker: interfaces of services mounted under /service/<interface name>.
package com.ibm.team.repository.common.transport;

public interface ITeamRestService {
}
