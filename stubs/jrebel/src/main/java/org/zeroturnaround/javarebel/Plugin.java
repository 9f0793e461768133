package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's plug-in interface: the agent creates each plug-in, asks whether its
 * dependencies are there and then starts it.
 */
public interface Plugin {

  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

}
