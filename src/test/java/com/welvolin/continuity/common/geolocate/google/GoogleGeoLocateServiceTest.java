/*
 * Runs the geolocation service against a local stub server fed from a CSV of access points. The
 * server is started once before the tests and stopped after them. One test checks the weighted
 * position and accuracy from three known points, and the other expects a runtime failure when no
 * point is known.
 */
package com.welvolin.continuity.common.geolocate.google;

import static org.junit.Assert.assertEquals;

import com.welvolin.continuity.common.geolocate.AccessPoint;
import com.welvolin.continuity.common.geolocate.Location;
import com.welvolin.continuity.common.geolocate.LocationRequest;

import geolocation.GeolocationApiServer;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GoogleGeoLocateServiceTest {

    private static GeolocationApiServer server;
    private static final GoogleGeoLocateService service = new GoogleGeoLocateService();

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is read back from the running server, so the service URL can only be set once
        // the server is up.
        server = new GeolocationApiServer(0, Paths.get("stubs/geolocation/access-points.csv"));
        service.setApiUrl("http://localhost:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void locatesFromKnownAccessPoints() {
        Location location = service.getLocation(new LocationRequest(Arrays.asList(
                new AccessPoint("00:1a:2b:3c:4d:01", -50),
                new AccessPoint("00:1a:2b:3c:4d:02", -50),
                new AccessPoint("00:1a:2b:3c:4d:03", null)))).getLocation();

        assertEquals(50.001, location.getLat(), 1e-9);
        assertEquals(8.0, location.getLng(), 1e-9);
        // 0.001 degrees of latitude is 111.19 m; the two outer points weigh 51 each, the middle one 1
        assertEquals(111.195 * Math.sqrt(102.0 / 103), location.getAccuracy(), 0.01);
    }

    @Test(expected = RuntimeException.class)
    public void unknownAccessPointsCannotBeLocated() {
        service.getLocation(new LocationRequest(Arrays.asList(new AccessPoint("00:1a:2b:3c:4d:99", -40))));
    }
}
