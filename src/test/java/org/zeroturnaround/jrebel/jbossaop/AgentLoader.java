/*
 * Defines the classes of the jar named by the jbossaop.jar system property, where its parent finds
 * none, from bytes first passed through the processors registered with IntegrationFactory, so
 * tests see JBoss AOP as the plug-in patched it; call reaches their non-public methods by
 * reflection.
 */
package org.zeroturnaround.jrebel.jbossaop;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * JBoss AOP's stand-in below the plug-in's class loader, loaded through the agent's processors.
 */
class AgentLoader extends URLClassLoader {

  private final String hidden;

  AgentLoader(String hidden) throws IOException {
    super(new URL[] {new File(System.getProperty("jbossaop.jar")).toURI().toURL()}, AgentLoader.class.getClassLoader());
    this.hidden = hidden;
  }

  public URL getResource(String name) {
    // A null hidden name matches nothing, so every resource stays visible.
    return name.equals(hidden) ? null : super.getResource(name);
  }

  byte[] bytes(String className) throws IOException {
    return getResourceAsStream(className.replace('.', '/') + ".class").readAllBytes();
  }

  protected Class<?> findClass(String name) throws ClassNotFoundException {
    try {
      // The class and protection domain are passed as null, as for a first load.
      byte[] bytecode = IntegrationFactory.getInstance().transform(this, name, null, null, bytes(name));
      return defineClass(name, bytecode, 0, bytecode.length);
    } catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
  }

  /** Calls the method of the target, or the static method where the target is a class. */
  static Object call(Object target, String method, Object... args) throws Exception {
    // Takes the first declared method with that name, whatever its parameters; inherited methods
    // are not searched.
    for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
      if (m.getName().equals(method)) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

}
