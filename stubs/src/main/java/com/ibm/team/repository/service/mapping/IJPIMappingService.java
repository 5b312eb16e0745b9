// Stand-in for the application server's JPI mapping service (repository side): the same service as the application's JPI mapping service, registered under this name as well.
package com.ibm.team.repository.service.mapping;

public interface IJPIMappingService extends com.ibm.team.jfs.app.util.jpimapping.IJPIMappingService {
}
