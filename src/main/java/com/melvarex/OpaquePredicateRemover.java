package com.melvarex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Removes opaque predicates and exception wrapping blocks from JVM bytecode.
 *
 * Opaque predicate pattern detected:
 *   [load param]
 *   [load constant]
 *   IF_ICMPxx -> block leading to an IllegalStateException throw
 *
 * Exception wrapping pattern detected:
 *   [RuntimeException handler: LDC "Owner.method(" ... ] -> ATHROW
 */
public class OpaquePredicateRemover {

    // Track garbage parameters for caller updates
    private final Map<String, GarbageParamInfo> garbageParams = new HashMap<>();

    /**
     * garbageParamIndex is the local variable slot of the parameter, not its position in the
     * argument list.
     */
    private static class GarbageParamInfo {
        final String owner, name, originalDesc, cleanedDesc;
        final int garbageParamIndex;

        GarbageParamInfo(String owner, String name, String originalDesc, String cleanedDesc, int garbageParamIndex) {
            this.owner = owner;
            this.name = name;
            this.originalDesc = originalDesc;
            this.cleanedDesc = cleanedDesc;
            this.garbageParamIndex = garbageParamIndex;
        }
    }

    /**
     * Fewer than two arguments exits with status 1; extra arguments are ignored.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: OpaquePredicateRemover <input.jar> <output.jar>");
            System.exit(1);
        }
        new OpaquePredicateRemover().process(new File(args[0]), new File(args[1]));
    }

    /**
     * Phase order matters: garbage parameters are found by their ILOAD, constant, IF_ICMPxx
     * shapes, which phase 2 deletes, so identification has to run first.
     */
    public void process(File inputJar, File outputJar) throws Exception {
        // Load all classes
        Map<String, ClassNode> classes = loadClasses(inputJar);
        System.out.println("Loaded " + classes.size() + " classes for deobfuscation.");

        // Phase 1: Identify garbage parameters (last param used only in opaque predicates)
        identifyGarbageParams(classes);
        System.out.println("Identified " + garbageParams.size() + " methods with garbage parameters.");

        // Phase 2: Remove opaque predicates and exception wrapping
        int predicatesRemoved = 0;
        int exceptionWrapsRemoved = 0;
        for (ClassNode cn : classes.values()) {
            for (MethodNode mn : cn.methods) {
                predicatesRemoved += removeOpaquePredicates(mn);
                exceptionWrapsRemoved += removeExceptionWrapping(cn, mn);
            }
        }
        System.out.println("Removed " + predicatesRemoved + " opaque predicate blocks.");
        System.out.println("Removed " + exceptionWrapsRemoved + " exception wrapping try/catch blocks.");

        // Phase 3: Remove garbage parameters
        int paramsRemoved = removeGarbageParameters(classes);
        System.out.println("Removed " + paramsRemoved + " garbage parameter usages from call sites.");

        // Phase 4: Write output
        writeClasses(inputJar, outputJar, classes);
        System.out.println("Deobfuscated JAR written to: " + outputJar.getAbsolutePath());
    }

    // ================================================================
    // Load Classes
    // ================================================================

