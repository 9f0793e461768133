package org.jboss.aop.standalone;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.jboss.aop.AspectManager;

/**
 * Stand-in for JBoss AOP's load-time weaver. It binds no aspects: it records each advisable class
 * with the AspectManager and leaves the bytes as they are.
 */
public class AOPTransformer implements ClassFileTransformer {

  public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytecode) {
    String name = className.replace('/', '.');
    if (!isNonAdvisableClassName(name)) {
      AspectManager.instance().addAdvisor(name, loader);
    }
    return null;
  }

  public boolean isNonAdvisableClassName(String className) {
    return className == null || className.matches(AspectManager.NON_ADVISABLE);
  }

}
