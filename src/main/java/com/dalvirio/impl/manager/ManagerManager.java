/*
 * Acts as a registry of singletons keyed by class: the first getInstance for a class creates it
 * reflectively and stores it, and later calls return that same object.
 */
package com.dalvirio.impl.manager;

import java.util.HashMap;

/**
 * Holds one instance of each manager class, created with its no-argument constructor on first use.
 */
public class ManagerManager {
  private static final HashMap managers = new HashMap();

  public static synchronized Object getInstance(Class managerClass) {
    Object manager = managers.get(managerClass);
    if(manager == null) {
      try {
        manager = managerClass.newInstance();
      }
      catch(Exception ex) {
        // A creation failure, such as a missing public no-argument constructor, becomes
        // IllegalArgumentException and nothing is stored, so the next call tries again.
        throw new IllegalArgumentException("cannot create manager " + managerClass.getName() + ": " + ex);
      }
      managers.put(managerClass, manager);
    }
    return manager;
  }
}
