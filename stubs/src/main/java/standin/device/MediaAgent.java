/*
 * Stand-in hook for a phone's media system: MicroEmulator 2.0.4's javax.microedition.media.Manager.createPlayer(String)
 * answers null for every locator and asks no property or registry for players. This Java agent (the stubs jar as
 * -javaagent, see start.sh and 001_peerbox's pom) gives that one method, while the class loads, the body
 * "return DevicePlayer.create(locator)", with the ASM that MicroEmulator's jar carries. MicroEmulator's classes stay as
 * they are; createPlayer(InputStream, type) keeps its own players (wav, midi, mpeg).
 */
package standin.device;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class MediaAgent implements ClassFileTransformer {

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new MediaAgent());
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> c, ProtectionDomain d, byte[] bytes) {
        if (!"javax/microedition/media/Manager".equals(name)) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, method, desc, signature, exceptions);
                if (!method.equals("createPlayer") || !desc.startsWith("(Ljava/lang/String;)")) {
                    return mv;
                }
                mv.visitCode();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "standin/device/DevicePlayer", "create", desc);
                mv.visitInsn(Opcodes.ARETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                return null;
            }
        }, 0);
        return writer.toByteArray();
    }
}
