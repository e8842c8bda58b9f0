/*
 * Scans one Java source file for void methods and records, per method name, the sequence of
 * single-byte array writes it performs, each labelled by the shape of the written expression.
 * classify reads the file, takes the first byte[] field name in it, cuts the text into
 * brace-balanced method blocks and hands each to classifyMethod. That method files the block as a
 * string writer, skips it as an array copy, or matches writes of the form field[index] = (byte)
 * expr. Results accumulate across calls in methods and stringWriteMethods, which the getters
 * expose as read-only views.
 */
package com.melvarex.packets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies Buffer methods from OSRS source by analyzing their byte write patterns.
 * Handles both instance methods (uses `this.arrayField`) and static methods
 * (use a passed Buffer object via `var0.arrayField`).
 *
 * Auto-detects the array field name from the source — no hardcoded field names.
 */
public class BufferMethodClassifier {

    /**
     * byteCount is always the length of writePattern, and each entry is one classifyExpression
     * label in source order; for example, [r 8, v] is a method that writes a shifted high byte and
     * then the plain value.
     */
    public static class WriteMethodInfo {
        public final String methodName;
        public final boolean isStatic;
        public final int byteCount;
        public final String[] writePattern;

        public WriteMethodInfo(String methodName, boolean isStatic, int byteCount, String[] writePattern) {
            this.methodName = methodName;
            this.isStatic = isStatic;
            this.byteCount = byteCount;
            this.writePattern = writePattern;
        }

        @Override
        public String toString() {
            return methodName + (isStatic ? " (static)" : "") + ": " +
                   byteCount + " bytes " + Arrays.toString(writePattern);
        }
    }

    /**
     * Keyed by method name in first-seen order; a later method with the same name never replaces
     * an entry.
     */
    private final Map<String, WriteMethodInfo> methods = new LinkedHashMap<>();
    /**
     * Holds only names; these methods get no write pattern.
     */
    private final Set<String> stringWriteMethods = new HashSet<>();
    private String bufferClassName;

    public Map<String, WriteMethodInfo> getMethods() { return Collections.unmodifiableMap(methods); }
    public Set<String> getStringWriteMethods() { return Collections.unmodifiableSet(stringWriteMethods); }
    public String getBufferClassName() { return bufferClassName; }

    /**
     * Reads the Buffer source file and classifies every void method in it.
     * Does nothing further if no byte array field can be found.
     */
    public void classify(File bufferFile) throws IOException {
        // Decoded with the platform default charset and split on \n only; a trailing \r on the
        // signature line is removed later by trim.
        String content = new String(Files.readAllBytes(bufferFile.toPath()));
        bufferClassName = bufferFile.getName().replace(".java", "");
        String[] lines = content.split("\n");

        String arrayField = findArrayField(content);
        if (arrayField == null) return;

        List<MethodBlock> methodBlocks = extractMethodBlocks(lines);
        for (MethodBlock block : methodBlocks) {
            classifyMethod(block, arrayField);
        }
    }

    /**
     * Auto-detect the byte array field name from the Buffer source.
     * Looks for patterns like: public byte[] fieldName OR private byte[] fieldName
     */
    private String findArrayField(String content) {
        // The public prefix is optional, so this returns the name from the first byte[]
        // declaration anywhere in the text, whatever its modifiers, or null when there is none.
        Matcher m = Pattern.compile("(?:public\\s+)?byte\\[\\]\\s+(\\w+)").matcher(content);
        if (m.find()) return m.group(1);
        return null;
    }

    private static class MethodBlock {
        String signature;
        String name;
        boolean isStatic;
        String body;
        String returnType;
        List<String> paramTypes;

        MethodBlock(String signature, String name, boolean isStatic, String body,
                    String returnType, List<String> paramTypes) {
            this.signature = signature;
            this.name = name;
            this.isStatic = isStatic;
            this.body = body;
            this.returnType = returnType;
            this.paramTypes = paramTypes;
        }
    }

