/*
 * Common type of parsed replies; getTipo returns one of the ET_ constants below.
 */
package com.obdera.oruxmaps.trainingstagebuch;

public interface TrainingstagebuchResponse {
  public static final int ET_TRIPCREATION = 1;
  public static final int ET_LOGIN = 5;
  public static final int ET_ERROR = 6;
  public int getTipo();
}
