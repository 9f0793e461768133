package org.jboss.aop.instrument;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import org.jboss.aop.classpool.AOPClassPool;

/**
 * Stand-in for JBoss AOP's helpers that define and register the classes it generates.
 */
public class TransformerCommon {

  /** Defines newClass in the class loader of classForPackage's pool. */
  public static Class<?> compileOrLoadClass(CtClass classForPackage, CtClass newClass, boolean load) throws CannotCompileException {
    ClassPool pool = classForPackage.getClassPool();
    return pool.toClass(newClass, pool.getClassLoader());
  }

  public static void registerGeneratedClass(ClassPool pool, String className) {
    if (pool instanceof AOPClassPool) {
      ((AOPClassPool) pool).generatedClasses.add(className);
    }
  }

}
