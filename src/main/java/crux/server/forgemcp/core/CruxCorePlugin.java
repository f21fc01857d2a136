/*
 * Lists Sync112Transformer and then Sandbox112Transformer as FML's ASM transformers, giving them
 * by class name so that FML loads them itself. The other hooks return null or do nothing, so no
 * mod container, setup class or access transformer is added.
 */
package crux.server.forgemcp.core;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

import java.util.Map;

/** Hands the 1.12 class transformers to FML; the jar's FMLCorePlugin manifest entry names this class. */
public final class CruxCorePlugin implements IFMLLoadingPlugin {
    @Override
    public String[] getASMTransformerClass() {
        return new String[] {Sync112Transformer.class.getName(), Sandbox112Transformer.class.getName()};
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
