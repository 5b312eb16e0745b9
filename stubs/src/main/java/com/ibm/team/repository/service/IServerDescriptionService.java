// Stand-in for the team server's description service: names the team server's discovery URL.
package com.ibm.team.repository.service;

public interface IServerDescriptionService {

	String getJazzTeamServerDiscoveryService();
}
