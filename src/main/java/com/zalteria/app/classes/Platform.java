package com.zalteria.app.classes;

public enum Platform {
    /**
     * The order and names matter: PlatformInfoFragment indexes platform_names by ordinal, and
     * VKUser parcels the name.
     */
    android, ipad, iphone, web, windows, wphone, mobile, undefined;

    /**
     * Maps the network's last-seen platform codes: 1 mobile site, 2 iPhone, 3 iPad, 4 Android,
     * 5 Windows Phone, 6 Windows, 7 full site; any other code is undefined.
     */
    public static Platform parse(int code) {
        switch (code) {
            case 1: return mobile;
            case 2: return iphone;
            case 3: return ipad;
            case 4: return android;
            case 5: return wphone;
            case 6: return windows;
            case 7: return web;
            default: return undefined;
        }
    }
}
