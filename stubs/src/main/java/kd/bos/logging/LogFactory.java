// Stand-in for the host form platform: gives loggers that write to standard error.
package kd.bos.logging;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		String name = type.getName();
		return new Log() {
			@Override
			public void error(Throwable error) {
				error(error == null ? null : error.getMessage(), error);
			}

			@Override
			public void error(String message, Throwable error) {
				System.err.println("ERROR " + name + ": " + message);
				if (error != null) {
					error.printStackTrace();
				}
			}
		};
	}
}
