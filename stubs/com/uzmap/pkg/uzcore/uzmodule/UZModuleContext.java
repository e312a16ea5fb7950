// Stand-in for the APICloud module SDK: one JS call. Its JSON argument is read with the opt* methods;
// success and error hand the answer back to the JS side, here to the host's Receiver.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext extends JSONObject {

    /** The JS side: takes each answer; last is true when the callback is deleted after it. */
    public interface Receiver {
        void receive(boolean success, JSONObject ret, JSONObject err, boolean last);
    }

    private final Receiver receiver;

    public UZModuleContext(String args, Receiver receiver) throws JSONException {
        super(args);
        this.receiver = receiver;
    }

    public void success(JSONObject ret) {
        success(ret, true);
    }

    public void success(JSONObject ret, boolean deleteCallback) {
        receiver.receive(true, ret, null, deleteCallback);
    }

    public void error(JSONObject ret, JSONObject err, boolean deleteCallback) {
        receiver.receive(false, ret, err, deleteCallback);
    }
}
