package org.jboss.aop.classpool;

import java.util.Collection;
import java.util.HashSet;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

/**
 * Stand-in for JBoss AOP's class pool: a pool over one class loader that also holds the names of
 * the classes JBoss AOP generated.
 */
public class AOPClassPool extends ClassPool {

  public final Collection<String> generatedClasses = new HashSet<>();

  private final ClassLoader loader;

  public AOPClassPool(ClassLoader loader) {
    this.loader = loader;
    appendClassPath(new LoaderClassPath(loader));
  }

  public ClassLoader getClassLoader() {
    return loader;
  }

  /** The class that this pool itself caches. */
  public CtClass getLocally(String className) throws NotFoundException {
    CtClass cached = getCached(className);
    if (cached == null) {
      throw new NotFoundException(className);
    }
    return cached;
  }

}
