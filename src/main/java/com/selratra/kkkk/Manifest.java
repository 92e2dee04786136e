/*
 * Holds the custom permission string that `Manifest.permission.C2D_MESSAGE` exposes.
 */
package com.selratra.kkkk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.selratra.shankm.vidmate.permission.C2D_MESSAGE";
  }
}
