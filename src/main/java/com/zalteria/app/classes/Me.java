/*
 * Keeps one process-wide Me, filled from Prefs the first time getInstance is called; save writes
 * it back to Prefs, passes its id to Analytics and broadcasts ACTION_ME_UPDATED through App.BM.
 */
package com.zalteria.app.classes;

import android.content.Intent;

import com.zalteria.app.Analytics;
import com.zalteria.app.App;
import com.zalteria.app.Prefs;

public class Me {

    private static Me instance;
    private Me() {}
    public static synchronized Me getInstance(){
        if(instance != null)return instance;
        instance = new Me();
        Prefs.loadMe(instance);
        return instance;
    }

    public String id;
    public boolean hasPushToken;

    public void save() {
        Prefs.setMe(this);
        Analytics.setUserId(id);
        App.BM.sendBroadcast(new Intent(ACTION_ME_UPDATED));
    }

    public static final String ACTION_ME_UPDATED = "ACTION_ME_UPDATED";

}
