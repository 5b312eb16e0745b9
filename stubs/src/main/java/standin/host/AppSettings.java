// Stand-in for the application server's configuration of the application: the settings file standin/settings.properties
// (class path), with ${name} replaced by system properties or other settings; changes are kept in memory.
package standin.host;

import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.config.IConfigurationPropertyChange;
import com.ibm.team.jfs.app.config.IConfigurationUpdate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppSettings implements IConfigurationPropertiesService {

	public static final String RESOURCE = "/standin/settings.properties"; //$NON-NLS-1$
	public static final String PORT = "standin.port"; //$NON-NLS-1$

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$
	private static AppSettings instance;

	private final Map<String, String> settings = new TreeMap<String, String>();

	private AppSettings(Map<String, String> overrides) {
		Properties file = new Properties();
		try (InputStream in = AppSettings.class.getResourceAsStream(RESOURCE)) {
			file.load(in);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("Cannot read the settings " + RESOURCE, e); //$NON-NLS-1$
		}
		for (String name : file.stringPropertyNames()) {
			settings.put(name, System.getProperty(name, file.getProperty(name)));
		}
		settings.putAll(overrides);
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			setting.setValue(resolve(setting.getValue(), 0));
		}
	}

	/** Reads the settings file once; the overrides (e.g. the port the host listens on) win over the file. */
	public static synchronized AppSettings load(Map<String, String> overrides) {
		if (instance == null) {
			instance = new AppSettings(overrides);
		}
		return instance;
	}

	public static synchronized AppSettings getInstance() {
		return load(new TreeMap<String, String>());
	}

	private String resolve(String value, int depth) {
		Matcher matcher = PLACEHOLDER.matcher(value);
		StringBuffer resolved = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String replacement = System.getProperty(name, settings.get(name));
			if (replacement == null || depth > 10) {
				throw new IllegalStateException("Setting ${" + name + "} is not defined"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			matcher.appendReplacement(resolved, Matcher.quoteReplacement(resolve(replacement, depth + 1)));
		}
		matcher.appendTail(resolved);
		return resolved.toString();
	}

	@Override
	public synchronized String getString(String name) {
		return settings.get(name);
	}

	@Override
	public synchronized Map<String, String> getAllProperties() {
		return new TreeMap<String, String>(settings);
	}

	@Override
	public void ensureUpToDate() {
		// The settings live in this process only, so they are always up to date.
	}

	@Override
	public IConfigurationUpdate createUpdate(boolean persist) {
		final List<IConfigurationPropertyChange> changes = new ArrayList<IConfigurationPropertyChange>();
		return new IConfigurationUpdate() {
			@Override
			public void addUpdate(IConfigurationPropertyChange change) {
				changes.add(change);
			}

			@Override
			public void apply(Object progressMonitor) throws ConfigurationPropertyException {
				synchronized (AppSettings.this) {
					Map<String, String> updated = new TreeMap<String, String>(settings);
					for (IConfigurationPropertyChange change : changes) {
						change.applyTo(updated);
					}
					settings.clear();
					settings.putAll(updated);
				}
			}
		};
	}

	/** The setting as a number, or the default when it is not set. */
	public int getInt(String name, int defaultValue) {
		String value = getString(name);
		return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
	}
}
