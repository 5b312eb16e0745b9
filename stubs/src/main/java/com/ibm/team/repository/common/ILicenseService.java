// Stand-in for the application server's licence service: asserts that the current user (or a contributor) holds the licence for an operation.
package com.ibm.team.repository.common;

public interface ILicenseService {

	void assertLicense(String operationId) throws LicenseNotGrantedException;

	void assertLicenseForContributor(String operationId, IContributorHandle contributor) throws LicenseNotGrantedException;
}
