// Stand-in for the Getui push SDK, which no registry here serves: only what the app calls.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

/**
 * Gives this install a client id and hands it to the app's {@link GTIntentService}.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Finds the GTIntentService subclass that the manifest declares and starts it with the client
     * id, which is made on the first call and kept after that.
     */
    public void initialize(Context context) throws Exception {
        SharedPreferences sp = context.getSharedPreferences("getui_sdk", Context.MODE_PRIVATE);
        String cid = sp.getString("clientid", null);
        if (cid == null) {
            // The stub makes the client id locally from a random UUID, unlike the Getui SDK, which
            // gets it by registering with its push service.
            cid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("clientid", cid).apply();
        }
        ServiceInfo[] services = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo s : services == null ? new ServiceInfo[0] : services) {
            Class<?> cls = Class.forName(s.name);
            if (GTIntentService.class.isAssignableFrom(cls)) {
                context.startService(new Intent(context, cls).putExtra(GTIntentService.CLIENT_ID, cid));
                return;
            }
        }
        throw new IllegalStateException("no GTIntentService in the manifest");
    }
}
