package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's configuration: the settings are the system properties.
 */
public class ConfigurationFactory {

  public static ConfigurationFactory getInstance() {
    return new ConfigurationFactory();
  }

  public boolean getBoolean(String name) {
    return Boolean.getBoolean(name);
  }

}
