package org.jboss.aop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for JBoss AOP's AspectManager: it holds the advisors of the woven classes.
 */
public class AspectManager {

  /** The JDK's classes and JBoss AOP's own are not advisable. */
  public static final String NON_ADVISABLE = "(java|javax|jdk|sun|org\\.jboss\\.aop)\\..*";

  private static final AspectManager manager = new AspectManager();

  /** The woven classes' names and loaders. */
  protected final Map<String, ClassLoader> advisors = new HashMap<>();

  public static AspectManager instance() {
    return manager;
  }

  public void addAdvisor(String className, ClassLoader loader) {
    synchronized (advisors) {
      advisors.put(className, loader);
    }
  }

  public List<String> getAdvisors() {
    return new ArrayList<>(advisors.keySet());
  }

  public boolean isNonAdvisableClassName(String className) {
    return className == null || className.matches(NON_ADVISABLE);
  }

}
