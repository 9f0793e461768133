package org.jboss.aop;

import javassist.CtClass;
import javassist.NotFoundException;
import org.jboss.aop.classpool.AOPClassPool;

/**
 * Stand-in for the JBoss AOP weaving strategy that obtains the class to weave from the pool.
 */
public class SuperClassesFirstWeavingStrategy {

  protected CtClass obtainCtClassInfo(AOPClassPool pool, String className) throws NotFoundException {
    return pool.get(className);
  }

}
