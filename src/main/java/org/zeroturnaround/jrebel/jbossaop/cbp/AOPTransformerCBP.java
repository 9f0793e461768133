package org.zeroturnaround.jrebel.jbossaop.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AOPTransformerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Class names under org.zeroturnaround. or com.talnolio. are made non-advisable, so
    // JRebel's own classes are never woven. Null names fall through to the original check. Without
    // this method the class stays unpatched.
    try {
      ctClass.getDeclaredMethod("isNonAdvisableClassName").insertBefore(
          "{" +
          "  if ($1 != null && ($1.startsWith(\"org.zeroturnaround.\") || $1.startsWith(\"com.talnolio.\"))) {" +
          "    return true;" +
          "  }" +
          "}"
      );
    } catch (NotFoundException e) {
      // ignore
    }
  }

}
