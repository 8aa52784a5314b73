// Stand-in for the host platform's log factory: logs go to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            public void info(String msg) {
                System.err.println("INFO " + name + ": " + msg);
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            // No stack trace here, unlike the platform's log.
            public void error(Throwable t) {
                error(String.valueOf(t));
            }

            public void error(String msg, Throwable t) {
                error(msg + " " + t);
            }
        };
    }
}
