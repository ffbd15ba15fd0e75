/*
 * Exposes one permission name as a compile-time string constant, reached through the nested
 * permission class.
 */
package com.cyvitec.torogoztv;

public final class Manifest {
  public static final class permission {
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
        "com.example.torogoztv.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }
}
