// Stand-in for the platform's OSGi services: JPI mapping (identity), server description, distributed data (in memory),
// server rename progress (none), contributors and implicit OAuth keys (from the stand-in team server), the
// authenticating client (for friends and the application's own server), and the licence service, which refuses every
// licence.
package standin.host;

import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.InMemoryDistributedDataService;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IServerRenameProgressService;
import com.ibm.team.repository.service.mapping.IdentityJPIMapping;
import com.ibm.team.repository.service.mapping.query.ILuceneJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ISparqlJPIMappingService;
import com.ibm.team.repository.service.mapping.resource.format.IRdfJPIMappingService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.osgi.framework.BundleContext;

import standin.jts.JtsDirectory;
import standin.jts.JtsServlet;

final class HostServices {

	private HostServices() {
	}

	static void register(BundleContext context, Host host) {
		IdentityJPIMapping mapping = new IdentityJPIMapping();
		for (Class<?> type : new Class<?>[] { IJPIMappingService.class, com.ibm.team.jfs.app.util.jpimapping.IJPIMappingService.class,
				ISparqlJPIMappingService.class, IRdfJPIMappingService.class, ILuceneJPIMappingService.class, IServerRenameProgressService.class }) {
			context.registerService(type.getName(), mapping, null);
		}
		context.registerService(IDistributedDataService.class.getName(), new InMemoryDistributedDataService(), null);
		context.registerService(IServerDescriptionService.class.getName(), (IServerDescriptionService) () -> host.getJtsUrl() + "/discovery", null); //$NON-NLS-1$
		context.registerService(ILicenseService.class.getName(), new LicenseService(), null);
		context.registerService(IContributorService.class.getName(), (IContributorService) userId -> {
			JtsDirectory.User user = directory().user(userId);
			return user == null ? null : (IContributorHandle) () -> user.id;
		}, null);
		context.registerService(IOAuthImplicitKeyService.class.getName(), new ImplicitKeyService(), null);
		context.registerService(IAuthenticatingClientService.class.getName(), new AuthenticatingClient(host.getAppContext()), null);
	}

	private static JtsDirectory directory() {
		return JtsServlet.getInstance().getDirectory();
	}

	/** No licences are installed here, so every assertion is refused. */
	static final class LicenseService implements ILicenseService {
		@Override
		public void assertLicense(String operationId) throws LicenseNotGrantedException {
			throw new LicenseNotGrantedException("No licence is available for " + operationId); //$NON-NLS-1$
		}

		@Override
		public void assertLicenseForContributor(String operationId, IContributorHandle contributor) throws LicenseNotGrantedException {
			throw new LicenseNotGrantedException("No licence is available to " + contributor.getUserId() + " for " + operationId); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** One consumer per client id, registered with the team server; access tokens carry the consumer's secret. */
	static final class ImplicitKeyService implements IOAuthImplicitKeyService {
		@Override
		public KeyAndSecret getKeyAndSecret(String clientId, String userId) {
			return new KeyAndSecret(clientId, directory().implicitConsumerSecret(clientId));
		}

		@Override
		public String getAccessToken(String consumerKey, String userId) {
			return directory().issueToken(userId, directory().implicitConsumerSecret(consumerKey)).token;
		}
	}

	/**
	 * Sends the request to the host signed with the OAuth identity of the calling thread's context, or, for a raw
	 * service's user, with that user's token and the OAuth consumer of the friend entry that holds the URL (the
	 * application's own consumer for a URL of no friend).
	 */
	static final class AuthenticatingClient implements IAuthenticatingClientService {
		private final IAppStaticContext appContext;

		AuthenticatingClient(IAppStaticContext appContext) {
			this.appContext = appContext;
		}

		@Override
		public void send(HttpHost target, HttpRequest request, boolean followRedirects, IResponseProcessor processor) throws TeamRepositoryException {
			RequestConfig config = RequestConfig.custom().setRedirectsEnabled(followRedirects).build();
			HttpContext context = ThreadContext.get();
			IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(request.getRequestLine().getUri());
			String userId = HostServlet.RAW_SERVICE_USER.get();
			if ((context == null || OAuthContextUtil.getOAuthAccessToken(context) == null) && userId != null) {
				context = new BasicHttpContext(friend == null ? OAuthContextUtil.getAppContext(appContext) : null);
				if (friend != null) {
					OAuthContextUtil.setOAuthConsumerProperties(context, new OAuthConsumerProperties(friend.getOauthConsumerKey(), friend.getOauthConsumerSecret()));
				}
				OAuthContextUtil.setOAuthAccessToken(context, directory().tokenFor(userId));
			}
			try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).addInterceptorLast(OAuthHelper.REQUEST_SIGNER).build();
					CloseableHttpResponse response = client.execute(target, request, context)) {
				processor.processResponse(response);
			} catch (IOException e) {
				throw new TeamRepositoryException("Request to " + target + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
