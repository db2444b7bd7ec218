// Stand-in for the Yandex mobile ads impression data: the ad service is not served here.
package com.yandex.mobile.ads.common;

/**
 * Empty, unlike the Yandex interface, which declares getRawData.
 */
public interface ImpressionData {
}
