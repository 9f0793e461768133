package org.jboss.aop.standalone;

import java.lang.instrument.Instrumentation;

/**
 * Stand-in for JBoss AOP's java agent: its premain keeps the Instrumentation for the rest of
 * JBoss AOP.
 */
public class PluggableInstrumentor {

  private static Instrumentation instrumentor;

  public static void premain(String args, Instrumentation inst) {
    instrumentor = inst;
  }

  /** Null when JBoss AOP was not started as an agent. */
  public static Instrumentation getInstrumentor() {
    return instrumentor;
  }

}
