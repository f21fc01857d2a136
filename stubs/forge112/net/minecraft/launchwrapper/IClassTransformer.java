// Stand-in for LaunchWrapper's IClassTransformer (Forge 1.12 coremods): rewrites a class's bytes as it loads.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
