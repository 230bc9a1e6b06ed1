/*
 * Holds the app's C2D_MESSAGE permission name as a constant string for code.
 */
package jp.gartaza;

public final class Manifest {

  public static final class permission {

    // This permission uses package name of the app as the prefix.
    public static final java.lang.String C2D_MESSAGE = "jp.gartaza.permission.C2D_MESSAGE";
  }
}
