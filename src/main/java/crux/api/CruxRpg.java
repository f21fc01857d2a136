/*
 * Holds eight immutable value types for an RPG extension, each nested in a final holder class that
 * cannot be instantiated. Each nested type extends J_L_Record and follows one pattern: final
 * fields set once by the constructor, one accessor per field, and final toString, hashCode and
 * equals that each delegate to a private static helper reading the fields in declaration order.
 * The @RecordComponents list, the fields, the constructor parameters and the three helpers all use
 * that same order. No constructor validates its arguments, so null strings and any numeric values
 * are stored as given.
 */
package crux.api;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base.J_L_Record;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_Map;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import xyz.wagyourtail.jvmdg.j11.NestHost;
import xyz.wagyourtail.jvmdg.j11.NestMembers;
import xyz.wagyourtail.jvmdg.j16.RecordComponents;
import xyz.wagyourtail.jvmdg.j16.RecordComponents$Value;

/**
 * RPG extension descriptors, kept as downgraded records so they are usable on older runtimes.
 */
@NestMembers({CruxRpg.ChatTab.class, CruxRpg.Tooltips.class, CruxRpg.Quest.class, CruxRpg.HudLayout.class,
        CruxRpg.PartyMember.class, CruxRpg.CameraPoint.class, CruxRpg.Skill.class, CruxRpg.Telegraph.class})
public final class CruxRpg {

    // The private constructor means CruxRpg is only a namespace, and no code outside this class
    // can create an instance.
    private CruxRpg() {}

    /** A party member shown on the party HUD. */
    @RecordComponents({
            // These entries list name and type in the same order as the fields and constructor
            // parameters below, so a component added or moved must be changed in all of those
            // places and in the three helpers.
            @RecordComponents$Value(name = "name", type = String.class),
            @RecordComponents$Value(name = "health", type = float.class),
            @RecordComponents$Value(name = "mana", type = float.class),
    })
    @NestHost(CruxRpg.class)
    public static final class PartyMember extends J_L_Record {
        // Nothing rejects a null name; equals handles one through Objects.equals, and hashCode
        // counts it as 0.
        private final String name;
        private final float health;
        private final float mana;

        // Values are stored unchecked, so negative or NaN health and mana are accepted as given.
        public PartyMember(String name, float health, float mana) {
            this.name = name;
            this.health = health;
            this.mana = mana;
        }

        @Override
        public final String toString() {
            // Each public override is final and only calls a private static helper, so subclasses
            // cannot change the value semantics, and the helper holds the whole rule.
            return recordToString(this);
        }

        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(this, o);
        }

        public String name() { return name; }
        public float health() { return health; }
        public float mana() { return mana; }

        // The prefix is a fixed literal, so renaming the class would not change the output; new
        // PartyMember("Mage", 20f, 5.5f) prints CruxRpg$PartyMember[name=Mage, health=20.0,
        // mana=5.5].
        private static String recordToString(PartyMember instance) {
            return "CruxRpg$PartyMember[" +
                "name=" + instance.name + ", " +
                "health=" + instance.health + ", " +
                "mana=" + instance.mana + "]";
        }

        // The floats are boxed into the array, and Arrays.hashCode folds them as result = 31 *
        // result + element hash, starting from 1; for a null name and both floats 0f each element
        // hash is 0, giving 31, then 961, then 29791.
        private static int recordHashCode(PartyMember instance) {
            Object[] fields = new Object[3];
            fields[0] = instance.name;
            fields[1] = instance.health;
            fields[2] = instance.mana;
            return Arrays.hashCode(fields);
        }

