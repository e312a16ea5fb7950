// Stand-in for the APICloud module SDK: the answer of a synchronous JS call.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {
    private final JSONObject result;

    public ModuleResult(JSONObject result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return String.valueOf(result);
    }
}
