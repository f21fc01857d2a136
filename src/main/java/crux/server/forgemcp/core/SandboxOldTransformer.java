/*
 * Rewrites the bytecode of a fixed set of Minecraft classes as the launch wrapper loads them,
 * splicing calls to static methods on HOOK into chosen methods. transform picks the classes by
 * transformed name. A single ClassVisitor pass then matches each method by its SRG or MCP name
 * plus its descriptor, and wraps that method's MethodVisitor in one of the nested visitors. Each
 * nested visitor adds instructions at method entry, around particular call sites, or just before
 * return and throw opcodes. Several entry visitors return early when the hook reports true or a
 * non-null object. Stack map frames are not recomputed, so the injected branches write their own
 * frames.
 */
package crux.server.forgemcp.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 把 DecoSandbox189 的静态钩子织入原版世界生成、区块、光照、方块更新与液体相关方法。
 * 同时匹配 SRG 名与 MCP 名；变换失败时打印错误并原样返回字节码。
 */
public final class SandboxOldTransformer implements IClassTransformer {
    /**
     * Internal name of the class that owns every static hook the visitors call. Each hook must
     * exist there with the exact descriptor written at its call site, or the woven class fails
     * with a linkage error when that call runs.
     */
    private static final String HOOK = "crux/server/forgemcp/DecoSandbox189";
    private static final String CHUNK = "net/minecraft/world/chunk/Chunk";
    private static final String ICP = "net/minecraft/world/chunk/IChunkProvider";
    /**
     * Shared by three matches: ChunkProviderGenerate.populate, ChunkProviderServer.populate, and
     * the IChunkProvider.populate call site that Populate looks for.
     */
    private static final String POP = "(Lnet/minecraft/world/chunk/IChunkProvider;II)V";
    private static final String TICK =
            "(Lnet/minecraft/util/BlockPos;Lnet/minecraft/block/Block;II)V";
    private static final String LIGHT =
            "(Lnet/minecraft/world/EnumSkyBlock;Lnet/minecraft/util/BlockPos;)Z";
    /** 探针：以 -Dcrux.srvtest=true 打开，只在此时改写 Chunk 的探针方法。 */
    private static final boolean PROBE = Boolean.getBoolean("crux.srvtest");

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // A null buffer means there is no class file to rewrite, so null goes straight back.
        if (bytes == null) {
            return null;
        }
        boolean world = "net.minecraft.world.World".equals(transformedName);
        boolean provider = "net.minecraft.world.gen.ChunkProviderServer".equals(transformedName);
        boolean chunkCls = "net.minecraft.world.chunk.Chunk".equals(transformedName);
        // Chunk's probe methods are rewritten only when the system property is set, but chunkCls
        // alone still lets Chunk into the pass so setBlockState gets Edit.
        boolean chunk = PROBE && chunkCls;
        boolean bigtree = "net.minecraft.world.gen.feature.WorldGenBigTree".equals(transformedName);
        boolean overGen = "net.minecraft.world.gen.ChunkProviderGenerate".equals(transformedName);
        boolean sstart = "net.minecraft.world.gen.structure.StructureStart".equals(transformedName);
        boolean wserver = "net.minecraft.world.WorldServer".equals(transformedName);
        boolean liquid = "net.minecraft.block.BlockDynamicLiquid".equals(transformedName)
                || "net.minecraft.block.BlockStaticLiquid".equals(transformedName);
        // Any other class is returned without parsing. chunk needs no term here because it implies
        // chunkCls.
        if (!world && !provider && !chunkCls && !liquid && !wserver && !sstart && !bigtree && !overGen) {
            return bytes;
        }
        try {
            ClassReader r = new ClassReader(bytes);
            // Passing the reader lets the writer reuse the constant pool. COMPUTE_MAXS recomputes
            // stack and local sizes for the added instructions but not stack map frames, which is
            // why the head-injecting visitors call visitFrame themselves.
            ClassWriter w = new ClassWriter(r, ClassWriter.COMPUTE_MAXS);
            // Flags 0 keeps frames compressed. An F_SAME frame inserted at the head equals the
            // implicit initial frame, so the original first frame, encoded as a delta from that
            // initial frame, still decodes the same.
            r.accept(new ClassVisitor(Opcodes.ASM5, w) {
                @Override
                public MethodVisitor visitMethod(int acc, String m, String desc, String sig, String[] ex) {
                    // The writer's visitor is fetched first, and each match below returns a
                    // wrapper around it. Matches are tested in order and the first one wins, so
                    // chunkExists gets Exists only and is never also wrapped by Generate.
                    MethodVisitor mv = super.visitMethod(acc, m, desc, sig, ex);
                    if (overGen && ("func_73154_d".equals(m) || "provideChunk".equals(m))
                            && "(II)Lnet/minecraft/world/chunk/Chunk;".equals(desc)) {
                        return new GenHead(mv);
                    }
                    if (overGen && ("func_73153_a".equals(m) || "populate".equals(m)) && POP.equals(desc)) {
                        return new PopSkip(mv);
                    }
                    if (bigtree && ("func_180709_b".equals(m) || "generate".equals(m))
                            && "(Lnet/minecraft/world/World;Ljava/util/Random;Lnet/minecraft/util/BlockPos;)Z"
                            .equals(desc)) {
                        return new BigTree(mv);
                    }
                    if (sstart && ("func_75068_a".equals(m) || "generateStructure".equals(m))
                            && "(Lnet/minecraft/world/World;Ljava/util/Random;Lnet/minecraft/world/gen/structure/StructureBoundingBox;)V"
                            .equals(desc)) {
                        return new StructGen(mv);
                    }
                    if (wserver && ("func_175654_a".equals(m) || "updateBlockTick".equals(m)) && TICK.equals(desc)) {
                        return new NoTick(mv);
                    }
                    if (wserver && (("func_147456_g".equals(m) || "updateBlocks".equals(m)) && "()V".equals(desc)
                            || ("func_72955_a".equals(m) || "tickUpdates".equals(m)) && "(Z)Z".equals(desc))) {
                        return new Ticking(mv);
                    }
                    // Liquid methods are matched by name alone, with any descriptor, and only
                    // calls to World.setBlockState inside them are affected.
                    if (liquid && ("func_180690_f".equals(m) || "placeStaticBlock".equals(m)
                            || "func_176370_f".equals(m) || "updateLiquid".equals(m))) {
                        return new Quiet(mv, "net/minecraft/world/World", "setBlockState", "func_180501_a");
                    }
                    if (world && ("func_72964_e".equals(m) || "getChunkFromChunkCoords".equals(m))
                            && "(II)Lnet/minecraft/world/chunk/Chunk;".equals(desc)) {
                        return new GetChunk(mv);
                    }
                    if (world && ("func_180500_c".equals(m) || "checkLightFor".equals(m)) && LIGHT.equals(desc)) {
                        return new NoLight(mv);
                    }
                    if (chunkCls && ("func_177436_a".equals(m) || "setBlockState".equals(m))
                            && "(Lnet/minecraft/util/BlockPos;Lnet/minecraft/block/state/IBlockState;)Lnet/minecraft/block/state/IBlockState;"
                            .equals(desc)) {
                        return new Edit(mv);
                    }
                    // The probe methods are matched by SRG name only.
                    if (chunk && "func_150809_p".equals(m) && "()V".equals(desc)) {
                        return new Probe(mv, "lp0", "lp1");
                    }
                    if (chunk && "func_150811_f".equals(m) && "(II)Z".equals(desc)) {
                        return new Probe(mv, null, "col");
                    }
                    if (provider && ("func_73149_a".equals(m) || "chunkExists".equals(m)) && "(II)Z".equals(desc)) {
                        return new Exists(mv);
                    }
                    // Every other instance method of ChunkProviderServer, constructors included,
                    // gets Generate. populate is also wrapped by Populate on the outside, so
                    // Populate sees each instruction first; its own injected calls then pass
                    // through Generate, which reacts only to provideChunk.
                    if (provider && (acc & Opcodes.ACC_STATIC) == 0) {
                        mv = new Generate(mv);
                        if (("func_73153_a".equals(m) || "populate".equals(m)) && POP.equals(desc)) {
                            mv = new Populate(mv);
                        }
                    }
                    return mv;
                }
            }, 0);
            return w.toByteArray();
        } catch (Throwable t) {
            System.err.println("[Crux] sandbox transform " + transformedName + " " + t);
            return bytes;
        }
    }

    /** 把 setBlockState 调用前的 flags 常量 2 换成 DecoSandbox189.quietLiquid() 的返回值。 */
    static final class Quiet extends MethodVisitor {
        private final String owner;
        private final String name;
        private final String srg;
        /**
         * Set when an ICONST_2 has been seen but not yet written. The constant is held back until
         * the next instruction shows whether it is the flags argument of the target call.
         */
        private boolean two;

        Quiet(MethodVisitor mv, String owner, String name, String srg) {
            super(Opcodes.ASM5, mv);
            this.owner = owner;
            this.name = name;
            this.srg = srg;
        }

        /**
         * Writes the held-back ICONST_2, if any, so it reaches the output in its original place,
         * before whatever instruction comes next.
         */
        private void flush() {
            if (two) {
                two = false;
                super.visitInsn(Opcodes.ICONST_2);
            }
        }

        @Override
        public void visitInsn(int op) {
            // A pending 2 is flushed before this instruction, so two ICONST_2 in a row emit the
            // first and hold the second.
            flush();
            if (op == Opcodes.ICONST_2) {
                two = true;
                return;
            }
            super.visitInsn(op);
        }

        @Override
        public void visitMethodInsn(int op, String ow, String m, String desc, boolean itf) {
            if (two && op == Opcodes.INVOKEVIRTUAL && ow.equals(owner)
                    && (m.equals(name) || m.equals(srg))) {
                two = false;
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "quietLiquid", "()I", false);
            } else {
                flush();
            }
            // The original call is written in both branches, whether or not the flags were
            // replaced.
            super.visitMethodInsn(op, ow, m, desc, itf);
        }

        @Override
        public void visitVarInsn(int op, int v) {
            // Each instruction kind overridden from here on flushes first. A held 2 is therefore
            // replaced only when the next of these visits is the matching call.
            flush();
            super.visitVarInsn(op, v);
        }

        @Override
        public void visitFieldInsn(int op, String o, String n, String d) {
            flush();
            super.visitFieldInsn(op, o, n, d);
        }

        @Override
        public void visitTypeInsn(int op, String t) {
            flush();
            super.visitTypeInsn(op, t);
        }

        @Override
        public void visitIntInsn(int op, int v) {
            flush();
            super.visitIntInsn(op, v);
        }

        @Override
        public void visitJumpInsn(int op, Label l) {
            flush();
            super.visitJumpInsn(op, l);
        }

        @Override
        public void visitLabel(Label l) {
            flush();
            super.visitLabel(l);
        }

        @Override
        public void visitLdcInsn(Object c) {
            flush();
            super.visitLdcInsn(c);
        }

        @Override
        public void visitIincInsn(int v, int n) {
            flush();
            super.visitIincInsn(v, n);
        }

        @Override
        public void visitFrame(int t, int nl, Object[] l, int ns, Object[] s) {
            flush();
            super.visitFrame(t, nl, l, ns, s);
        }

        @Override
        public void visitTableSwitchInsn(int a, int b, Label d, Label... ls) {
            flush();
            super.visitTableSwitchInsn(a, b, d, ls);
        }

        @Override
        public void visitLookupSwitchInsn(Label d, int[] k, Label[] ls) {
            flush();
            super.visitLookupSwitchInsn(d, k, ls);
        }

        @Override
        public void visitMultiANewArrayInsn(String d, int n) {
            flush();
            super.visitMultiANewArrayInsn(d, n);
        }

        @Override
        public void visitMaxs(int s, int l) {
            // A 2 still pending at the end of the code is written before the method's sizes are
            // given.
            flush();
            super.visitMaxs(s, l);
        }
    }

    /** Chunk.func_177436_a/setBlockState(BlockPos,IBlockState)IBlockState 头插 DecoSandbox189.edit。 */
    static final class Edit extends MethodVisitor {
        Edit(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // Pushes this (the Chunk) and slot 1, the BlockPos; the new state in slot 2 is not
            // passed. edit returns void, so the stack is empty again before the original body
            // starts.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitVarInsn(Opcodes.ALOAD, 1);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "edit",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
        }
    }

    /** 探针：入口调 in 钩子（可为空），返回前把 this 或布尔返回值交给 out 钩子。 */
    static final class Probe extends MethodVisitor {
        /**
         * Name of the hook called with no arguments at entry; null skips the entry call.
         */
        private final String in;
        private final String out;

        Probe(MethodVisitor mv, String in, String out) {
            super(Opcodes.ASM5, mv);
            this.in = in;
            this.out = out;
        }

        @Override
        public void visitCode() {
            super.visitCode();
            if (in != null) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, in, "()V", false);
            }
        }

        @Override
        public void visitInsn(int op) {
            // For a void method, this is passed before each RETURN; for func_150809_p that means
            // lp1 receives the Chunk.
            if (op == Opcodes.RETURN) {
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, out,
                        "(Ljava/lang/Object;)V", false);
            } else if (op == Opcodes.IRETURN) {
                // For a boolean method, the result is duplicated so the hook consumes one copy and
                // IRETURN still has the other. Other return opcodes pass through unchanged.
                super.visitInsn(Opcodes.DUP);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, out, "(Z)V", false);
            }
            super.visitInsn(op);
        }
    }

    /** World.checkLightFor(EnumSkyBlock,BlockPos)Z 头条件：noLight 为真时直接 return true。 */
    static final class NoLight extends MethodVisitor {
        NoLight(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            Label go = new Label();
            super.visitVarInsn(Opcodes.ALOAD, 0);
            // noLight receives only this; the light type and position are not passed.
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "noLight",
                    "(Ljava/lang/Object;)Z", false);
            // IFEQ jumps to the original body when the hook returns false (0). On true the method
            // returns 1 at once and skips the light check.
            super.visitJumpInsn(Opcodes.IFEQ, go);
            super.visitInsn(Opcodes.ICONST_1);
            super.visitInsn(Opcodes.IRETURN);
            super.visitLabel(go);
            // The branch target needs a frame. F_SAME states the entry locals and an empty stack,
            // which holds because IFEQ consumed the hook's result.
            super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        }
    }

    /** WorldServer.updateBlockTick(BlockPos,Block,int,int)V 头条件：noTick 为真时直接 return。 */
    static final class NoTick extends MethodVisitor {
        NoTick(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            Label go = new Label();
            // Passes slots 0 to 2: this, the BlockPos and the Block. The two int arguments in
            // slots 3 and 4 are not passed.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitVarInsn(Opcodes.ALOAD, 1);
            super.visitVarInsn(Opcodes.ALOAD, 2);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "noTick",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z", false);
            super.visitJumpInsn(Opcodes.IFEQ, go);
            super.visitInsn(Opcodes.RETURN);
            super.visitLabel(go);
            super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        }
    }

    /** WorldServer.updateBlocks / tickUpdates：入口调 tickIn，每个出口（含 throw）调 tickOut。 */
    static final class Ticking extends MethodVisitor {
        Ticking(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "tickIn", "()V", false);
        }

        @Override
        public void visitInsn(int op) {
            // IRETURN through RETURN are the six contiguous return opcodes, so this covers both
            // the void updateBlocks and the boolean tickUpdates. An ATHROW in this body triggers
            // tickOut even if a local handler catches it. An exception from a callee that leaves
            // without an ATHROW here does not trigger it.
            if ((op >= Opcodes.IRETURN && op <= Opcodes.RETURN) || op == Opcodes.ATHROW) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "tickOut", "()V", false);
            }
            super.visitInsn(op);
        }
    }

    /** StructureStart.generateStructure 头条件：structGen 为真时直接 return。 */
    static final class StructGen extends MethodVisitor {
        StructGen(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            Label go = new Label();
            // Loads slots 0 to 3 (this, World, Random, StructureBoundingBox), matching the four
            // Object parameters of structGen.
            for (int i = 0; i <= 3; i++) {
                super.visitVarInsn(Opcodes.ALOAD, i);
            }
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "structGen",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z",
                    false);
            super.visitJumpInsn(Opcodes.IFEQ, go);
            super.visitInsn(Opcodes.RETURN);
            super.visitLabel(go);
            super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        }
    }

    /** WorldGenBigTree.generate(World,Random,BlockPos)Z 头插静态钩子。 */
    static final class BigTree extends MethodVisitor {
        BigTree(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // Slot 0 is the generator instance. World, Random and BlockPos are not passed, and the
            // void result lets the original body run.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "bigTree",
                    "(Ljava/lang/Object;)V", false);
        }
    }

    /** ChunkProviderGenerate.provideChunk(II)Chunk HEAD 短路：非空返回，null 落回生成。 */
    static final class GenHead extends MethodVisitor {
        GenHead(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            Label go = new Label();
            super.visitVarInsn(Opcodes.ALOAD, 0);
            // Slots 1 and 2 are the two int chunk coordinates of provideChunk.
            super.visitVarInsn(Opcodes.ILOAD, 1);
            super.visitVarInsn(Opcodes.ILOAD, 2);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "genHead",
                    "(Ljava/lang/Object;II)Ljava/lang/Object;", false);
            // The result is duplicated so IFNULL can test one copy while the other is cast and
            // returned.
            super.visitInsn(Opcodes.DUP);
            super.visitJumpInsn(Opcodes.IFNULL, go);
            super.visitTypeInsn(Opcodes.CHECKCAST, CHUNK);
            super.visitInsn(Opcodes.ARETURN);
            super.visitLabel(go);
            // At the fallback label the null copy is still on the stack, so the frame is F_SAME1
            // with that one Object. POP then clears it, leaving the empty stack the original body
            // expects.
            super.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Object"});
            super.visitInsn(Opcodes.POP);
        }
    }

    /** ChunkProviderGenerate.populate 入口：popSkip 为真时直接 return。 */
    static final class PopSkip extends MethodVisitor {
        PopSkip(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            Label go = new Label();
            // popSkip takes no arguments, so its decision cannot depend on the provider or
            // coordinates passed to populate.
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "popSkip", "()Z", false);
            super.visitJumpInsn(Opcodes.IFEQ, go);
            super.visitInsn(Opcodes.RETURN);
            super.visitLabel(go);
            super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        }
    }

    /** ChunkProviderServer.chunkExists(II)Z：返回值交给 DecoSandbox189.exists 改写。 */
    static final class Exists extends MethodVisitor {
        Exists(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitInsn(int op) {
            // At each IRETURN the original boolean is already on the stack. this and the two
            // coordinates are pushed on top, and exists consumes all four, leaving the boolean
            // actually returned. Example: an original false for chunk (3, -2) becomes whatever
            // exists(false, provider, 3, -2) returns.
            if (op == Opcodes.IRETURN) {
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitVarInsn(Opcodes.ILOAD, 1);
                super.visitVarInsn(Opcodes.ILOAD, 2);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "exists", "(ZLjava/lang/Object;II)Z",
                        false);
            }
            super.visitInsn(op);
        }
    }

    /** World.getChunkFromChunkCoords(II)Chunk：chunkHead 非空即返回，否则每个返回值交给 chunk 改写。 */
    static final class GetChunk extends MethodVisitor {
        GetChunk(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            Label go = new Label();
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitVarInsn(Opcodes.ILOAD, 1);
            super.visitVarInsn(Opcodes.ILOAD, 2);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "chunkHead",
                    "(Ljava/lang/Object;II)Ljava/lang/Object;", false);
            super.visitInsn(Opcodes.DUP);
            super.visitJumpInsn(Opcodes.IFNULL, go);
            super.visitTypeInsn(Opcodes.CHECKCAST, CHUNK);
            // This early return is written through super, so it bypasses this class's visitInsn
            // and a result from chunkHead is never passed to chunk.
            super.visitInsn(Opcodes.ARETURN);
            super.visitLabel(go);
            super.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Object"});
            super.visitInsn(Opcodes.POP);
        }

        @Override
        public void visitInsn(int op) {
            // At each original ARETURN the stack holds the Chunk to be returned. this and the
            // coordinates are pushed, chunk(result, this, x, z) returns a replacement, and the
            // cast restores the Chunk type. A null replacement passes the cast; a non-Chunk one
            // throws ClassCastException.
            if (op == Opcodes.ARETURN) {
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitVarInsn(Opcodes.ILOAD, 1);
                super.visitVarInsn(Opcodes.ILOAD, 2);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "chunk",
                        "(Ljava/lang/Object;Ljava/lang/Object;II)Ljava/lang/Object;", false);
                super.visitTypeInsn(Opcodes.CHECKCAST, CHUNK);
            }
            super.visitInsn(op);
        }
    }

    /** ChunkProviderServer 实例方法：IChunkProvider.provideChunk 调用前后插 genBefore / genAfter。 */
    static final class Generate extends MethodVisitor {
        Generate(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitMethodInsn(int op, String owner, String m, String desc, boolean itf) {
            // Matches only interface calls to IChunkProvider.provideChunk with the (int, int)
            // Chunk descriptor, by SRG or MCP name. Calls made through a concrete class type are
            // left alone.
            boolean gen = op == Opcodes.INVOKEINTERFACE && ICP.equals(owner)
                    && "(II)Lnet/minecraft/world/chunk/Chunk;".equals(desc)
                    && ("func_73154_d".equals(m) || "provideChunk".equals(m));
            if (gen) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "genBefore", "()V", false);
            }
            super.visitMethodInsn(op, owner, m, desc, itf);
            if (gen) {
                // genAfter is written after the call, so it runs only when provideChunk returns
                // normally; an exception from the call skips it.
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "genAfter", "()V", false);
            }
        }
    }

    /**
     * ChunkProviderServer.populate：IChunkProvider.populate 调用前插 begin，
     * 到 GameRegistry.generateWorld 之后或方法退出（return / throw）时插 end。
     */
    static final class Populate extends MethodVisitor {
        /**
         * True from the IChunkProvider.populate call until end has been written. It follows the
         * order in which instructions are visited, not the runtime control flow.
         */
        private boolean open;

        Populate(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitMethodInsn(int op, String owner, String m, String desc, boolean itf) {
            boolean gen = op == Opcodes.INVOKEINTERFACE && ICP.equals(owner)
                    && POP.equals(desc) && ("func_73153_a".equals(m) || "populate".equals(m));
            // forge is decided before this call is handled, so an earlier populate call must have
            // opened the span. An owner in any package ending in /registry/GameRegistry qualifies.
            boolean forge = open && op == Opcodes.INVOKESTATIC
                    && owner.endsWith("/registry/GameRegistry") && "generateWorld".equals(m);
            if (gen) {
                super.visitVarInsn(Opcodes.ALOAD, 0);
                // Slots 2 and 3 are the int coordinates of populate(IChunkProvider, int, int).
                // Slot 1, the provider argument, is skipped.
                super.visitVarInsn(Opcodes.ILOAD, 2);
                super.visitVarInsn(Opcodes.ILOAD, 3);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "begin", "(Ljava/lang/Object;II)V",
                        false);
            }
            super.visitMethodInsn(op, owner, m, desc, itf);
            if (gen) {
                open = true;
            }
            if (forge) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "end", "()V", false);
                open = false;
            }
        }

        @Override
        public void visitInsn(int op) {
            // Only RETURN and ATHROW close the span, as populate is void. Once generateWorld has
            // closed it, later returns emit no end, and another populate call would open it again.
            if (open && (op == Opcodes.RETURN || op == Opcodes.ATHROW)) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "end", "()V", false);
                open = false;
            }
            super.visitInsn(op);
        }
    }
}
