/*
 * Mirrors the response JSON. Here accuracy sits beside the nested Location, while the geolocate
 * package's Location carries its accuracy itself.
 */
package com.welvolin.continuity.common.geolocate.google;

/**
 * Body of a Geolocation API response: {"location":{"lat":...,"lng":...},"accuracy":...}.
 */
public class GeoLocateResponse {
  private Location location;
  private double accuracy;

  public Location getLocation() {
    return location;
  }

  public double getAccuracy() {
    return accuracy;
  }

  public static class Location {
    private double lat;
    private double lng;

    public double getLat() {
      return lat;
    }

    public double getLng() {
      return lng;
    }
  }
}
