/*
 * Implements GeoLocateService with a Retrofit client for the Google geolocation endpoint.
 * getLocation hands the access points to execute, which builds a fresh RestAdapter on each call,
 * adds the API key as a query parameter, sends one synchronous POST and returns the parsed
 * response, which getLocation then maps into a LocationResponse.
 */
package com.welvolin.continuity.common.geolocate.google;

import com.welvolin.continuity.common.geolocate.AccessPoint;
import com.welvolin.continuity.common.geolocate.GeoLocateService;
import com.welvolin.continuity.common.geolocate.Location;
import com.welvolin.continuity.common.geolocate.LocationRequest;
import com.welvolin.continuity.common.geolocate.LocationResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import org.springframework.util.Assert;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class GoogleGeoLocateService implements GeoLocateService {

  public static final String API_URL = "https://www.googleapis.com/geolocation/v1";
  public static final String API_KEY = "YOUR_API_KEY";
  /**
   * Holds API_KEY until setApiKey is called; init rejects a null key with the
   * IllegalArgumentException thrown by Assert.notNull.
   */
  private String apiKey = API_KEY;
  private String apiUrl = API_URL;

  protected void init() {
    Assert.notNull(apiKey, "The api key must be provided.");
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public void setApiUrl(String apiUrl) {
    this.apiUrl = apiUrl;
  }

  @Override
  public LocationResponse getLocation(LocationRequest locationRequest) {

    final List<AccessPoint> accessPoints = locationRequest.getAccessPoints();
    GeoLocateResponse geoLocateResponse = execute(accessPoints);
    // Latitude and longitude come from the nested location, and accuracy comes from the top level
    // of the response.
    GeoLocateResponse.Location location = geoLocateResponse.getLocation();
    return new LocationResponse(new Location(location.getLat(), location.getLng(), geoLocateResponse.getAccuracy()));
  }

  private GeoLocateResponse execute(List<AccessPoint> accessPoints) {

    Gson gson = new GsonBuilder()
        .create();

    // Reads the apiKey field when each request is made, so it uses whatever value is set at that
    // moment.
    RequestInterceptor requestInterceptor = new RequestInterceptor() {
      @Override
      public void intercept(RequestFacade request) {
        request.addQueryParam("key", apiKey);
      }
    };

    // The request URL carries the api key, so it must not be logged
    RestAdapter restAdapter = new RestAdapter.Builder()
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .setEndpoint(apiUrl)
        .setRequestInterceptor(requestInterceptor)
        .setConverter(new GsonConverter(gson))
        .build();

    GoogleMapsAPIGeolocateService service = restAdapter.create(GoogleMapsAPIGeolocateService.class);

    GeoLocateRequest.GeoLocateRequestBuilder geoLocateRequestBuilder = new GeoLocateRequest.GeoLocateRequestBuilder();
    // A null list yields a request with no access points rather than an error; each MAC address is
    // upper-cased and must be non-null.
    if (accessPoints != null) {
      for (AccessPoint accessPoint : accessPoints) {
        geoLocateRequestBuilder.accessPoint(accessPoint.getMacAddress().toUpperCase(), accessPoint.getSignalStrength());
      }
    }

    return service.locate(geoLocateRequestBuilder.build());
  }

}
