/*
 * Rewrites Entity and EntityLivingBase, and also World when crux.srvtest is set, so their
 * collision, velocity, jump and block-update methods call static methods on EntitySync112. Static
 * methods are never rewritten. Collide brackets applyEntityCollision with collideBegin and
 * collideEnd. Write lets the hook choose the boolean actually stored into the isAirBorne field,
 * and the World adapter reports notifyBlockUpdate's states and flags. On any error the original
 * bytes are returned unchanged.
 */
package crux.server.forgemcp.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class Sync112Transformer implements IClassTransformer {
    private static final String HOOK = "crux/server/forgemcp/EntitySync112";
    private static final String LIVING = "net/minecraft/entity/EntityLivingBase";
    private static final String PLAYER = "net/minecraft/entity/player/EntityPlayer";

    @Override
    public byte[] transform(String name, String transformed, byte[] bytes) {
        if (bytes == null) return null;
        boolean entity = "net.minecraft.entity.Entity".equals(transformed);
        boolean living = "net.minecraft.entity.EntityLivingBase".equals(transformed);
        // The property is read on every transform call, and World is only rewritten in testing
        // mode.
        boolean world = Boolean.getBoolean("crux.srvtest") && "net.minecraft.world.World".equals(transformed);
        if (!entity && !living && !world) return bytes;
        try {
            ClassReader reader = new ClassReader(bytes);
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            reader.accept(new ClassVisitor(Opcodes.ASM5, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] thrown) {
                    MethodVisitor visitor = super.visitMethod(access, method, desc, signature, thrown);
                    if ((access & Opcodes.ACC_STATIC) != 0) return visitor;
                    if (entity && ("func_70108_f".equals(method) || "applyEntityCollision".equals(method))
                            && "(Lnet/minecraft/entity/Entity;)V".equals(desc))
                        return new Collide(visitor);
                    if (entity && ("func_70024_g".equals(method) || "addVelocity".equals(method)) && "(DDD)V".equals(desc))
                        return new Write(visitor, true);
                    if (living && ("func_70664_aZ".equals(method) || "jump".equals(method)) && "()V".equals(desc))
                        return new Write(visitor, false);
                    if (world && ("func_184138_a".equals(method) || "notifyBlockUpdate".equals(method))
                            && "(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/state/IBlockState;Lnet/minecraft/block/state/IBlockState;I)V".equals(desc)) {
                        return new MethodVisitor(Opcodes.ASM5, visitor) {
                            @Override public void visitCode() {
                                super.visitCode();
                                // Locals 2, 3 and 4 are the two IBlockState arguments and the int
                                // flags, in descriptor order. Local 1, the BlockPos, is not passed
                                // to blockStat.
                                mv.visitVarInsn(Opcodes.ALOAD, 2);
                                mv.visitVarInsn(Opcodes.ALOAD, 3);
                                mv.visitVarInsn(Opcodes.ILOAD, 4);
                                mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "blockStat",
                                        "(Ljava/lang/Object;Ljava/lang/Object;I)V", false);
                            }
                        };
                    }
                    return visitor;
                }
            }, 0);
            return writer.toByteArray();
        } catch (Throwable t) { System.err.println(TRANSFORM_ERROR_MESSAGE + transformed + ' ' + t); return bytes; }
    }
    private static final String TRANSFORM_ERROR_MESSAGE = "[Crux] sync112 transform ";

    /** Routes each write of the airborne flag through the hook, passing the old and new value and the entity's type. */
    static final class Write extends MethodVisitor {
        /**
         * True for addVelocity, which also tells the hook whether the entity is an
         * EntityLivingBase. False for jump, where only the player check is passed.
         */
        private final boolean impulse;
        Write(MethodVisitor visitor, boolean impulse) { super(Opcodes.ASM5, visitor); this.impulse = impulse; }
        @Override public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            if (opcode == Opcodes.PUTFIELD && "Z".equals(desc)
                    && ("field_70160_al".equals(name) || "isAirBorne".equals(name))) {
                // The stack starts as [obj, new]. SWAP and DUP_X1 give [obj, new, obj], then DUP
                // and GETFIELD give [obj, new, obj, old], and SWAP leaves [obj, new, old, obj].
                // The hook consumes everything above obj, so PUTFIELD stores the hook's result
                // into the same object.
                mv.visitInsn(Opcodes.SWAP);
                mv.visitInsn(Opcodes.DUP_X1);
                mv.visitInsn(Opcodes.DUP);
                mv.visitFieldInsn(Opcodes.GETFIELD, owner, name, desc);
                mv.visitInsn(Opcodes.SWAP);
                if (impulse) {
                    // Here [.., obj] becomes [.., isLiving, isPlayer], so impulse receives (new,
                    // old, isLiving, isPlayer).
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitTypeInsn(Opcodes.INSTANCEOF, LIVING);
                    mv.visitInsn(Opcodes.SWAP);
                    mv.visitTypeInsn(Opcodes.INSTANCEOF, PLAYER);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "impulse", "(ZZZZ)Z", false);
                } else {
                    // Here [.., obj] becomes [.., isPlayer], so jump receives (new, old,
                    // isPlayer).
                    mv.visitTypeInsn(Opcodes.INSTANCEOF, PLAYER);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "jump", "(ZZZ)Z", false);
                }
            }
            super.visitFieldInsn(opcode, owner, name, desc);
        }
    }

    /**
     * Calls collideBegin at entry and collideEnd before each RETURN of the void method; an
     * exception leaving the method skips collideEnd.
     */
    static final class Collide extends MethodVisitor {
        Collide(MethodVisitor visitor) { super(Opcodes.ASM5, visitor); }
        @Override public void visitCode() { super.visitCode(); mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "collideBegin", "()V", false); }
        @Override public void visitInsn(int opcode) {
            if (opcode == Opcodes.RETURN) mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "collideEnd", "()V", false);
            super.visitInsn(opcode);
        }
    }
}
