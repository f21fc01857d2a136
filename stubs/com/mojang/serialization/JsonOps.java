// Stand-in for DataFixerUpper's JsonOps.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/**
 * Implements none of JsonOps' conversions.
 */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}
}
