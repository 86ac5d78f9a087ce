package com.ixvizo.sdk.device;

/**
 * Commercial light of the Min 10 range: as LightCommercialMin1.
 */
public class LightCommercialMin10 extends LightCommercialMin1 {
}
