/*
 * Stand-in for libbluray's org.videolan.Logger. The real class hands System.out/err and every log
 * line to libbluray's native player when it loads; this one writes to log4j. Only the members that
 * the libbluray classes in use call are here.
 */
package org.videolan;

public class Logger {
  private final org.apache.log4j.Logger log;

  private Logger(String name) {
    log = org.apache.log4j.Logger.getLogger(name);
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  public void info(String msg) {
    log.info(msg);
  }

  public void warning(String msg) {
    log.warn(msg);
  }

  public void error(String msg) {
    log.error(msg);
  }

  public void unimplemented(String func) {
    log.warn("UNIMPLEMENTED: " + func);
  }

  public static void unimplemented(String cls, String func) {
    getLogger(cls).unimplemented(func);
  }

  public static String dumpStack() {
    return dumpStack(new Throwable());
  }

  public static String dumpStack(Throwable t) {
    StringBuffer sb = new StringBuffer(t.toString());
    StackTraceElement[] stack = t.getStackTrace();
    for(int i = 0; i < stack.length; i++) {
      sb.append("\n\t").append(stack[i]);
    }
    return sb.toString();
  }
}
