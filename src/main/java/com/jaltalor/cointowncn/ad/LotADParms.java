/*
 * Mutable holder of one ad's name, id, type and platform; setData sets all four at once with no
 * checks.
 */
package com.jaltalor.cointowncn.ad;

class LotADParms {

  public String adName;
  public String adId;
  public int adType;
  public String platform;

  public void setData(String adName, String adId, int adType, String platform) {
    this.adName = adName;
    this.adId = adId;
    this.adType = adType;
    this.platform = platform;
  }

}