    /**
     * Any line containing void name(...) starts a block. Lines from there on, signature included,
     * are appended until the count of { minus } falls back to zero after the first {, so an
     * opening brace on a later line still works. For example, void a() { x(); } ends on its own
     * line.
     */
    private List<MethodBlock> extractMethodBlocks(String[] lines) {
        List<MethodBlock> blocks = new ArrayList<>();
        Pattern methodPattern = Pattern.compile(
            "(public\\s+)?(static\\s+)?(final\\s+)?void\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*\\{?"
        );

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            Matcher m = methodPattern.matcher(line);
            if (m.find()) {
                boolean isStatic = m.group(2) != null;
                String methodName = m.group(4);
                String params = m.group(5).trim();

                List<String> paramTypes = parseParamTypes(params);

                StringBuilder body = new StringBuilder();
                int braceCount = 0;
                boolean started = false;
                for (int j = i; j < lines.length; j++) {
                    String bodyLine = lines[j];
                    for (char c : bodyLine.toCharArray()) {
                        if (c == '{') { braceCount++; started = true; }
                        if (c == '}') braceCount--;
                    }
                    body.append(bodyLine).append("\n");
                    if (started && braceCount == 0) break;
                }

                blocks.add(new MethodBlock(line, methodName, isStatic, body.toString(), "void", paramTypes));
            }
        }
        return blocks;
    }

    /**
     * Keeps the second-to-last token of each comma-separated part as its type, so "final int var1,
     * String var2" gives [int, String]. A part with fewer than two tokens adds nothing.
     */
    private List<String> parseParamTypes(String params) {
        List<String> types = new ArrayList<>();
        if (params.isEmpty()) return types;
        String[] parts = params.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            String[] tokens = trimmed.split("\\s+");
            if (tokens.length >= 2) {
                types.add(tokens[tokens.length - 2]);
            }
        }
        return types;
    }

    /**
     * String writers are filed and array copies dropped before any write matching, so neither
     * reaches methods even if it also writes single bytes.
     */
    private void classifyMethod(MethodBlock block, String arrayField) {
        String body = block.body;

        if (isStringWriteMethod(block)) {
            stringWriteMethods.add(block.name);
            return;
        }

        if (isByteArrayCopyMethod(block)) {
            return;
        }

        // Build pattern for array field writes
        String prefix = block.isStatic
            ? ("var0\\." + arrayField)
            : ("(?:this\\.)?" + arrayField);
        // Static methods match only through a receiver named var0, and instance methods match with
        // or without this. The lazy (.+?); captures up to the first semicolon, so
        // this.array[++this.offset] = (byte)(var1 >> 8); yields (var1 >> 8).
        Pattern writePattern = Pattern.compile(
            prefix + "\\[([^]]+)\\]\\s*=\\s*\\(byte\\)(.+?);"
        );

        Matcher m = writePattern.matcher(body);
        List<String> writeTypes = new ArrayList<>();

        while (m.find()) {
            String expression = m.group(2).trim();
            writeTypes.add(classifyExpression(expression));
        }

        if (!writeTypes.isEmpty()) {
            WriteMethodInfo newInfo = new WriteMethodInfo(
                block.name, block.isStatic, writeTypes.size(), writeTypes.toArray(new String[0]));
            // On a repeated name, such as an overload, the first entry stays; a warning is printed
            // only when the two label sequences differ.
            if (!methods.containsKey(block.name)) {
                methods.put(block.name, newInfo);
            } else {
                WriteMethodInfo existing = methods.get(block.name);
                if (!Arrays.equals(existing.writePattern, newInfo.writePattern)) {
                    System.err.println("WARNING: Duplicate method '" + block.name +
                        "' with different write patterns: " +
                        Arrays.toString(existing.writePattern) + " vs " +
                        Arrays.toString(newInfo.writePattern) + " \u2014 keeping first occurrence");
                }
            }
        }
    }

    private boolean isStringWriteMethod(MethodBlock block) {
        return block.paramTypes.contains("String") || block.paramTypes.contains("CharSequence");
    }

    /**
     * A byte[] parameter or any arraycopy text in the body marks a bulk copy, and such a method is
     * not recorded anywhere.
     */
    private boolean isByteArrayCopyMethod(MethodBlock block) {
        return block.paramTypes.contains("byte[]") ||
               block.body.contains("System.arraycopy") ||
               block.body.contains("arraycopy");
    }

    /**
     * Checks run in order: s 0 or s 128 for a subtraction from that constant, a 128 for adding 128
     * on either side, r N for a >> or >>> shift by a literal N, and v otherwise. One outer pair of
     * parentheses is stripped first, so (var1 >> 8) gives r 8, while 128 - (var1 >> 8) gives s
     * 128.
     */
    private String classifyExpression(String expr) {
        expr = expr.trim();

        if (expr.startsWith("(") && expr.endsWith(")")) {
            expr = expr.substring(1, expr.length() - 1).trim();
        }

        if (expr.matches("0\\s*-\\s*.*")) return "s 0";
        if (expr.matches("128\\s*-\\s*.*")) return "s 128";

        if (expr.matches(".*\\+\\s*128") || expr.matches("128\\s*\\+\\s*.*")) {
            return "a 128";
        }

        Matcher shiftMatch = Pattern.compile(">>>?\\s*(\\d+)").matcher(expr);
        if (shiftMatch.find()) {
            return "r " + shiftMatch.group(1);
        }

        return "v";
    }
}
