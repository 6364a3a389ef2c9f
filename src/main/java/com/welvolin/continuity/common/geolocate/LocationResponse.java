/*
 * Holds the Location a lookup resolves, set once through the constructor.
 */
package com.welvolin.continuity.common.geolocate;

public class LocationResponse {
  private final Location location;

  public LocationResponse(Location location) {
    this.location = location;
  }

  public Location getLocation() {
    return location;
  }
}
