/*
 * Error reply carrying the text of the first error element.
 */
package com.obdera.oruxmaps.trainingstagebuch;

public class TrainstagebuchError implements TrainingstagebuchResponse {
  public int tipo;
  public String msg;
  @Override
  public int getTipo() {
    return tipo;
  }
}
