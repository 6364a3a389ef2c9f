package com.welvolin.continuity.common.geolocate;

/**
 * A position in degrees, with its accuracy radius in metres.
 */
public class Location {
  private final double lat;
  private final double lng;
  private final double accuracy;

  public Location(double lat, double lng, double accuracy) {
    this.lat = lat;
    this.lng = lng;
    this.accuracy = accuracy;
  }

  public double getLat() {
    return lat;
  }

  public double getLng() {
    return lng;
  }

  public double getAccuracy() {
    return accuracy;
  }
}
