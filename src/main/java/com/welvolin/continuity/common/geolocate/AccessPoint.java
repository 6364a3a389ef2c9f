/*
 * Immutable value object for one wifi access point, carried to the geolocation service inside a
 * LocationRequest.
 */
package com.welvolin.continuity.common.geolocate;

import java.io.Serializable;

/**
*  Encapsulates wifi access point information
*  mac address with optional signalStrength
*/
public class AccessPoint implements Serializable {

   private final String macAddress;
   /**
    * May be null; GoogleGeoLocateService passes it on unchanged, while it upper-cases the MAC
    * address, which must not be null.
    */
   private final Integer signalStrength;

   public AccessPoint(String macAddress, Integer signalStrength) {
       this.macAddress = macAddress;
       this.signalStrength = signalStrength;
   }

   public String getMacAddress() {
       return macAddress;
   }

   public Integer getSignalStrength() {
       return signalStrength;
   }

   @Override
   public String toString() {
       return "AccessPoint{" +
               "macAddress='" + macAddress + '\'' +
               ", signalStrength=" + signalStrength +
               '}';
   }
}
