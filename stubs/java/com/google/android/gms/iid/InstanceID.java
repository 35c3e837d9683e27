/* Stand-in for IID's com.google.android.gms.iid.InstanceID (not served): one token per sender and scope, made on this device and kept in its preferences. */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("instance_id_tokens", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "|" + scope;
        if (!tokens.contains(key)) tokens.edit().putString(key, UUID.randomUUID().toString()).apply();
        return tokens.getString(key, null);
    }
}
