// Stand-in for Minecraft's DataComponents (the item components the mod sets).
package net.minecraft.core.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    /**
     * Keeps only plain text, unlike Minecraft's component codec, which keeps styles, translations
     * and children.
     */
    static final Codec<Component> TEXT = new Codec<>() {
        @Override public JsonElement toJson(Component c) { return new JsonPrimitive(c.getString()); }
        @Override public Component fromJson(JsonElement j) { return Component.literal(j.getAsString()); }
    };
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>(Identifier.withDefaultNamespace("custom_name"), TEXT);
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>(Identifier.withDefaultNamespace("lore"), new Codec<>() {
        @Override public JsonElement toJson(ItemLore l) {
            JsonArray a = new JsonArray();
            for (Component c : l.lines()) a.add(TEXT.toJson(c));
            return a;
        }
        @Override public ItemLore fromJson(JsonElement j) {
            List<Component> l = new ArrayList<>();
            for (JsonElement e : j.getAsJsonArray()) l.add(TEXT.fromJson(e));
            return new ItemLore(l);
        }
    });
    public static final Map<Identifier, DataComponentType<?>> BY_ID = Map.of(CUSTOM_NAME.id(), CUSTOM_NAME, LORE.id(), LORE);

    private DataComponents() {}
}