        // The identity check returns early before any field is read, so an instance always equals
        // itself.
        private static boolean recordEquals(PartyMember instance, Object other) {
            if (instance == other) {
                return true;
            }

            // A match needs the exact PartyMember class or a subclass of it, and because the class
            // is final that means only PartyMember.
            if (other == null || !(other instanceof PartyMember)) {
                return false;
            }

            PartyMember that = (PartyMember) other;
            // The name is compared with Objects.equals so two null names match, while the
            // primitive floats are compared directly with ==.
            return Objects.equals(instance.name, that.name)
                    && instance.health == that.health
                    && instance.mana == that.mana;
        }
    }

    /** A scripted camera waypoint. */
    @RecordComponents({
            // The six components keep the order x, y, z, yaw, pitch, millis, which the constructor
            // and all three helpers also follow.
            @RecordComponents$Value(name = "x", type = double.class),
            @RecordComponents$Value(name = "y", type = double.class),
            @RecordComponents$Value(name = "z", type = double.class),
            @RecordComponents$Value(name = "yaw", type = float.class),
            @RecordComponents$Value(name = "pitch", type = float.class),
            @RecordComponents$Value(name = "millis", type = long.class),
    })
    @NestHost(CruxRpg.class)
    public static final class CameraPoint extends J_L_Record {
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final float pitch;
        private final long millis;

        // No unit or range is enforced for any argument; millis is stored as a raw long and the
        // angles as raw floats.
        public CameraPoint(double x, double y, double z, float yaw, float pitch, long millis) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.millis = millis;
        }

        @Override
        public final String toString() {
            return recordToString(this);
        }

        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(this, o);
        }

        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public float yaw() { return yaw; }
        public float pitch() { return pitch; }
        public long millis() { return millis; }

        private static String recordToString(CameraPoint instance) {
            return "CruxRpg$CameraPoint[" +
                "x=" + instance.x + ", " +
                "y=" + instance.y + ", " +
                "z=" + instance.z + ", " +
                "yaw=" + instance.yaw + ", " +
                "pitch=" + instance.pitch + ", " +
                "millis=" + instance.millis + "]";
        }

        // Each double, float and long is boxed, so each element hash comes from that wrapper's
        // hashCode, and the array order fixes how each component is weighted by powers of 31.
        private static int recordHashCode(CameraPoint instance) {
            Object[] fields = new Object[6];
            fields[0] = instance.x;
            fields[1] = instance.y;
            fields[2] = instance.z;
            fields[3] = instance.yaw;
            fields[4] = instance.pitch;
            fields[5] = instance.millis;
            return Arrays.hashCode(fields);
        }

        // All six components are primitives, so equality is a chain of == comparisons that stops
        // at the first mismatch.
        private static boolean recordEquals(CameraPoint instance, Object other) {
            if (instance == other) {
                return true;
            }

            if (other == null || !(other instanceof CameraPoint)) {
                return false;
            }

            CameraPoint that = (CameraPoint) other;
            return instance.x == that.x
                    && instance.y == that.y
                    && instance.z == that.z
                    && instance.yaw == that.yaw
                    && instance.pitch == that.pitch
                    && instance.millis == that.millis;
        }
    }

    /** A quest log entry (objectives as text). */
    @RecordComponents({
            // The component type is the raw List.class, since an annotation value cannot carry the
            // String element type.
            @RecordComponents$Value(name = "title", type = String.class),
            @RecordComponents$Value(name = "objectives", type = List.class),
    })
    @NestHost(CruxRpg.class)
    public static final class Quest extends J_L_Record {
        private final String title;
        private final List<String> objectives;

        // The list reference is kept as passed, not copied, so later changes to that list are seen
        // by objectives(), toString, hashCode and equals.
        public Quest(String title, List<String> objectives) {
            this.title = title;
            this.objectives = objectives;
        }

        @Override
        public final String toString() {
            return recordToString(this);
        }

        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(this, o);
        }

        public String title() { return title; }
        // The same stored list object is returned, so a caller who changes it changes this Quest's
        // equality and hash as well.
        public List<String> objectives() { return objectives; }

        private static String recordToString(Quest instance) {
            return "CruxRpg$Quest[" +
                "title=" + instance.title + ", " +
                "objectives=" + instance.objectives + "]";
        }

        // The result depends on the list's own hashCode, so two Quests with equal titles and equal
        // lists hash the same, and a null list counts as 0.
        private static int recordHashCode(Quest instance) {
            Object[] fields = new Object[2];
            fields[0] = instance.title;
            fields[1] = instance.objectives;
            return Arrays.hashCode(fields);
        }

        private static boolean recordEquals(Quest instance, Object other) {
            if (instance == other) {
                return true;
            }

            if (other == null || !(other instanceof Quest)) {
                return false;
            }

            Quest that = (Quest) other;
            // Objects.equals delegates to List.equals, so objectives match when they have the same
            // elements in the same order; two null lists also match.
            return Objects.equals(instance.title, that.title)
                    && Objects.equals(instance.objectives, that.objectives);
        }
    }

    /** A skill bound to a HUD hot-key, drawn with {@code icon}. */
    @RecordComponents({
            // All three components are Strings, in the order id, icon, key.
            @RecordComponents$Value(name = "id", type = String.class),
            @RecordComponents$Value(name = "icon", type = String.class),
            @RecordComponents$Value(name = "key", type = String.class),
    })
    @NestHost(CruxRpg.class)
    public static final class Skill extends J_L_Record {
        private final String id;
        private final String icon;
        private final String key;

        // Any of id, icon or key may be null; nothing here checks them.
        public Skill(String id, String icon, String key) {
            this.id = id;
            this.icon = icon;
            this.key = key;
        }

        @Override
        public final String toString() {
            return recordToString(this);
        }

        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(this, o);
        }

        public String id() { return id; }
        public String icon() { return icon; }
        public String key() { return key; }

        private static String recordToString(Skill instance) {
            return "CruxRpg$Skill[" +
                "id=" + instance.id + ", " +
                "icon=" + instance.icon + ", " +
                "key=" + instance.key + "]";
        }

        // With only three String slots, swapping icon and key between two skills usually changes
        // the hash, because each position gets a different power of 31.
        private static int recordHashCode(Skill instance) {
            Object[] fields = new Object[3];
            fields[0] = instance.id;
            fields[1] = instance.icon;
            fields[2] = instance.key;
            return Arrays.hashCode(fields);
        }

        private static boolean recordEquals(Skill instance, Object other) {
            if (instance == other) {
                return true;
            }

            if (other == null || !(other instanceof Skill)) {
                return false;
            }

            Skill that = (Skill) other;
            // Each string is compared with Objects.equals, so two skills with null keys count as
            // equal when id and icon also match.
            return Objects.equals(instance.id, that.id)
                    && Objects.equals(instance.icon, that.icon)
                    && Objects.equals(instance.key, that.key);
        }
    }

    /**
     * An AoE telegraph. {@code shape} is {@code "circle"} (uses {@code radius}),
     * {@code "cone"} (uses {@code radius}/{@code yaw}/{@code angle}) or {@code "line"}
     * (uses {@code yaw}/{@code length}/{@code width}).
     */
    @RecordComponents({
            // Twelve components in a fixed order; the three static factories below fill every one
            // of them, and the helpers read them in this order.
            @RecordComponents$Value(name = "id", type = String.class),
            @RecordComponents$Value(name = "shape", type = String.class),
            @RecordComponents$Value(name = "x", type = double.class),
            @RecordComponents$Value(name = "y", type = double.class),
            @RecordComponents$Value(name = "z", type = double.class),
            @RecordComponents$Value(name = "radius", type = float.class),
            @RecordComponents$Value(name = "yaw", type = float.class),
            @RecordComponents$Value(name = "angle", type = float.class),
            @RecordComponents$Value(name = "length", type = float.class),
            @RecordComponents$Value(name = "width", type = float.class),
            @RecordComponents$Value(name = "color", type = int.class),
            @RecordComponents$Value(name = "millis", type = long.class),
    })
    @NestHost(CruxRpg.class)
    public static final class Telegraph extends J_L_Record {
        private final String id;
        private final String shape;
        private final double x;
        private final double y;
        private final double z;
        private final float radius;
        private final float yaw;
        private final float angle;
        private final float length;
        private final float width;
        private final int color;
        private final long millis;

        // The shape string is stored unchecked, so values other than circle, cone or line are
        // accepted, and fields a shape does not use are kept exactly as given.
        public Telegraph(String id, String shape, double x, double y, double z,
                         float radius, float yaw, float angle,
                         float length, float width,
                         int color, long millis) {
            this.id = id;
            this.shape = shape;
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.yaw = yaw;
            this.angle = angle;
            this.length = length;
            this.width = width;
            this.color = color;
            this.millis = millis;
        }

        // Only radius is taken from the caller; yaw, angle, length and width are passed as 0f. For
        // example, circle("a", 0, 64, 0, 3f, c, 1000) gives radius 3.0 and zeros for the other
        // four.
        public static Telegraph circle(String id, double x, double y, double z,
                                       float radius, int color, long millis) {
            return new Telegraph(id, "circle", x, y, z, radius, 0f, 0f, 0f, 0f, color, millis);
        }

        // Radius, yaw and angle come from the caller, and length and width are set to 0f, so a
        // cone and a circle with the same position, radius, color and millis, yaw 0 and angle 0
        // differ only in shape.
        public static Telegraph cone(String id, double x, double y, double z,
                                     float radius, float yaw, float angle, int color, long millis) {
            return new Telegraph(id, "cone", x, y, z, radius, yaw, angle, 0f, 0f, color, millis);
        }

        /** A rectangle along {@code yaw}: {@code length} deep, {@code width} across. */
        public static Telegraph line(String id, double x, double y, double z,
                                     float yaw, float length, float width, int color, long millis) {
            // Here radius and angle are set to 0f while yaw, length and width come from the
            // caller, the reverse of the circle case.
            return new Telegraph(id, "line", x, y, z, 0f, yaw, 0f, length, width, color, millis);
        }

        @Override
        public final String toString() {
            return recordToString(this);
        }

        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(this, o);
        }

        public String id() { return id; }
        public String shape() { return shape; }
        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public float radius() { return radius; }
        public float yaw() { return yaw; }
        public float angle() { return angle; }
        public float length() { return length; }
        public float width() { return width; }
        public int color() { return color; }
        public long millis() { return millis; }

        private static String recordToString(Telegraph instance) {
            return "CruxRpg$Telegraph[" +
                "id=" + instance.id + ", " +
                "shape=" + instance.shape + ", " +
                "x=" + instance.x + ", " +
                "y=" + instance.y + ", " +
                "z=" + instance.z + ", " +
                "radius=" + instance.radius + ", " +
                "yaw=" + instance.yaw + ", " +
                "angle=" + instance.angle + ", " +
                "length=" + instance.length + ", " +
                "width=" + instance.width + ", " +
                "color=" + instance.color + ", " +
                "millis=" + instance.millis + "]";
        }

        // All twelve components, including the ones a given shape leaves at 0f, feed the hash, so
        // two telegraphs that differ only in an unused field still hash apart.
        private static int recordHashCode(Telegraph instance) {
            Object[] fields = new Object[12];
            fields[0] = instance.id;
            fields[1] = instance.shape;
            fields[2] = instance.x;
            fields[3] = instance.y;
            fields[4] = instance.z;
            fields[5] = instance.radius;
            fields[6] = instance.yaw;
            fields[7] = instance.angle;
            fields[8] = instance.length;
            fields[9] = instance.width;
            fields[10] = instance.color;
            fields[11] = instance.millis;
            return Arrays.hashCode(fields);
        }

        private static boolean recordEquals(Telegraph instance, Object other) {
            if (instance == other) {
                return true;
            }

            if (other == null || !(other instanceof Telegraph)) {
                return false;
            }

            Telegraph that = (Telegraph) other;
            // Strings are compared with Objects.equals and the ten primitives with ==; because
            // shape is part of the chain, equal geometry under different shape strings is not
            // equal.
            return Objects.equals(instance.id, that.id)
                    && Objects.equals(instance.shape, that.shape)
                    && instance.x == that.x
                    && instance.y == that.y
                    && instance.z == that.z
                    && instance.radius == that.radius
                    && instance.yaw == that.yaw
                    && instance.angle == that.angle
                    && instance.length == that.length
                    && instance.width == that.width
                    && instance.color == that.color
                    && instance.millis == that.millis;
        }
    }

    /** Placement of a HUD element group. */
    @RecordComponents({
            // Components keep the order group, enabled, x, y, scale in the annotation, the fields,
            // the constructor and all three helpers.
            @RecordComponents$Value(name = "group", type = String.class),
            @RecordComponents$Value(name = "enabled", type = boolean.class),
            @RecordComponents$Value(name = "x", type = float.class),
            @RecordComponents$Value(name = "y", type = float.class),
            @RecordComponents$Value(name = "scale", type = float.class),
    })
    @NestHost(CruxRpg.class)
    public static final class HudLayout extends J_L_Record {
        private final String group;
        private final boolean enabled;
        private final float x;
        private final float y;
        private final float scale;

        // Position and scale are stored as given; nothing bounds them, and a disabled layout still
        // keeps its values.
        public HudLayout(String group, boolean enabled, float x, float y, float scale) {
            this.group = group;
            this.enabled = enabled;
            this.x = x;
            this.y = y;
            this.scale = scale;
        }

        @Override
        public final String toString() {
            return recordToString(this);
        }

        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(this, o);
        }

        public String group() { return group; }
        public boolean enabled() { return enabled; }
        public float x() { return x; }
        public float y() { return y; }
        public float scale() { return scale; }

        private static String recordToString(HudLayout instance) {
            return "CruxRpg$HudLayout[" +
                "group=" + instance.group + ", " +
                "enabled=" + instance.enabled + ", " +
                "x=" + instance.x + ", " +
                "y=" + instance.y + ", " +
                "scale=" + instance.scale + "]";
        }

        // The boolean is boxed, so it contributes 1231 for true or 1237 for false; for a null
        // group, enabled true and x, y, scale all 0f the hash is 31 * 1 + 0 = 31, then 31 * 31 +
        // 1231 = 2192, then 2192 multiplied by 31 three more times.
        private static int recordHashCode(HudLayout instance) {
            Object[] fields = new Object[5];
            fields[0] = instance.group;
            fields[1] = instance.enabled;
            fields[2] = instance.x;
            fields[3] = instance.y;
            fields[4] = instance.scale;
            return Arrays.hashCode(fields);
        }

        private static boolean recordEquals(HudLayout instance, Object other) {
            if (instance == other) {
                return true;
            }

            if (other == null || !(other instanceof HudLayout)) {
                return false;
            }

            HudLayout that = (HudLayout) other;
            // The group string uses Objects.equals and the boolean and three floats use ==; a
            // layout's enabled flag alone can make two layouts unequal.
            return Objects.equals(instance.group, that.group)
                    && instance.enabled == that.enabled
                    && instance.x == that.x
                    && instance.y == that.y
                    && instance.scale == that.scale;
        }
    }

    /** Tooltip options: rarity display, item comparison and color overrides. */
    @RecordComponents({
            // The colors component is the raw Map.class; its String keys and Integer values appear
            // only in the field and constructor types.
            @RecordComponents$Value(name = "rarity", type = boolean.class),
            @RecordComponents$Value(name = "compare", type = boolean.class),
            @RecordComponents$Value(name = "colors", type = Map.class),
    })
    @NestHost(CruxRpg.class)
    public static final class Tooltips extends J_L_Record {
        private final boolean rarity;
        private final boolean compare;
        private final Map<String, Integer> colors;

        // The colors map is stored by reference without a copy, so changes made later through that
        // reference are seen by colors(), hashCode and equals.
        public Tooltips(boolean rarity, boolean compare, Map<String, Integer> colors) {
            this.rarity = rarity;
            this.compare = compare;
            this.colors = colors;
        }

        /** Rarity on, no color overrides. */
        public static Tooltips of(boolean compare) {
            // Passes true for rarity, the caller's compare flag, and the map returned by
            // J_U_Map.of() with no arguments as colors.
            return new Tooltips(true, compare, J_U_Map.of());
        }

        @Override
        public final String toString() {
            return recordToString(this);
        }

        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(this, o);
        }

        public boolean rarity() { return rarity; }
        public boolean compare() { return compare; }
        public Map<String, Integer> colors() { return colors; }

        private static String recordToString(Tooltips instance) {
            return "CruxRpg$Tooltips[" +
                "rarity=" + instance.rarity + ", " +
                "compare=" + instance.compare + ", " +
                "colors=" + instance.colors + "]";
        }

        // For rarity true, compare false and null colors the fold gives 31 + 1231 = 1262, then
        // 1262 * 31 + 1237 = 40359, then 40359 * 31 + 0 = 1251129.
        private static int recordHashCode(Tooltips instance) {
            Object[] fields = new Object[3];
            fields[0] = instance.rarity;
            fields[1] = instance.compare;
            fields[2] = instance.colors;
            return Arrays.hashCode(fields);
        }

        private static boolean recordEquals(Tooltips instance, Object other) {
            if (instance == other) {
                return true;
            }

            if (other == null || !(other instanceof Tooltips)) {
                return false;
            }

            Tooltips that = (Tooltips) other;
            // The two flags are compared first with ==, so a mismatch there returns before the
            // map's equals is called.
            return instance.rarity == that.rarity
                    && instance.compare == that.compare
                    && Objects.equals(instance.colors, that.colors);
        }
    }

    /** A chat tab: which messages it {@code match}es and where its input is {@code send}. */
    @RecordComponents({
            // Four String components in the order id, label, match, send, which the constructor
            // and helpers follow.
            @RecordComponents$Value(name = "id", type = String.class),
            @RecordComponents$Value(name = "label", type = String.class),
            @RecordComponents$Value(name = "match", type = String.class),
            @RecordComponents$Value(name = "send", type = String.class),
    })
    @NestHost(CruxRpg.class)
    public static final class ChatTab extends J_L_Record {
        private final String id;
        private final String label;
        private final String match;
        private final String send;

        // None of the four strings is checked, so a tab may be built with null or empty match and
        // send values.
        public ChatTab(String id, String label, String match, String send) {
            this.id = id;
            this.label = label;
            this.match = match;
            this.send = send;
        }

        @Override
        public final String toString() {
            return recordToString(this);
        }

        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(this, o);
        }

        public String id() { return id; }
        public String label() { return label; }
        public String match() { return match; }
        public String send() { return send; }

        private static String recordToString(ChatTab instance) {
            return "CruxRpg$ChatTab[" +
                "id=" + instance.id + ", " +
                "label=" + instance.label + ", " +
                "match=" + instance.match + ", " +
                "send=" + instance.send + "]";
        }

        // Each of the four strings fills one slot in order, and a null string adds 0 at its
        // position.
        private static int recordHashCode(ChatTab instance) {
            Object[] fields = new Object[4];
            fields[0] = instance.id;
            fields[1] = instance.label;
            fields[2] = instance.match;
            fields[3] = instance.send;
            return Arrays.hashCode(fields);
        }

        private static boolean recordEquals(ChatTab instance, Object other) {
            if (instance == other) {
                return true;
            }

            if (other == null || !(other instanceof ChatTab)) {
                return false;
            }

            ChatTab that = (ChatTab) other;
            // All four strings must match through Objects.equals, so tabs with the same id but a
            // different label are not equal.
            return Objects.equals(instance.id, that.id)
                    && Objects.equals(instance.label, that.label)
                    && Objects.equals(instance.match, that.match)
                    && Objects.equals(instance.send, that.send);
        }
    }
}
