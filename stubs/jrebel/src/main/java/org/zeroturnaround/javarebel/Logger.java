package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's logger: it prints to the console.
 */
public class Logger {

  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public void echo(String message) {
    System.out.println(prefix + message);
  }

  public void warn(String message, Throwable t) {
    System.err.println(prefix + message + t);
  }

}
