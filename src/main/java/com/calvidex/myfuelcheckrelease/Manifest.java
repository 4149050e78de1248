/*
 * Declares one permission name string, built from the app package, as a constant in a nested
 * permission class.
 */
package com.calvidex.myfuelcheckrelease;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.calvidex.myfuelcheckrelease.permission.C2D_MESSAGE";
  }
}
