/*
 * Login reply holding the returned session value as sso.
 */
package com.obdera.oruxmaps.trainingstagebuch;

public class TrainstagebuchUser implements TrainingstagebuchResponse {

  public int tipo;
  public String sso;

  @Override
  public int getTipo() {
    return tipo;
  }

}
