/*
 * Custom permission name strings for this build's application id, covering map reception and
 * cloud-to-device messages.
 */
package com.zenvemex.iyc;

public final class Manifest {

  public static final class permission {
    public static final String MAPS_RECEIVE = "com.zenvemex.iyc.malaga.permission.MAPS_RECEIVE";
    public static final String C2D_MESSAGE = "com.zenvemex.iyc.malaga.permission.C2D_MESSAGE";
  }
}
