/*
 * Adds a removeCached override to AOPClassPool that drops the class name from generatedClasses
 * before delegating to super.removeCached, so evicting a class also forgets that it was generated,
 * while normal eviction and its return value stay unchanged.
 */
package org.zeroturnaround.jrebel.jbossaop.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AOPClassPoolCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // also forget generated classes when a class is removed from the cache
    cp.importPackage("javassist");
    ctClass.addMethod(CtNewMethod.make(
        "protected CtClass removeCached(String classname) {" +
        "  generatedClasses.remove(classname);" +
        "  return super.removeCached(classname);" +
        "}", ctClass));
  }

}
