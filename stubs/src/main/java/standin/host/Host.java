// Stand-in for the application server: starts an embedded OSGi framework (Equinox, everything from the class path),
// installs the numbered plug-in folders of the build as directory bundles, builds the extension registry from their
// plugin.xml files, registers the platform's OSGi services, runs the application initializers, and serves the
// application (/relm) and the stand-in team server (/jts) with Jetty on localhost.
package standin.host;

import com.ibm.team.jfs.app.IAppInitializer;
import com.ibm.team.jfs.app.IAppStaticContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.eclipse.core.internal.runtime.PlatformActivator;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import standin.jts.JtsDirectory;
import standin.jts.JtsServlet;
import standin.lqe.LqeServlet;
import standin.rqm.QmServlet;
import standin.rtc.RtcServlet;
import standin.storage.StorageServlet;

public final class Host {

	public static final String NAMESPACE = "standin.host"; //$NON-NLS-1$
	public static final String REST_SERVICES = NAMESPACE + ".restServices"; //$NON-NLS-1$
	public static final String RAW_SERVICES = NAMESPACE + ".rawServices"; //$NON-NLS-1$
	public static final String INITIALIZERS = NAMESPACE + ".initializers"; //$NON-NLS-1$
	public static final String WEB_PAGES = NAMESPACE + ".webPages"; //$NON-NLS-1$

	private static final Logger LOG = Logger.getLogger(Host.class);
	private static Host running;

	private final int port;
	private final AppSettings settings;
	private final AppContext appContext;
	private Framework framework;
	private IExtensionRegistry registry;
	private Server server;
	private final Map<String, Object> instances = new HashMap<String, Object>();

	/** The folders of the application and its configuration folder. */
	static final class AppContext implements IAppStaticContext {
		private final File appDir;

		AppContext(File appDir) {
			this.appDir = appDir;
		}

		@Override
		public Iterable<File> getAppDirs() {
			return Collections.singletonList(appDir);
		}

		@Override
		public File getAppContextConfigDir() {
			return new File(appDir, "conf"); //$NON-NLS-1$
		}
	}

	private Host(int port) {
		this.port = port;
		Map<String, String> overrides = new HashMap<String, String>();
		overrides.put(AppSettings.PORT, String.valueOf(port));
		this.settings = AppSettings.load(overrides);
		File appDir = new File(settings.getString("standin.work"), "app"); //$NON-NLS-1$ //$NON-NLS-2$
		this.appContext = new AppContext(appDir);
		appContext.getAppContextConfigDir().mkdirs();
	}

	/** Installs the default logging settings into the application folder unless it already has some. */
	private void installLoggingSettings() throws IOException {
		Path target = new File(appContext.appDir, "log4j.properties").toPath(); //$NON-NLS-1$
		if (!Files.exists(target)) {
			try (InputStream in = Host.class.getResourceAsStream("/standin/host/log4j.properties")) { //$NON-NLS-1$
				Files.copy(in, target);
			}
		}
		org.apache.log4j.PropertyConfigurator.configure(target.toString());
	}

