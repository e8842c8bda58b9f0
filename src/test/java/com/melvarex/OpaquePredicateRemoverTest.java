package com.melvarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

class OpaquePredicateRemoverTest {

    /** A method whose garbage last parameter is checked by a throw guard and a return guard. */
    private static final String SOURCE = """
            public class a {
                static int total;
                static void m(int v, int g) {
                    if (g <= 99) return;
                    try {
                        if (g >= 1234) throw new IllegalStateException();
                        total += v;
                    } catch (RuntimeException e) {
                        throw new RuntimeException("a.m(", e);
                    }
                }
                static void n() {
                    m(5, 500);
                }
            }
            """;

    private static MethodNode method(ClassNode cn, String name) {
        return cn.methods.stream().filter(m -> m.name.equals(name)).findFirst().orElseThrow();
    }

    @Test
    void removesGuardsWrapsAndTheGarbageParameterWithItsArguments(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.java"), SOURCE);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, dir.resolve("a.java").toString()));
        File in = dir.resolve("in.jar").toFile();
        File out = dir.resolve("out.jar").toFile();
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(in))) {
            jos.putNextEntry(new ZipEntry("a.class"));
            jos.write(Files.readAllBytes(dir.resolve("a.class")));
        }

        JavaProcess run = JavaProcess.run(OpaquePredicateRemover.class, in.getPath(), out.getPath());

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Identified 1 methods with garbage parameters."), run.output());
        assertTrue(run.output().contains("Removed 1 opaque predicate blocks."));
        assertTrue(run.output().contains("Removed 1 exception wrapping try/catch blocks."));
        assertTrue(run.output().contains("Removed 1 garbage parameter usages from call sites."));
        ClassNode cn = new ClassNode();
        try (JarFile jar = new JarFile(out)) {
            new ClassReader(jar.getInputStream(jar.getEntry("a.class"))).accept(cn, 0);
        }
        MethodNode m = method(cn, "m");
        assertEquals("(I)V", m.desc);
        assertTrue(m.tryCatchBlocks.isEmpty());
        for (AbstractInsnNode insn : m.instructions) {
            assertTrue(!(insn instanceof VarInsnNode v) || v.getOpcode() != Opcodes.ILOAD || v.var != 1, "slot 1 is read");
        }
        // Both guards now jump past their early exits, straight to the real work.
        AbstractInsnNode insn = m.instructions.getFirst();
        while (insn.getOpcode() < 0 || insn.getOpcode() == Opcodes.GOTO) {
            insn = insn.getOpcode() == Opcodes.GOTO ? ((JumpInsnNode) insn).label : insn.getNext();
        }
        assertEquals(Opcodes.GETSTATIC, insn.getOpcode());
        for (AbstractInsnNode node : method(cn, "n").instructions) {
            if (node instanceof MethodInsnNode call) {
                assertEquals("(I)V", call.desc);
                assertEquals(Opcodes.ICONST_5, call.getPrevious().getOpcode());
            }
        }
    }

    @Test
    void withoutTwoArgumentsPrintsUsageAndExits1() throws Exception {
        JavaProcess run = JavaProcess.run(OpaquePredicateRemover.class);

        assertEquals(1, run.exitCode());
        assertTrue(run.output().contains("Usage: OpaquePredicateRemover <input.jar> <output.jar>"));
    }
}
