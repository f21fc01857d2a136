// Stand-in for FML's IFMLLoadingPlugin (Forge 1.12 coremods): the class a jar's FMLCorePlugin entry names.
package net.minecraftforge.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin {
    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);

    String getAccessTransformerClass();
}
