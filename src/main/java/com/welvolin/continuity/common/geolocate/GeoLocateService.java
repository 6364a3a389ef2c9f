/*
 * Contract for turning a LocationRequest of wifi access points into a LocationResponse.
 */
package com.welvolin.continuity.common.geolocate;

public interface GeoLocateService {
  LocationResponse getLocation(LocationRequest locationRequest);
}
