// Stand-in for Minecraft's ItemStack: item, count and components; CODEC writes {"id","count","components"}.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public JsonElement toJson(ItemStack s) {
            if (s.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
            JsonObject o = new JsonObject();
            o.addProperty("id", BuiltInRegistries.ITEM.getKey(s.item).toString());
            o.addProperty("count", s.count);
            JsonObject c = new JsonObject();
            s.components.forEach((t, v) -> c.add(t.id().toString(), ((Codec) t.codec()).toJson(v)));
            if (c.size() > 0) o.add("components", c);
            return o;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public ItemStack fromJson(JsonElement j) {
            JsonObject o = j.getAsJsonObject();
            Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(o.get("id").getAsString())).orElseThrow();
            ItemStack s = new ItemStack(item, o.has("count") ? o.get("count").getAsInt() : 1);
            if (o.has("components")) for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("components").entrySet()) {
                DataComponentType t = DataComponents.BY_ID.get(Identifier.parse(e.getKey()));
                // Unknown component ids are dropped silently here; Minecraft's codec fails on
                // them.
                if (t != null) s.components.put(t, t.codec().fromJson(e.getValue()));
            }
            return s;
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    /**
     * Ignores a max_stack_size component set on the stack, which Minecraft's ItemStack honours.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void shrink(int n) { setCount(count - n); }
    public void grow(int n) { setCount(count + n); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) { return (T) components.put(type, value); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        return c;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && Objects.equals(a.components, b.components);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
