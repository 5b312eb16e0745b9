// Stand-in for the application server's full-text JPI mapping service (looked up by its interface only).
package com.ibm.team.repository.service.mapping.query;

public interface ILuceneJPIMappingService {
}
