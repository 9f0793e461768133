package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Stand-in for the agent SDK's javassist processor. It keeps its results and reuses one only for
 * the same class name, input bytes and caching policy key.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  private final Map<List<Object>, byte[]> results = new ConcurrentHashMap<>();

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    // the pool sees the loader's classes and the agent's own
    ClassPool cp = new ClassPool();
    cp.appendClassPath(new LoaderClassPath(ClassBytecodeProcessor.class.getClassLoader()));
    if (cl != null) {
      cp.insertClassPath(new LoaderClassPath(cl));
    }
    List<Object> key = Arrays.asList(classname, getCachingPolicy(cp, cl).key, ByteBuffer.wrap(bytecode));
    byte[] result = results.get(key);
    if (result == null) {
      try {
        CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
        process(cp, cl, ctClass);
        result = ctClass.toBytecode();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      results.put(key, result);
    }
    return result;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  public static class CachingPolicy {

    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }

    /** A key from which of the classes the pool finds. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      boolean[] found = new boolean[classNames.length];
      for (int i = 0; i < classNames.length; i++) {
        found[i] = cp.find(classNames[i]) != null;
      }
      return keyOnFlags(found);
    }

  }

}