	/** Copies the application's configuration files (setting standin.app.conf) into its configuration folder, keeping changed ones. */
	private void installApplicationConfiguration() throws IOException {
		Path source = new File(settings.getString("standin.app.conf")).toPath(); //$NON-NLS-1$
		Path target = appContext.getAppContextConfigDir().toPath();
		if (!Files.isDirectory(source)) {
			return;
		}
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else if (!Files.exists(copy)) {
					Files.copy(file, copy);
				}
			}
		}
	}

	/**
	 * Starts the host on the port (0 = a free port). Only one host runs in a JVM (the platform keeps static state);
	 * a second call returns the running one.
	 */
	public static synchronized Host start(int port) throws Exception {
		if (running == null) {
			Host host = new Host(port == 0 ? freePort() : port);
			host.boot();
			running = host;
		}
		return running;
	}

	public int getPort() {
		return port;
	}

	/** The application's URL, e.g. http://localhost:9443/relm. */
	public String getApplicationUrl() {
		return settings.getString("com.ibm.team.repository.server.webapp.url"); //$NON-NLS-1$
	}

	public String getJtsUrl() {
		return settings.getString("standin.jts.url"); //$NON-NLS-1$
	}

	public IExtensionRegistry getRegistry() {
		return registry;
	}

	public IAppStaticContext getAppContext() {
		return appContext;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private void boot() throws Exception {
		installLoggingSettings();
		installApplicationConfiguration();
		File home = new File(settings.getString("standin.home")); //$NON-NLS-1$
		File work = new File(settings.getString("standin.work")); //$NON-NLS-1$
		List<File> folders = foldersInBuild(home);
		LOG.info("Plug-in folders in the build: " + folders); //$NON-NLS-1$

		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(work, "osgi-" + port).getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("org.osgi.framework.storage.clean", "onFirstInit"); //$NON-NLS-1$ //$NON-NLS-2$
		// With boot delegation of every package and the application class loader as parent,
		// bundles take their classes from the class path rather than from their own folders,
		// unlike a normal OSGi server, where each bundle loads its own classes.
		config.put("org.osgi.framework.bootdelegation", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext system = framework.getBundleContext();
		new PlatformActivator().start(system);

		registry = createRegistry(folders);
		JtsServlet jts = new JtsServlet(getJtsUrl(), JtsDirectory.load(settings.getString("standin.jts.data")), applications()); //$NON-NLS-1$
		StorageServlet.addTo(jts);
		HostServices.register(system, this);

		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File folder : folders) {
			bundles.add(system.installBundle("reference:" + folder.getAbsoluteFile().toURI())); //$NON-NLS-1$
		}
		for (Bundle bundle : bundles) {
			try {
				bundle.start();
			} catch (BundleException e) {
				LOG.error("Bundle " + bundle.getSymbolicName() + " did not start", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		startJetty(jts);
		runInitializers();
		LOG.info("Stand-in host serves " + getApplicationUrl() + " and " + getJtsUrl()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The numbered folders with a META-INF/MANIFEST.MF whose classes are on the class path. */
	static List<File> foldersInBuild(File home) throws IOException {
		List<File> folders = new ArrayList<File>();
		File[] candidates = home.listFiles((dir, name) -> name.matches("\\d\\d\\d_.*")); //$NON-NLS-1$
		if (candidates == null) {
			return folders;
		}
		Arrays.sort(candidates, Comparator.comparing(File::getName));
		for (File folder : candidates) {
			if (new File(folder, "META-INF/MANIFEST.MF").isFile() && hasClassesOnClassPath(folder)) { //$NON-NLS-1$
				folders.add(folder);
			}
		}
		return folders;
	}

	private static boolean hasClassesOnClassPath(File folder) throws IOException {
		Path sources = new File(folder, "src/main/java").toPath(); //$NON-NLS-1$
		if (!Files.isDirectory(sources)) {
			return false;
		}
		try (Stream<Path> files = Files.walk(sources)) {
			return files.filter(file -> file.toString().endsWith(".java")).findFirst().map(file -> { //$NON-NLS-1$
				String name = sources.relativize(file).toString().replace(File.separatorChar, '.');
				return Host.class.getClassLoader().getResource(name.substring(0, name.length() - 5).replace('.', '/') + ".class") != null; //$NON-NLS-1$
			}).orElse(false);
		}
	}

	private IExtensionRegistry createRegistry(List<File> folders) throws IOException, CoreException {
		Object masterToken = new Object();
		// Executable extensions are built with Class.forName from the host's class loader and the
		// no-argument constructor. The OSGi-based Eclipse registry instead loads the class through
		// the contributing bundle.
		RegistryStrategy strategy = new RegistryStrategy(null, null) {
			@Override
			public Object createExecutableExtension(RegistryContributor contributor, String className, String overriddenContributorName)
					throws CoreException {
				try {
					return Class.forName(className).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException | LinkageError e) {
					throw new CoreException(new Status(IStatus.ERROR, contributor.getActualName(), "Cannot create " + className, e)); //$NON-NLS-1$
				}
			}
		};
		IExtensionRegistry extensionRegistry = RegistryFactory.createRegistry(strategy, masterToken, null);
		try (InputStream in = Host.class.getResourceAsStream("/standin/host/plugin.xml")) { //$NON-NLS-1$
			extensionRegistry.addContribution(in, ContributorFactorySimple.createContributor(NAMESPACE), false, NAMESPACE, null, masterToken);
		}
		for (File folder : folders) {
			File pluginXml = new File(folder, "plugin.xml"); //$NON-NLS-1$
			if (pluginXml.isFile()) {
				String symbolicName = symbolicName(folder);
				try (InputStream in = Files.newInputStream(pluginXml.toPath())) {
					extensionRegistry.addContribution(in, ContributorFactorySimple.createContributor(symbolicName), false, symbolicName, null, masterToken);
				}
			}
		}
		RegistryFactory.setDefaultRegistryProvider(() -> extensionRegistry);
		return extensionRegistry;
	}

	private static String symbolicName(File folder) throws IOException {
		try (InputStream in = Files.newInputStream(new File(folder, "META-INF/MANIFEST.MF").toPath())) { //$NON-NLS-1$
			return new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0].trim(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** One instance per class named by an extension element. */
	synchronized Object instance(IConfigurationElement element) throws CoreException {
		String className = element.getAttribute("class"); //$NON-NLS-1$
		Object instance = instances.get(className);
		if (instance == null) {
			instance = element.createExecutableExtension("class"); //$NON-NLS-1$
			instances.put(className, instance);
		}
		return instance;
	}

	/** The application initializers in the order their "order" attributes give. */
	private void runInitializers() throws CoreException {
		List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>(Arrays.asList(registry.getConfigurationElementsFor(INITIALIZERS)));
		elements.sort(Comparator.comparingInt(element -> Integer.parseInt(element.getAttribute("order")))); //$NON-NLS-1$
		HttpParams params = new BasicHttpParams();
		for (IConfigurationElement element : elements) {
			LOG.info("Running application initializer " + element.getAttribute("class")); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				((IAppInitializer) instance(element)).init(params, appContext);
			} catch (Exception | LinkageError e) {
				LOG.error("Application initializer " + element.getAttribute("class") + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/** Title -> context root of the applications the team server's discovery names. */
	private Map<String, String> applications() {
		Map<String, String> applications = new LinkedHashMap<String, String>();
		applications.put("RELM", getApplicationUrl()); //$NON-NLS-1$
		return applications;
	}

	private void startJetty(JtsServlet jts) throws Exception {
		server = new Server(new InetSocketAddress("localhost", port)); //$NON-NLS-1$
		ContextHandlerCollection contexts = new ContextHandlerCollection();

		ServletContextHandler application = new ServletContextHandler(ServletContextHandler.SESSIONS);
		application.setContextPath(URI.create(getApplicationUrl()).getPath());
		application.addServlet(new ServletHolder(new HostServlet(this, jts.getDirectory())), "/*"); //$NON-NLS-1$
		for (IConfigurationElement page : registry.getConfigurationElementsFor(WEB_PAGES)) {
			application.addServlet(new ServletHolder(new WebPageServlet(page)), page.getAttribute("path")); //$NON-NLS-1$
		}
		contexts.addHandler(application);

		ServletContextHandler team = new ServletContextHandler(ServletContextHandler.SESSIONS);
		team.setContextPath(URI.create(getJtsUrl()).getPath());
		team.addServlet(new ServletHolder(jts), "/*"); //$NON-NLS-1$
		contexts.addHandler(team);

		RtcServlet.addTo(contexts);
		QmServlet.addTo(contexts);
		LqeServlet.addTo(contexts);
		server.setHandler(contexts);
		server.start();
	}

	/** Stops Jetty and the OSGi framework. */
	public void stop() throws Exception {
		synchronized (Host.class) {
			if (server != null) {
				server.stop();
			}
			if (framework != null) {
				framework.stop();
				framework.waitForStop(10000);
			}
			running = null;
		}
	}
}
