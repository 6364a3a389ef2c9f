package com.welvolin.continuity.common.geolocate.google;

import retrofit.http.Body;
import retrofit.http.POST;

public interface GoogleMapsAPIGeolocateService {

  /**
   * A POST to the api url (API_URL unless set) + "/geolocate" with a JSON body. The call is
   * synchronous and blocks the calling thread.
   */
  @POST("/geolocate")
  GeoLocateResponse locate(@Body GeoLocateRequest body);
}
