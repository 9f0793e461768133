/*
 * Wraps SuperClassesFirstWeavingStrategy.obtainCtClassInfo. The original body is copied to
 * _obtainCtClassInfo, and the original method then calls that copy. When the returned CtClass is
 * frozen, it is detached from its pool and looked up again with the same arguments, giving a
 * fresh, editable CtClass. Null and unfrozen results pass through unchanged.
 */
package org.zeroturnaround.jrebel.jbossaop.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SuperClassesFirstWeavingStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // frozen classes are detached and obtained again
    cp.importPackage("javassist");
    CtMethod origMethod = ctClass.getDeclaredMethod("obtainCtClassInfo");
    // The copy must be added before setBody replaces the original, or the original lookup logic
    // would be lost.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "_obtainCtClassInfo", ctClass, null);
    ctClass.addMethod(copyMethod);
    origMethod.setBody(
        "{" +
        "  CtClass result = _obtainCtClassInfo($$);" +
        "  if (result != null && result.isFrozen()) {" +
        "    result.detach();" +
        "    result = _obtainCtClassInfo($$);" +
        "  }" +
        "  return result;" +
        "}"
    );
  }
}
