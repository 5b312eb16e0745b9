// Stand-in host's start command: starts the application and the stand-in servers on localhost and keeps serving.
package standin.host;

public final class Main {

	private Main() {
	}

	/** Port: the first argument, else the system property / setting standin.port. */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			System.setProperty(AppSettings.PORT, args[0]);
		}
		int port = AppSettings.getInstance().getInt(AppSettings.PORT, 9443);
		Host host = Host.start(port);
		System.out.println("Serving " + host.getApplicationUrl() + " and " + host.getJtsUrl()); //$NON-NLS-1$ //$NON-NLS-2$
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				host.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
	}
}
