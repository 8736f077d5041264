/*
 * Reply to a successful upload, with tipo and the returned id and url-show text.
 */
package com.obdera.oruxmaps.trainingstagebuch;

public class TrainingstagebuchTrip implements TrainingstagebuchResponse {
  
  @Override
  public int getTipo() {
    return tipo;
  }
  
  public int tipo;
  public String url_show;
  public String id;
  
}