    private Map<String, ClassNode> loadClasses(File jarFile) throws Exception {
        Map<String, ClassNode> classes = new LinkedHashMap<>();
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".class")) {
                    try (InputStream is = jar.getInputStream(entry)) {
                        ClassReader cr = new ClassReader(is);
                        ClassNode cn = new ClassNode();
                        // Frames are not read, so instruction edits cannot leave stale frames
                        // behind. The writer computes them again.
                        cr.accept(cn, ClassReader.SKIP_FRAMES);
                        classes.put(cn.name, cn);
                    }
                }
            }
        }
        return classes;
    }

    // ================================================================
    // Identify Garbage Parameters
    // ================================================================

    private void identifyGarbageParams(Map<String, ClassNode> classes) {
        Set<String> realParams = new HashSet<>();
        for (ClassNode cn : classes.values()) {
            for (MethodNode mn : cn.methods) {
                Type methodType = Type.getMethodType(mn.desc);
                Type[] argTypes = methodType.getArgumentTypes();
                if (argTypes.length == 0) continue;

                Type lastParam = argTypes[argTypes.length - 1];
                // Only int, short and byte qualify; char and boolean last parameters are never
                // treated as garbage.
                if (lastParam.getSort() != Type.INT && lastParam.getSort() != Type.SHORT && lastParam.getSort() != Type.BYTE) continue;

                // Find the local var slot for the last parameter
                int localIndex = 0;
                if ((mn.access & Opcodes.ACC_STATIC) == 0) localIndex = 1; // skip 'this'

                for (int i = 0; i < argTypes.length - 1; i++) {
                    localIndex += argTypes[i].getSize();
                }

                if (isGarbageParameter(mn, localIndex)) {
                    String cleanedDesc = buildDescWithoutLastParam(mn.desc);
                    // Key is owner, dot, name and the original descriptor, such as "a.b(II)V".
                    String key = cn.name + "." + mn.name + mn.desc;
                    garbageParams.put(key, new GarbageParamInfo(cn.name, mn.name, mn.desc, cleanedDesc, localIndex));
                } else if (mn.instructions.size() > 0 || (mn.access & Opcodes.ACC_NATIVE) != 0) {
                    realParams.add(mn.name + mn.desc);
                }
            }
        }
        // A method keeps its parameter where any other body with the same name and descriptor uses it
        garbageParams.values().removeIf(info -> realParams.contains(info.name + info.originalDesc));
    }

    /**
     * True only when the slot is read at least once, every read passes isPartOfOpaqueCheck, and it
     * is never stored to. A parameter that is never read returns false.
     */
    private boolean isGarbageParameter(MethodNode mn, int localIndex) {
        if (mn.instructions == null || mn.instructions.size() == 0) return false;

        boolean hasAnyUse = false;

        for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.ILOAD && ((VarInsnNode) insn).var == localIndex) {
                hasAnyUse = true;
                if (!isPartOfOpaqueCheck(insn)) {
                    return false; // Used in a real computation
                }
            }
            // If it's ISTORE into that slot, it's definitely not a garbage param (it acts as a normal local)
            if (insn.getOpcode() == Opcodes.ISTORE && ((VarInsnNode) insn).var == localIndex) {
                return false; // Gets modified
            }
        }

        return hasAnyUse;
    }

    /**
     * Accepts two orders: ILOAD, constant, IF_ICMPxx and constant, ILOAD, IF_ICMPxx. Returns false
     * when no constant sits next to the load, no IF_ICMPxx follows or no branch is a guard.
     */
    private boolean isPartOfOpaqueCheck(AbstractInsnNode iloadInsn) {
        AbstractInsnNode next = nextReal(iloadInsn);
        if (next == null) return false;

        // Pattern: ILOAD, CONST, IF_ICMPxx
        AbstractInsnNode constInsn = null;
        AbstractInsnNode cmpInsn = null;

        if (isConstantPush(next)) {
            constInsn = next;
            cmpInsn = nextReal(constInsn);
        } else if (isCompareInsn(next)) {
            // ILOAD comes first, then const was pushed before
            AbstractInsnNode prev = prevReal(iloadInsn);
            if (prev != null && isConstantPush(prev)) {
                constInsn = prev;
                cmpInsn = next;
            }
        }

        // Once the constant-compare shape matches, the result is true only when a branch reaches an
        // IllegalStateException or the fall-through returns at once.
        if (cmpInsn == null || !isCompareInsn(cmpInsn)) return false;

        // The comparison should jump to a throw
        JumpInsnNode jump = (JumpInsnNode) cmpInsn;
        LabelNode target = jump.label;
        if (leadsToISEThrow(target)) return true;

        // Or the fall-through leads to the throw
        AbstractInsnNode afterJump = nextReal(cmpInsn);
        if (afterJump != null && leadsToISEThrowDirect(afterJump)) return true;

        // Or the fall-through is an early return, possibly of a constant; any other comparison
        // against a constant is real logic
        if (afterJump != null && (isConstantPush(afterJump) || afterJump.getOpcode() == Opcodes.ACONST_NULL)) {
            afterJump = nextReal(afterJump);
        }
        return afterJump != null && afterJump.getOpcode() >= Opcodes.IRETURN && afterJump.getOpcode() <= Opcodes.RETURN;
    }

    private boolean leadsToISEThrow(LabelNode label) {
        return leadsToISEThrowDirect(nextReal(label));
    }

    /**
     * Only a NEW of exactly java/lang/IllegalStateException as the first real instruction counts.
     * Subclasses and other exception types do not match.
     */
    private boolean leadsToISEThrowDirect(AbstractInsnNode insn) {
        if (insn == null) return false;

        // A NEW IllegalStateException marks the start of the throw block
        if (insn.getOpcode() == Opcodes.NEW) {
            TypeInsnNode typeInsn = (TypeInsnNode) insn;
            return typeInsn.desc.equals("java/lang/IllegalStateException");
        }
        return false;
    }

    // ================================================================
    // Remove Opaque Predicates
    // ================================================================

    private int removeOpaquePredicates(MethodNode mn) {
        if (mn.instructions == null || mn.instructions.size() == 0) return 0;
        int removed = 0;

        // Iteratively scan for patterns and remove them
        boolean changed = true;
        while (changed) {
            changed = false;

            AbstractInsnNode insn = mn.instructions.getFirst();
            while (insn != null) {
                // Look for: CONST/ILOAD, CONST/ILOAD, IF_ICMPxx -> throw
                if (isCompareInsn(insn)) {
                    JumpInsnNode jump = (JumpInsnNode) insn;
                    // The taken branch reaches the IllegalStateException, so dropping the operand
                    // pushes and the jump makes execution always fall through. The throw block
                    // itself is left for removeDeadISEBlocks.
                    if (leadsToISEThrow(jump.label)) {
                        // Check preceding instructions for the constant push(es)
                        AbstractInsnNode prev1 = prevReal(insn);
                        AbstractInsnNode prev2 = prev1 != null ? prevReal(prev1) : null;

                        // A compare whose operand is computed, or that has no constant, is a real
                        // check and stays.
                        if (isOpaquePair(prev1, prev2)) {
                            // Remove: prev2, prev1, insn (all are part of the opaque check)
                            mn.instructions.remove(prev2);
                            mn.instructions.remove(prev1);
                            mn.instructions.remove(insn);
                            removed++;
                            changed = true;
                            break;
                        }
                    } else {
                        // Check if the "throw" is in the fall-through path
                        AbstractInsnNode afterJump = nextReal(insn);
                        // Here the fall-through reaches the throw, so the compare becomes an
                        // unconditional GOTO to the same label and the throw is always skipped.
                        if (afterJump != null && leadsToISEThrowDirect(afterJump)) {
                            // The invert: JUMP over the throw
                            // Replace IF_ICMPxx with GOTO
                            // Determine which stack pushes to remove
                            LabelNode target = jump.label;
                            AbstractInsnNode prev1 = prevReal(insn);
                            AbstractInsnNode prev2 = prev1 != null ? prevReal(prev1) : null;

                            // Create replacement GOTO and remove stack preparation
                            JumpInsnNode gotoInsn = new JumpInsnNode(Opcodes.GOTO, target);
                            if (isOpaquePair(prev1, prev2)) {
                                mn.instructions.remove(prev2);
                                mn.instructions.remove(prev1);
                                // set swaps the node in place, so the GOTO sits exactly where the
                                // compare was and keeps its target label.
                                mn.instructions.set(insn, gotoInsn);
                                removed++;
                                changed = true;
                                break;
                            }
                        }
                    }
                }

                insn = insn.getNext();
            }
        }

        // Second pass: remove leftover IllegalStateException NEW/DUP/INVOKESPECIAL blocks with no references
        removeDeadISEBlocks(mn);

        return removed;
    }

    private void removeDeadISEBlocks(MethodNode mn) {
        // Find NEW IllegalStateException instructions that aren't reachable via jumps
        Set<LabelNode> referencedLabels = new HashSet<>();

        for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof JumpInsnNode) {
                referencedLabels.add(((JumpInsnNode) insn).label);
            } else if (insn instanceof TableSwitchInsnNode ts) {
                referencedLabels.add(ts.dflt);
                referencedLabels.addAll(ts.labels);
            } else if (insn instanceof LookupSwitchInsnNode ls) {
                referencedLabels.add(ls.dflt);
                referencedLabels.addAll(ls.labels);
            }
        }

        // Also check try-catch handlers
        if (mn.tryCatchBlocks != null) {
            for (TryCatchBlockNode tcb : mn.tryCatchBlocks) {
                referencedLabels.add(tcb.handler);
                referencedLabels.add(tcb.start);
                referencedLabels.add(tcb.end);
            }
        }

        // Remove blocks that start with NEW java/lang/IllegalStateException, aren't referenced and
        // can't be reached by falling through either
        List<AbstractInsnNode> toRemove = new ArrayList<>();

        for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof LabelNode && !referencedLabels.contains(insn)) {
                AbstractInsnNode next = nextReal(insn);
                AbstractInsnNode before = prevReal(insn);
                int op = before == null ? -1 : before.getOpcode();
                boolean fallsIn = op != Opcodes.GOTO && op != Opcodes.ATHROW && (op < Opcodes.TABLESWITCH || op > Opcodes.RETURN);
                if (next != null && leadsToISEThrowDirect(next) && !fallsIn) {
                    // Mark the entire block for removal (up to and including the ATHROW)
                    AbstractInsnNode cur = next;
                    // Collection skips labels, keeps everything else and stops at the first
                    // ATHROW. If no ATHROW follows, everything to the end of the method is
                    // collected.
                    while (cur != null) {
                        if (cur instanceof LabelNode) {
                            cur = cur.getNext();
                            continue;
                        }
                        toRemove.add(cur);
                        if (cur.getOpcode() == Opcodes.ATHROW) break;
                        cur = cur.getNext();
                    }
                }
            }
        }

        // Nodes are removed only after the scan, so the cursor walking the list is never unlinked
        // mid-loop.
        for (AbstractInsnNode insn : toRemove) {
            mn.instructions.remove(insn);
        }
    }

    /**
     * Single-instruction pushes of a local or numeric constant. ALOAD is included, so reference
     * loads also qualify.
     */
    private boolean isSimplePush(AbstractInsnNode insn) {
        int op = insn.getOpcode();
        return op == Opcodes.ILOAD || op == Opcodes.ALOAD || op == Opcodes.LLOAD
                || op == Opcodes.FLOAD || op == Opcodes.DLOAD
                || isConstantPush(insn);
    }

    /** Both compare operands are single pushes and at least one is a constant. */
    private boolean isOpaquePair(AbstractInsnNode prev1, AbstractInsnNode prev2) {
        return prev1 != null && prev2 != null && isSimplePush(prev1) && isSimplePush(prev2)
                && (isConstantPush(prev1) || isConstantPush(prev2));
    }

    // ================================================================
    // Remove Exception Wrapping
    // ================================================================

    private int removeExceptionWrapping(ClassNode cn, MethodNode mn) {
        if (mn.tryCatchBlocks == null || mn.tryCatchBlocks.isEmpty()) return 0;
        int removed = 0;

        Iterator<TryCatchBlockNode> it = mn.tryCatchBlocks.iterator();
        while (it.hasNext()) {
            TryCatchBlockNode tcb = it.next();
            // Look for RuntimeException handlers (the obfuscator's wrapping handler)
            if (!"java/lang/RuntimeException".equals(tcb.type)) continue;

            // Check the handler block: it should wrap and re-throw
            AbstractInsnNode handlerStart = nextReal(tcb.handler);
            if (handlerStart == null) continue;

            // Pattern: handler block loads a "Owner.method(" string and ends in ATHROW
            if (isExceptionWrapPattern(handlerStart)) {
                // Remove the try-catch block entry
                // The handler's protected region remains normal code
                removeHandlerBlock(mn, tcb.handler);
                // Removal goes through the iterator so the list is not structurally modified
                // behind it during iteration.
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Scans at most 20 real instructions for an ATHROW. A GOTO or any return before it rejects the
     * block. A string such as "a.b(", containing a dot and ending in "(", marks the wrap.
     */
    private boolean isExceptionWrapPattern(AbstractInsnNode start) {
        // Scan up to 20 instructions for an ATHROW, noting any LDC string like "Owner.method("
        AbstractInsnNode insn = start;
        int max = 20;
        boolean hasErrorStringLdc = false;
        boolean hasAthrow = false;

        while (insn != null && max-- > 0) {
            if (insn.getOpcode() == Opcodes.ATHROW) {
                hasAthrow = true;
                break;
            }
            // If we encounter GOTO, IRETURN, ARETURN etc, it's not a wrap pattern
            if (insn.getOpcode() == Opcodes.GOTO
                    || insn.getOpcode() == Opcodes.IRETURN
                    || insn.getOpcode() == Opcodes.ARETURN
                    || insn.getOpcode() == Opcodes.RETURN
                    || insn.getOpcode() == Opcodes.LRETURN
                    || insn.getOpcode() == Opcodes.FRETURN
                    || insn.getOpcode() == Opcodes.DRETURN) {
                return false;
            }
            
            // Also check for an LDC string that looks like an error message, e.g. "methodName("
            if (insn instanceof LdcInsnNode ldc) {
                if (ldc.cst instanceof String s) {
                    if (s.contains(".") && s.endsWith("(")) {
                        hasErrorStringLdc = true;
                    }
                }
            }
            insn = nextReal(insn);
        }
        // Must have ATHROW and a specific error string LDC
        return hasAthrow && hasErrorStringLdc;
    }

    /**
     * Unlike removeDeadISEBlocks, this removes labels and line numbers too, from the handler label
     * through the first ATHROW.
     */
    private void removeHandlerBlock(MethodNode mn, LabelNode handlerLabel) {
        // Remove the handler block instructions (from handler label to ATHROW)
        AbstractInsnNode insn = handlerLabel.getNext();
        List<AbstractInsnNode> toRemove = new ArrayList<>();
        while (insn != null) {
            toRemove.add(insn);
            if (insn.getOpcode() == Opcodes.ATHROW) break;
            insn = insn.getNext();
        }
        for (AbstractInsnNode node : toRemove) {
            mn.instructions.remove(node);
        }
        // Leave a bare ATHROW after the handler label so the handler stays valid
        mn.instructions.insert(handlerLabel, new InsnNode(Opcodes.ATHROW));
    }

    // ================================================================
    // Remove Garbage Parameters
    // ================================================================

    private int removeGarbageParameters(Map<String, ClassNode> classes) {
        int updated = 0;
        // Name and descriptor of every garbage method: methods that share them may override one
        // another, so they lose the parameter together, abstract ones and calls through any owner too
        Set<String> garbageFamilies = new HashSet<>();
        garbageParams.values().forEach(info -> garbageFamilies.add(info.name + info.originalDesc));
        for (ClassNode cn : classes.values()) {
            for (MethodNode mn : cn.methods) {
                String key = cn.name + "." + mn.name + mn.desc;
                GarbageParamInfo info = garbageParams.get(key);
                if (info != null) {
                    // Update the method descriptor
                    mn.desc = info.cleanedDesc;
                    // Remove the local variable references to the garbage param
                    removeGarbageParamLoads(mn, info.garbageParamIndex);
                } else if (garbageFamilies.contains(mn.name + mn.desc)) {
                    // An abstract method of the family has no loads to remove
                    mn.desc = buildDescWithoutLastParam(mn.desc);
                }

                // Call sites are scanned in every method, including methods that have no garbage
                // parameter of their own.
                for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                    if (insn instanceof MethodInsnNode call) {
                        // Any owner in the jar counts: a subclass or interface owner reaches the
                        // same family.
                        if (classes.containsKey(call.owner) && garbageFamilies.contains(call.name + call.desc)) {
                            // The argument push is dropped when it is a single simple push,
                            // else the computed argument is popped.
                            removeLastArgument(mn, call);
                            // Build new descriptor
                            call.desc = buildDescWithoutLastParam(call.desc);
                            updated++;
                        }
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Every load of the slot is part of an opaque check (isGarbageParameter made sure of it), so the
     * load, its constant and the compare go. Where the compare's fall-through up to its target ends
     * in a return or a throw, a GOTO to the target takes the compare's place, else execution falls
     * through.
     */
    private void removeGarbageParamLoads(MethodNode mn, int localIndex) {
        for (AbstractInsnNode insn : mn.instructions.toArray()) {
            if (insn.getOpcode() != Opcodes.ILOAD || ((VarInsnNode) insn).var != localIndex) continue;
            AbstractInsnNode next = nextReal(insn);
            AbstractInsnNode constInsn = isConstantPush(next) ? next : prevReal(insn);
            JumpInsnNode cmp = (JumpInsnNode) (constInsn == next ? nextReal(next) : next);
            AbstractInsnNode last = prevReal(cmp.label);
            int op = last.getOpcode();
            boolean leaves = mn.instructions.indexOf(cmp.label) > mn.instructions.indexOf(cmp) && last != cmp
                    && (op >= Opcodes.IRETURN && op <= Opcodes.RETURN || op == Opcodes.ATHROW);
            mn.instructions.remove(insn);
            mn.instructions.remove(constInsn);
            if (leaves) {
                mn.instructions.set(cmp, new JumpInsnNode(Opcodes.GOTO, cmp.label));
            } else {
                mn.instructions.remove(cmp);
            }
        }
    }

    private void removeLastArgument(MethodNode mn, MethodInsnNode call) {
        // Find the last argument push and remove it
        // Look backwards for the instruction that pushes the last argument
        AbstractInsnNode prev = prevReal(call);
        if (prev != null && isSimplePush(prev)) {
            // This pushes the last argument - remove it
            mn.instructions.remove(prev);
        } else {
            // A computed argument is popped, so its computation still balances the stack
            mn.instructions.insertBefore(call, new InsnNode(Opcodes.POP));
        }
    }

    private String buildDescWithoutLastParam(String desc) {
        Type methodType = Type.getMethodType(desc);
        Type[] args = methodType.getArgumentTypes();
        Type ret = methodType.getReturnType();
        // The caller skips methods with no arguments, so length is at least 1. Example:
        // "(ILjava/lang/String;I)V" becomes "(ILjava/lang/String;)V".
        Type[] newArgs = new Type[args.length - 1];
        System.arraycopy(args, 0, newArgs, 0, args.length - 1);
        return Type.getMethodDescriptor(ret, newArgs);
    }

    // ================================================================
    // Utilities
    // ================================================================

    private static boolean isConstantPush(AbstractInsnNode insn) {
        int op = insn.getOpcode();
        // ICONST_M1 through ICONST_5 are consecutive opcodes, so a range check covers all seven.
        if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) return true;
        if (op == Opcodes.BIPUSH || op == Opcodes.SIPUSH) return true;
        if (op == Opcodes.LDC) {
            Object cst = ((LdcInsnNode) insn).cst;
            // Only numeric LDC constants count; String and Type constants are not constant pushes
            // here.
            return cst instanceof Integer || cst instanceof Long
                    || cst instanceof Float || cst instanceof Double;
        }
        return false;
    }

    private static boolean isCompareInsn(AbstractInsnNode insn) {
        int op = insn.getOpcode();
        return op == Opcodes.IF_ICMPEQ || op == Opcodes.IF_ICMPNE
                || op == Opcodes.IF_ICMPLT || op == Opcodes.IF_ICMPGE
                || op == Opcodes.IF_ICMPGT || op == Opcodes.IF_ICMPLE;
    }

    /**
     * Skips labels, line numbers and frames. The starting node itself is never returned, and null
     * means the end of the list.
     */
    private static AbstractInsnNode nextReal(AbstractInsnNode insn) {
        insn = insn.getNext();
        while (insn != null && (insn instanceof LabelNode || insn instanceof LineNumberNode || insn instanceof FrameNode)) {
            insn = insn.getNext();
        }
        return insn;
    }

    private static AbstractInsnNode prevReal(AbstractInsnNode insn) {
        insn = insn.getPrevious();
        while (insn != null && (insn instanceof LabelNode || insn instanceof LineNumberNode || insn instanceof FrameNode)) {
            insn = insn.getPrevious();
        }
        return insn;
    }

    // ================================================================
    // Write Output
    // ================================================================

    private void writeClasses(File inputJar, File outputJar, Map<String, ClassNode> classes) throws Exception {
        File parentDir = outputJar.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }
        try (JarFile jar = new JarFile(inputJar);
             JarOutputStream jos = new JarOutputStream(new FileOutputStream(outputJar))) {

            // The manifest is written first so readers that expect it near the start of the
            // archive, such as JarInputStream, find it.
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                jos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                manifest.write(jos);
                jos.closeEntry();
            }

            for (ClassNode cn : classes.values()) {
                // Strip any stack map frame nodes
                for (MethodNode mn : cn.methods) {
                    AbstractInsnNode insn = mn.instructions.getFirst();
                    while (insn != null) {
                        AbstractInsnNode next = insn.getNext();
                        if (insn instanceof FrameNode) {
                            mn.instructions.remove(insn);
                        }
                        insn = next;
                    }
                }

                // A fresh writer per class. COMPUTE_FRAMES recomputes frames, max stack and max
                // locals after instructions were removed.
                ClassWriter cw = new HierarchyClassWriter(classes);
                cn.accept(cw);
                byte[] bytes = cw.toByteArray();

                // The entry path comes from the internal class name, not the original entry path.
                jos.putNextEntry(new ZipEntry(cn.name + ".class"));
                jos.write(bytes);
                jos.closeEntry();
            }

            // Copy non-class entries, skipping the manifest and signature files
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Classes were already written and the manifest copied above. Signature files are
                // dropped because rewritten classes no longer match their digests. && binds
                // tighter than ||, so the suffix test applies only under META-INF/.
                if (name.endsWith(".class") || name.equals("META-INF/MANIFEST.MF")
                        || name.startsWith("META-INF/") && (name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA"))) {
                    continue;
                }
                // Directory entries are not copied, and their absence does not affect file
                // entries.
                if (!entry.isDirectory()) {
                    jos.putNextEntry(new ZipEntry(name));
                    try (InputStream is = jar.getInputStream(entry)) {
                        is.transferTo(jos);
                    }
                    jos.closeEntry();
                }
            }
        }
    }

    private static class HierarchyClassWriter extends ClassWriter {
        private final Map<String, ClassNode> classes;

        HierarchyClassWriter(Map<String, ClassNode> classes) {
            super(ClassWriter.COMPUTE_FRAMES);
            this.classes = classes;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            if (type1.equals("java/lang/Object") || type2.equals("java/lang/Object")) {
                return "java/lang/Object";
            }
            Set<String> ancestors1 = getAncestors(type1);
            Set<String> ancestors2 = getAncestors(type2);
            
            if (ancestors1.contains(type2)) return type2;
            if (ancestors2.contains(type1)) return type1;
            
            // Returns the first shared ancestor in type1's insertion order, which starts from
            // type1 and walks up the superclass chain.
            for (String ancestor : ancestors1) {
                if (ancestors2.contains(ancestor)) return ancestor;
            }
            return "java/lang/Object";
        }

        /**
         * Walks the superName chain, adding each class, then the interfaces they declare directly.
         * A class not in the map, such as a JDK class, continues up the running JDK's superclass
         * chain. Example: C extends B extends A gives C, B, A, Object.
         */
        private Set<String> getAncestors(String type) {
            Set<String> ancestors = new LinkedHashSet<>();
            Set<String> interfaces = new LinkedHashSet<>();
            String current = type;
            while (current != null && !current.equals("java/lang/Object")) {
                ancestors.add(current);
                ClassNode cn = classes.get(current);
                if (cn == null) {
                    try {
                        Class<?> c = Class.forName(current.replace('/', '.'), false, ClassLoader.getPlatformClassLoader());
                        for (c = c.getSuperclass(); c != null; c = c.getSuperclass()) {
                            ancestors.add(c.getName().replace('.', '/'));
                        }
                    } catch (ClassNotFoundException unknown) {
                        // The chain ends at Object
                    }
                    ancestors.add("java/lang/Object");
                    break;
                }
                current = cn.superName;
                
                if (cn.interfaces != null) {
                    interfaces.addAll(cn.interfaces);
                }
            }
            ancestors.add("java/lang/Object");
            // Interfaces come after Object, so the first shared ancestor is always a class
            ancestors.addAll(interfaces);
            return ancestors;
        }
    }
}
