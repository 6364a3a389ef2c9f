/*
 * Carries the access point list for a geolocation call; the list is stored as given and may be
 * null.
 */
package com.welvolin.continuity.common.geolocate;

import java.util.List;

public class LocationRequest {
  private List<AccessPoint> accessPoints;
  public LocationRequest(List<AccessPoint> accessPoints) {
    this.accessPoints = accessPoints;
  }

  public List<AccessPoint> getAccessPoints() {
    return accessPoints;
  }
}
