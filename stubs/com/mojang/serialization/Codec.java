// Stand-in for DataFixerUpper's Codec, written against JSON, the stand-in game's only DynamicOps format.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface Codec<A> {
    JsonElement toJson(A value);
    A fromJson(JsonElement json);

    /**
     * Ignores ops and always yields JSON, unlike DataFixerUpper's encodeStart.
     */
    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        try { return DataResult.success((T) toJson(input)); }
        catch (RuntimeException e) { return DataResult.error(String.valueOf(e)); }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try { return DataResult.success(fromJson((JsonElement) input)); }
        catch (RuntimeException e) { return DataResult.error(String.valueOf(e)); }
    }
}
