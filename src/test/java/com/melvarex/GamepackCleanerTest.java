/*
 * Runs GamepackCleaner as a separate process on a one-class jar built with ASM, then reads the
 * result back with ASM. It checks that annotations outside the kept set and extra annotation
 * elements disappear, that the signature file is dropped while other resources stay, and that
 * member names invalid in Java source are escaped with their references renamed to match. A second
 * test checks the usage message for a wrong argument count.
 */
package com.melvarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

class GamepackCleanerTest {

    private static byte[] obfuscatedClass() {
        // Flags 0 means ASM computes neither frames nor max stack and locals, hence the explicit
        // visitMaxs below.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "b", null, "java/lang/Object", null);
        // An annotation that must not survive cleaning.
        cw.visitAnnotation("L\u00a7\u00b6;", true).visitEnd();
        AnnotationVisitor kept = cw.visitAnnotation("Lnet/runelite/mapping/Implements;", true);
        kept.visit("value", "Buffer");
        // An extra element beside value, which the cleaner must drop while keeping value.
        kept.visit("junk", "\u0301\u0302\u0303\u200bx");
        kept.visitEnd();
        // '-' cannot appear in a Java identifier, and neither can a leading digit as in the method
        // name 1c.
        FieldVisitor fv = cw.visitField(Opcodes.ACC_PUBLIC, "a-b", "I", null, null);
        fv.visitAnnotation("Ljavax/inject/Named;", true).visitEnd();
        fv.visitEnd();
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "1c", "()V", null, null);
        mv.visitEnd();
        mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "c", "()I", null, null);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        // c calls 1c and reads a-b, so renaming a declaration without its references would leave
        // these instructions pointing at nothing.
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "b", "1c", "()V", false);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "b", "a-b", "I");
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    @Test
    void cleanDropsJunkAnnotationsAndStringsAndEscapesInvalidNames(@TempDir Path dir) throws Exception {
        File in = dir.resolve("in.jar").toFile();
        File out = dir.resolve("out/cleaned.jar").toFile();
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(in))) {
            jos.putNextEntry(new ZipEntry("b.class"));
            jos.write(obfuscatedClass());
            jos.putNextEntry(new ZipEntry("data.txt"));
            jos.write("kept".getBytes());
            jos.putNextEntry(new ZipEntry("META-INF/SIGNER.SF"));
            jos.write("signature".getBytes());
        }

        // Calls the cleaner's main method in a fresh JVM, as a command-line run would.
        JavaProcess run = JavaProcess.run(GamepackCleaner.class, in.getPath(), out.getPath());

        assertEquals(0, run.exitCode(), run.output());
        try (JarFile jar = new JarFile(out)) {
            assertEquals("kept", new String(jar.getInputStream(jar.getEntry("data.txt")).readAllBytes()));
            // The signature file is removed, while the plain resource is copied unchanged.
            assertEquals(null, jar.getEntry("META-INF/SIGNER.SF"));
            ClassNode cn = new ClassNode();
            new ClassReader(jar.getInputStream(jar.getEntry("b.class"))).accept(cn, 0);
            List<String> annotations = new ArrayList<>();
            // desc plus the values list gives strings like
            // Lnet/runelite/mapping/Implements;[value, Buffer], each element name followed by its
            // value.
            cn.visibleAnnotations.forEach(a -> annotations.add(a.desc + a.values));
            assertEquals(List.of("Lnet/runelite/mapping/Implements;[value, Buffer]"), annotations);
            // Each bad character becomes u followed by its four hex digits: '-' is U+002D, so a-b
            // becomes au002db, and '1' is U+0031, so 1c becomes u0031c.
            assertEquals("au002db", cn.fields.get(0).name);
            assertEquals(null, cn.fields.get(0).visibleAnnotations);
            assertEquals("u0031c", cn.methods.get(0).name);
            // References follow the escaped declarations.
            assertEquals("u0031c", ((MethodInsnNode) cn.methods.get(1).instructions.get(1)).name);
            assertEquals("au002db", ((FieldInsnNode) cn.methods.get(1).instructions.get(3)).name);
        }
    }

    @Test
    void withoutTwoArgumentsPrintsUsageAndExits1() throws Exception {
        JavaProcess run = JavaProcess.run(GamepackCleaner.class, "only-one.jar");

        assertEquals(1, run.exitCode());
        assertTrue(run.output().contains("Usage: GamepackCleaner <input.jar> <output.jar>"));
    }
}
