/*
 * Compiles the source below with the system Java compiler, runs OpaquePredicateRemover on a jar of
 * the classes in its own JVM, and checks the rewritten bytecode of a. It also checks that the
 * rewritten classes still load and compute the same total. The garbage parameter of m and of the p
 * methods must go from declarations and call sites. add's times parameter and check's exceptions,
 * which real logic uses, must stay.
 */
package com.melvarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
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

    /**
     * A method whose garbage last parameter is checked by a throw guard and a return guard; o runs
     * an override reached through its interface and a subclass, a computed garbage argument, a
     * last parameter in real logic, real IllegalStateException checks and values of two classes met
     * after a branch.
     */
    private static final String SOURCE = """
            public class a {
                public static int total;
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
                static void add(int v, int times) {
                    if (times > 1) total += v;
                }
                public static void check(Object o) {
                    if (total > 1000) throw new IllegalStateException("too many");
                    if (o == null)
                        throw new IllegalStateException("no object");
                }
                public static void o() {
                    n();
                    m(total, total + 600);
                    i x = new c();
                    x.p(1, 7);
                    new c().p(2, 7);
                    add(100, 0);
                    check(x);
                    c y = total > 0 ? new e() : new f();
                    y.p(3, 7);
                    RuntimeException r = total > 0 ? new IllegalArgumentException("4") : new UnsupportedOperationException();
                    total += Integer.parseInt(r.getMessage());
                }
            }
            interface i { void p(int v, int g); }
            class b implements i {
                public void p(int v, int g) {
                    if (g == 12345) throw new IllegalStateException();
                    a.total += v;
                }
            }
            class c extends b { }
            interface j { }
            class e extends c implements j { }
            class f extends c implements j { }
            """;

    /**
     * Returns the first method with that name, and fails the test when none exists.
     */
    private static MethodNode method(ClassNode cn, String name) {
        return cn.methods.stream().filter(m -> m.name.equals(name)).findFirst().orElseThrow();
    }

    @Test
    void removesGuardsWrapsAndTheGarbageParameterWithItsArguments(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.java"), SOURCE);
        // With no -d option javac puts the class files beside a.java in dir, where the loop below
        // reads them.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, dir.resolve("a.java").toString()));
        File in = dir.resolve("in.jar").toFile();
        File out = dir.resolve("out.jar").toFile();
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(in))) {
            // Interfaces i and j go in too, so the hierarchy of b, c, e, f and i is complete for
            // the remover.
            for (String name : new String[] {"a", "b", "c", "i", "j", "e", "f"}) {
                jos.putNextEntry(new ZipEntry(name + ".class"));
                jos.write(Files.readAllBytes(dir.resolve(name + ".class")));
            }
        }

        JavaProcess run = JavaProcess.run(OpaquePredicateRemover.class, in.getPath(), out.getPath());

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Identified 2 methods with garbage parameters."), run.output());
        assertTrue(run.output().contains("Removed 2 opaque predicate blocks."), run.output());
        assertTrue(run.output().contains("Removed 1 exception wrapping try/catch blocks."));
        // Five calls lose their last argument: m(5, 500) in n, m(total, total + 600) in o, and the
        // three p calls through i, c and y.
        assertTrue(run.output().contains("Removed 5 garbage parameter usages from call sites."), run.output());
        ClassNode cn = new ClassNode();
        try (JarFile jar = new JarFile(out)) {
            new ClassReader(jar.getInputStream(jar.getEntry("a.class"))).accept(cn, 0);
        }
        MethodNode m = method(cn, "m");
        assertEquals("(I)V", m.desc);
        // The try/catch that rewrapped exceptions as "a.m(" is gone.
        assertTrue(m.tryCatchBlocks.isEmpty());
        for (AbstractInsnNode insn : m.instructions) {
            // m is static, so v sits in slot 0 and g in slot 1, and no ILOAD of slot 1 may remain.
            assertTrue(!(insn instanceof VarInsnNode v) || v.getOpcode() != Opcodes.ILOAD || v.var != 1, "slot 1 is read");
        }
        // Both guards now jump past their early exits, straight to the real work.
        AbstractInsnNode insn = m.instructions.getFirst();
        // Negative opcodes are labels, line numbers and frames, so the walk skips them and follows
        // each GOTO to its target.
        while (insn.getOpcode() < 0 || insn.getOpcode() == Opcodes.GOTO) {
            insn = insn.getOpcode() == Opcodes.GOTO ? ((JumpInsnNode) insn).label : insn.getNext();
        }
        // GETSTATIC total begins total += v, the statement the guards used to protect.
        assertEquals(Opcodes.GETSTATIC, insn.getOpcode());
        for (AbstractInsnNode node : method(cn, "n").instructions) {
            if (node instanceof MethodInsnNode call) {
                assertEquals("(I)V", call.desc);
                // The only call in n now pushes just 5 before calling m.
                assertEquals(Opcodes.ICONST_5, call.getPrevious().getOpcode());
            }
        }

        // The written classes verify and run: 5 + 5 + 1 + 2 + 3 + 4, with add's real check kept.
        Class<?> a = new URLClassLoader(new URL[] {out.toURI().toURL()}, null).loadClass("a");
        // a came from a loader with a null parent, so o runs only the classes read from out.jar.
        a.getMethod("o").invoke(null);
        // n adds 5, and m(total) adds 5 more with total then 5, giving 10. The p calls add 1 and
        // 2, giving 13, and add is skipped since times 0 is not above 1. With total > 0, y is an e
        // and adds 3, giving 16, and the IllegalArgumentException's message "4" brings it to 20.
        assertEquals(20, a.getField("total").getInt(null));
        Method check = a.getMethod("check", Object.class);
        // check's own guards stay: a null argument throws with "no object".
        assertEquals("no object", assertThrows(InvocationTargetException.class, () -> check.invoke(null, (Object) null)).getCause().getMessage());
        // Above 1000 the first guard throws "too many" before the null check is reached.
        a.getField("total").setInt(null, 2000);
        assertEquals("too many", assertThrows(InvocationTargetException.class, () -> check.invoke(null, "")).getCause().getMessage());
    }

    @Test
    void withoutTwoArgumentsPrintsUsageAndExits1() throws Exception {
        JavaProcess run = JavaProcess.run(OpaquePredicateRemover.class);

        assertEquals(1, run.exitCode());
        assertTrue(run.output().contains("Usage: OpaquePredicateRemover <input.jar> <output.jar>"));
    }
}
