package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's logger factory.
 */
public class LoggerFactory {

  private static final Logger AGENT = new Logger("JRebel: ");

  public static Logger getInstance() {
    return AGENT;
  }

  public static Logger getLogger(String name) {
    return new Logger("JRebel-" + name + ": ");
  }

}
