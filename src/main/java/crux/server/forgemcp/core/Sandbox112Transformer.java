/*
 * Rewrites the bytecode of selected game classes as they load, so that chunk generation,
 * population, chunk lookup, block edits, ticks, structure and tree generation, and liquid updates
 * call static methods on DecoSandbox112. transform picks classes by their transformed name and
 * returns any other class unchanged. For a matching method it wraps the method's visitor in one of
 * the nested MethodVisitor adapters, matching both the SRG and the readable method names. Most
 * adapters only add hook calls or a guarded early return; Quiet and GetChunk also change a value
 * the original code uses. Any failure while rewriting logs the class name and returns the original
 * bytes.
 */
package crux.server.forgemcp.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class Sandbox112Transformer implements IClassTransformer {
    private static final String CHUNK = "net/minecraft/world/chunk/Chunk";
    private static final String HOOK = "crux/server/forgemcp/DecoSandbox112";

    @Override
    public byte[] transform(String name, String transformed, byte[] bytes) {
        // A null byte array is passed through as null rather than parsed.
        if (bytes == null) return null;
        boolean chunk = "net.minecraft.world.chunk.Chunk".equals(transformed);
        boolean world = "net.minecraft.world.World".equals(transformed);
        boolean gen = "net.minecraft.world.gen.ChunkProviderServer".equals(transformed);
        boolean tree = "net.minecraft.world.gen.feature.WorldGenBigTree".equals(transformed);
        boolean structure = "net.minecraft.world.gen.structure.StructureStart".equals(transformed);
        boolean server = "net.minecraft.world.WorldServer".equals(transformed);
        boolean liquid = "net.minecraft.block.BlockDynamicLiquid".equals(transformed)
                || "net.minecraft.block.BlockStaticLiquid".equals(transformed);
        // The early return keeps every other class untouched and unparsed.
        if (!chunk && !world && !gen && !liquid && !server && !structure && !tree) return bytes;
        try {
            ClassReader reader = new ClassReader(bytes);
            // Passing the reader lets unchanged methods be copied as-is, and COMPUTE_MAXS
            // recomputes stack and local sizes for the inserted instructions. Frames are not
            // recomputed, which is why NoTick and StructGen emit their own F_SAME frame after the
            // branch they insert.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            reader.accept(new ClassVisitor(Opcodes.ASM5, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] thrown) {
                    MethodVisitor visitor = super.visitMethod(access, method, desc, signature, thrown);
                    // The checks run in order and each returns, so a method gets at most one
                    // adapter; both name and descriptor must match except in the liquid and
                    // ChunkProviderServer cases.
                    if (tree && ("func_180709_b".equals(method) || "generate".equals(method))
                            && ("(Lnet/minecraft/world/World;Ljava/util/Random;Lnet/minecraft/util/math/BlockPos;)Z".equals(desc)))
                        return new BigTree(visitor);
                    if (structure && ("func_75068_a".equals(method) || "generateStructure".equals(method))
                            && ("(Lnet/minecraft/world/World;Ljava/util/Random;Lnet/minecraft/world/gen/structure/StructureBoundingBox;)V".equals(desc)))
                        return new StructGen(visitor);
                    if (server && ("func_175654_a".equals(method) || "updateBlockTick".equals(method))
                            && "(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/Block;II)V".equals(desc))
                        return new NoTick(visitor, 2);
                    // Liquid methods are matched by name alone, so every overload with one of
                    // these names is rewritten.
                    if (liquid && ("func_180690_f".equals(method) || "placeStaticBlock".equals(method)
                                    || "func_176370_f".equals(method) || "updateLiquid".equals(method)))
                        return new Quiet(visitor, "net/minecraft/world/World", "setBlockState", "func_180501_a");
                    if (chunk && ("func_186034_a".equals(method) || "populate".equals(method))
                            && "(Lnet/minecraft/world/gen/IChunkGenerator;)V".equals(desc))
                        return new Populate(visitor);
                    if (chunk && ("func_177436_a".equals(method) || "setBlockState".equals(method))
                            && "(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/state/IBlockState;)Lnet/minecraft/block/state/IBlockState;".equals(desc))
                        return new Edit(visitor);
                    // The grouping reads as server && (updateBlocks with ()V || tickUpdates with
                    // (Z)Z), so both methods get Ticking only on WorldServer.
                    if ((server && (("func_147456_g".equals(method) || "updateBlocks".equals(method)) && "()V".equals(desc)
                            || ("func_72955_a".equals(method) || "tickUpdates".equals(method)) && "(Z)Z".equals(desc))))
                        return new Ticking(visitor);
                    if (world && ("func_72964_e".equals(method) || "getChunk".equals(method))
                            && "(II)Lnet/minecraft/world/chunk/Chunk;".equals(desc))
                        return new GetChunk(visitor);
                    // Every non-static method of ChunkProviderServer, constructors included, gets
                    // Generate, which only changes matching call sites.
                    if (gen && (access & Opcodes.ACC_STATIC) == 0) return new Generate(visitor);
                    return visitor;
                }
            }, 0);
            return writer.toByteArray();
        } catch (Throwable t) { System.err.println(TRANSFORM_ERROR_MESSAGE + transformed + ' ' + t); return bytes; }
    }
    private static final String TRANSFORM_ERROR_MESSAGE = "[Crux] sandbox112 transform ";

    /**
     * Brackets each interface call to IChunkGenerator's (II)Chunk generation method with genBefore
     * and genAfter. If the call throws, genAfter is not reached, since no exception handler is
     * added.
     */
    static final class Generate extends MethodVisitor {
        Generate(MethodVisitor visitor) { super(Opcodes.ASM5, visitor); }
        @Override
        public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean iface) {
            boolean call = opcode == Opcodes.INVOKEINTERFACE && "net/minecraft/world/gen/IChunkGenerator".equals(owner)
                    && "(II)Lnet/minecraft/world/chunk/Chunk;".equals(desc)
                    && ("func_185932_a".equals(method) || "generateChunk".equals(method));
            if (call) mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "genBefore", "()V", false);
            mv.visitMethodInsn(opcode, owner, method, desc, iface);
            if (call) mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "genAfter", "()V", false);
        }
    }

    /**
     * Calls begin(local 0) just before the IChunkGenerator populate(II)V call and marks the region
     * open. It calls end right after the next GameRegistry.generateWorld call or, if still open,
     * before the next RETURN or ATHROW. open follows the order in which instructions are visited,
     * not control flow.
     */
    static final class Populate extends MethodVisitor {
        private boolean open;
        Populate(MethodVisitor visitor) { super(Opcodes.ASM5, visitor); }
        @Override
        public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean iface) {
            boolean custom = opcode == Opcodes.INVOKEINTERFACE && "net/minecraft/world/gen/IChunkGenerator".equals(owner)
                    && "(II)V".equals(desc) && ("func_185931_b".equals(method) || "populate".equals(method));
            // Only counted while open, so a generateWorld call that comes before the populate call
            // leaves the bytecode unchanged.
            boolean forge = open && opcode == Opcodes.INVOKESTATIC
                    && "net/minecraftforge/fml/common/registry/GameRegistry".equals(owner) && "generateWorld".equals(method);
            if (custom) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "begin", "(Ljava/lang/Object;)V", false);
            }
            mv.visitMethodInsn(opcode, owner, method, desc, iface);
            if (custom) open = true;
            if (forge) {
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "end", "()V", false);
                open = false;
            }
        }
        @Override
        public void visitInsn(int opcode) {
            // Closing here keeps begin and end paired when generateWorld never follows the
            // populate call in visit order.
            if (open && (opcode == Opcodes.RETURN || opcode == Opcodes.ATHROW)) {
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "end", "()V", false);
                open = false;
            }
            super.visitInsn(opcode);
        }
    }

    /**
     * Calls tickIn on entry and tickOut before each return and each explicit throw. IRETURN
     * through RETURN covers all typed return opcodes, so this works for both the void and the
     * boolean method. Exceptions thrown by callees leave without tickOut.
     */
    static final class Ticking extends MethodVisitor {
        Ticking(MethodVisitor visitor) { super(Opcodes.ASM5, visitor); }
        @Override public void visitCode() { super.visitCode(); mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "tickIn", "()V", false); }
        @Override public void visitInsn(int opcode) {
            if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) || opcode == Opcodes.ATHROW)
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "tickOut", "()V", false);
            super.visitInsn(opcode);
        }
    }

    /** Replaces a constant flags argument of 2 directly before a setBlockState call with the hook's value. */
    static final class Quiet extends MethodVisitor {
        private final String owner, name, srg;
        /**
         * True while an ICONST_2 has been held back instead of emitted; the next instruction
         * decides whether it is replaced or written out unchanged.
         */
        private boolean two;
        Quiet(MethodVisitor visitor, String owner, String name, String srg) {
            super(Opcodes.ASM5, visitor); this.owner = owner; this.name = name; this.srg = srg;
        }
        /**
         * The flush comes first so that two ICONST_2 in a row emit the earlier one and hold the
         * later one.
         */
        @Override public void visitInsn(int opcode) { flush(); if (opcode == Opcodes.ICONST_2) two = true; else super.visitInsn(opcode); }
        @Override public void visitMethodInsn(int opcode, String insnOwner, String method, String desc, boolean iface) {
            // The target must be an INVOKEVIRTUAL on exactly the configured owner, here World,
            // under either name. Any other call first writes out the held constant.
            if (two && opcode == Opcodes.INVOKEVIRTUAL && insnOwner.equals(owner) && (method.equals(name) || method.equals(srg))) {
                two = false;
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "quietLiquid", "()I", false);
            } else flush();
            super.visitMethodInsn(opcode, insnOwner, method, desc, iface);
        }
        @Override public void visitVarInsn(int opcode, int var) { flush(); super.visitVarInsn(opcode, var); }
        @Override public void visitFieldInsn(int opcode, String insnOwner, String field, String desc) { flush(); super.visitFieldInsn(opcode, insnOwner, field, desc); }
        @Override public void visitTypeInsn(int opcode, String type) { flush(); super.visitTypeInsn(opcode, type); }
        @Override public void visitIntInsn(int opcode, int operand) { flush(); super.visitIntInsn(opcode, operand); }
        @Override public void visitJumpInsn(int opcode, Label label) { flush(); super.visitJumpInsn(opcode, label); }
        @Override public void visitLabel(Label label) { flush(); super.visitLabel(label); }
        @Override public void visitLdcInsn(Object value) { flush(); super.visitLdcInsn(value); }
        @Override public void visitIincInsn(int var, int increment) { flush(); super.visitIincInsn(var, increment); }
        @Override public void visitFrame(int type, int locals, Object[] local, int stack, Object[] items) { flush(); super.visitFrame(type, locals, local, stack, items); }
        @Override public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) { flush(); super.visitTableSwitchInsn(min, max, dflt, labels); }
        @Override public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) { flush(); super.visitLookupSwitchInsn(dflt, keys, labels); }
        @Override public void visitMultiANewArrayInsn(String desc, int dims) { flush(); super.visitMultiANewArrayInsn(desc, dims); }
        /**
         * Instructions that none of these overrides catch, such as line numbers, neither flush nor
         * replace a held constant.
         */
        @Override public void visitMaxs(int stack, int locals) { flush(); super.visitMaxs(stack, locals); }
        private void flush() { if (two) { two = false; super.visitInsn(Opcodes.ICONST_2); } }
    }

    /**
     * Before every ARETURN, the chunk being returned stays on the stack and this, x and z are
     * pushed after it. The hook's chunk(result, this, x, z) then returns the chunk actually handed
     * to the caller. For example, getChunk(3, -2) returns whatever chunk(c, world, 3, -2) yields,
     * cast back to Chunk.
     */
    static final class GetChunk extends MethodVisitor {
        GetChunk(MethodVisitor visitor) { super(Opcodes.ASM5, visitor); }
        @Override public void visitInsn(int opcode) {
            if (opcode == Opcodes.ARETURN) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                mv.visitVarInsn(Opcodes.ILOAD, 2);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "chunk",
                        "(Ljava/lang/Object;Ljava/lang/Object;II)Ljava/lang/Object;", false);
                mv.visitTypeInsn(Opcodes.CHECKCAST, CHUNK);
            }
            super.visitInsn(opcode);
        }
    }

    /**
     * Calls edit(this, pos) at entry, before any of setBlockState's own code; the hook returns
     * nothing, so it can observe but not veto the change.
     */
    static final class Edit extends MethodVisitor {
        Edit(MethodVisitor visitor) { super(Opcodes.ASM5, visitor); }
        @Override public void visitCode() {
            super.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "edit", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
        }
    }

    /**
     * At entry it calls noTick(this, local 1, local blockLocal) and returns at once if the result
     * is true. With blockLocal 2, updateBlockTick(BlockPos, Block, int, int) passes the position
     * and the block.
     */
    static final class NoTick extends MethodVisitor {
        private final int blockLocal;
        NoTick(MethodVisitor visitor, int blockLocal) { super(Opcodes.ASM5, visitor); this.blockLocal = blockLocal; }
        @Override public void visitCode() {
            super.visitCode();
            Label go = new Label();
            mv.visitVarInsn(Opcodes.ALOAD, 0); mv.visitVarInsn(Opcodes.ALOAD, 1); mv.visitVarInsn(Opcodes.ALOAD, blockLocal);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "noTick",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z", false);
            mv.visitJumpInsn(Opcodes.IFEQ, go);
            mv.visitInsn(Opcodes.RETURN);
            // The label marks the join point after the early return, and the F_SAME frame there is
            // needed because frames are not computed by the writer.
            mv.visitLabel(go); mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        }
    }

    /**
     * Passes locals 0 to 3 (this, then the World, Random and StructureBoundingBox arguments) to
     * structGen at entry; true makes the void method return before generating anything.
     */
    static final class StructGen extends MethodVisitor {
        StructGen(MethodVisitor visitor) { super(Opcodes.ASM5, visitor); }
        @Override public void visitCode() {
            super.visitCode();
            Label go = new Label();
            for (int i = 0; i <= 3; i++) mv.visitVarInsn(Opcodes.ALOAD, i);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "structGen",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z", false);
            mv.visitJumpInsn(Opcodes.IFEQ, go);
            mv.visitInsn(Opcodes.RETURN);
            mv.visitLabel(go); mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        }
    }

    /**
     * Calls bigTree(this) at entry. The hook's result is void, so tree generation always
     * continues.
     */
    static final class BigTree extends MethodVisitor {
        BigTree(MethodVisitor visitor) { super(Opcodes.ASM5, visitor); }
        @Override public void visitCode() {
            super.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "bigTree", "(Ljava/lang/Object;)V", false);
        }
    }
}
