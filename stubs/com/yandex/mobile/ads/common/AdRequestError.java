// Stand-in for the Yandex mobile ads request error: the ad service is not served here, and the
// stand-in banner never fails.
package com.yandex.mobile.ads.common;

/**
 * Empty, unlike the Yandex class, which has getCode and getDescription.
 */
public class AdRequestError {
}
