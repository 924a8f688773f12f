/*
 * Exposes getCid to the web layer as the SealNoteGetui plugin. It reads the id
 * SealNoteIntentService saved in the sealnote_getui prefs and always resolves, returning an empty
 * cid when none has been stored yet.
 */
package com.teltetor.sealnote;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * provide getCid() so the WebView JS can ask for the current Getui CID
 */
@CapacitorPlugin(name = "SealNoteGetui")
public class SealNoteGetuiPlugin extends Plugin {

    @PluginMethod
    public void getCid(PluginCall call) {
        android.content.SharedPreferences sp = getContext().getSharedPreferences(
            "sealnote_getui", android.content.Context.MODE_PRIVATE);
        String cid = sp.getString("cid", "");
        JSObject ret = new JSObject();
        ret.put("cid", cid);
        call.resolve(ret);
    }
}
