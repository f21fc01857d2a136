// Stand-in for Minecraft's ObjectiveCriteria.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy");

    private final String name;

    public ObjectiveCriteria(String name) { this.name = name; }

    public String getName() { return name; }
    /**
     * Always INTEGER here, while in Minecraft the health criterion defaults to HEARTS.
     */
    public RenderType getDefaultRenderType() { return RenderType.INTEGER; }

    public enum RenderType { INTEGER, HEARTS }
}
