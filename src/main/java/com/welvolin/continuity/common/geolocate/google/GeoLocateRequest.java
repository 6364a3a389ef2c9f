/*
 * Collects Wi-Fi access points for a geolocation request through a nested builder. The constructor
 * is private, so the builder's build() is the only way to make a request, and each accessPoint
 * call appends one entry in call order.
 */
package com.welvolin.continuity.common.geolocate.google;

import com.welvolin.continuity.common.geolocate.AccessPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a Geolocation API request: {"wifiAccessPoints":[{"macAddress":...,"signalStrength":...}]}.
 */
public class GeoLocateRequest {
  private final List<AccessPoint> wifiAccessPoints;

  private GeoLocateRequest(List<AccessPoint> wifiAccessPoints) {
    this.wifiAccessPoints = wifiAccessPoints;
  }

  public static class GeoLocateRequestBuilder {
    private final List<AccessPoint> wifiAccessPoints = new ArrayList<AccessPoint>();

    public GeoLocateRequestBuilder accessPoint(String macAddress, Integer signalStrength) {
      wifiAccessPoints.add(new AccessPoint(macAddress, signalStrength));
      return this;
    }

    public GeoLocateRequest build() {
      // The builder's own list is passed rather than a copy, so the built request and the builder
      // share it.
      return new GeoLocateRequest(wifiAccessPoints);
    }
  }
}
