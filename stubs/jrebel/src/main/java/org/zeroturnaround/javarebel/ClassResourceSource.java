package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * Stand-in for the agent SDK's class resource lookup.
 */
public interface ClassResourceSource {

  /** Null when the class is absent. */
  URL getClassResource(String className);

}
