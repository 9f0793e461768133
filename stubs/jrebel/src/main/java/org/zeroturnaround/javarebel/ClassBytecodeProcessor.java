package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's class processor: it gets a loading class's bytes and returns the
 * bytes to load.
 */
public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader cl, String classname, byte[] bytecode);

}
