/*
 * Bundles one ad object with its id and platform in public fields.
 */
package com.jaltalor.cointowncn.ad;

import com.iclicash.advlib.core.IMultiAdObject;

class ADParms {

  public IMultiAdObject adObject;
  public String adId;
  public String platform;

  /**
   * Replaces all three fields together, storing null arguments unchanged.
   */
  public void setData(IMultiAdObject adObject, String adId, String platform) {
    this.adObject = adObject;
    this.adId = adId;
    this.platform = platform;
  }

}
