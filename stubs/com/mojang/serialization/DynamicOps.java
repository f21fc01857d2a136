// Stand-in for DataFixerUpper's DynamicOps; the stand-in game has one format, JSON (JsonOps).
package com.mojang.serialization;

/**
 * Declares none of DataFixerUpper's DynamicOps methods.
 */
public interface DynamicOps<T> {
}
