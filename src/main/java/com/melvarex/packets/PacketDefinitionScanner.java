/*
 * Finds the places in a directory of Java sources where a packet node is built through a resolved
 * factory class, collects the buffer calls that fill each node, and gives each group a packet
 * name. scan loads names from the SearchContext, works out the packet buffer class and its parent
 * from source text, and classifies the parent's methods. It then counts client packet field
 * references, scans every file in sorted order, and renames leftover unknowns by pairing
 * heuristics. All results go into one shared definitions map, keeping the best candidate per key.
 * printResults, generateConstants and the getters read fields that scan sets, so scan has to run
 * first.
 */
package com.melvarex.packets;

import com.melvarex.SearchContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stateful: definitions and clientPacketFieldOccurrences are filled by scan and never cleared, so
 * a second scan on the same instance adds to and competes with the first one's results.
 */
public class PacketDefinitionScanner {

	/**
	 * One call made on a packet's buffer after the node is created, in source order; it is
	 * recorded whether or not the classifier knows the method.
	 */
	public static class WriteCall {
		public final String methodName;
		public final boolean isStatic;
		/**
		 * Comes from the classifier, or is {"string"} or {"?"}; in this class its length is also
		 * treated as the byte count of the write (MOVE_GAMECLICK, OPHELDD).
		 */
		public final String[] writePattern;

		public WriteCall(String methodName, boolean isStatic, String[] writePattern) {
			this.methodName = methodName;
			this.isStatic = isStatic;
			this.writePattern = writePattern;
		}
	}

	/**
	 * A best candidate for one packet; actionCode is -1 when findEnclosingActionCode found no
	 * numeric comparison above the factory call.
	 */
	public static class PacketDefinition {
		public final String name;
		/**
		 * The member name referenced on the client packet class inside the factory call, e.g. "xy"
		 * from "Factory.get(ClientPacket.xy".
		 */
		public final String clientPacketField;
		public final List<WriteCall> writes;
		/**
		 * File name with ".java" removed.
		 */
		public final String sourceFile;
		public final int actionCode;

		public PacketDefinition(String name, String clientPacketField, List<WriteCall> writes, String sourceFile,
				int actionCode) {
			this.name = name;
			this.clientPacketField = clientPacketField;
			this.writes = writes;
			this.sourceFile = sourceFile;
			this.actionCode = actionCode;
		}
	}

	// Resolved infrastructure names
	private String factoryClass;
	/**
	 * This field and the six below it are read from the SearchContext by loadInfrastructureNames;
	 * every regex in the scan is built from them with Pattern.quote.
	 */
	private String clientPacketClass;
	private String packetWriterField;
	private String addNodeMethod;
	private String packetNodeClass;
	private String bufferField;
	private String doActionClass;
	private String eventMouseClickField;

	// Names derived during scan
	private String packetBufferClass;
	/**
	 * Parent class of packetBufferClass, found by deriveBufferClasses; scan names the classifier's
	 * input file after it and stops early if that file is missing.
	 */
	private String extendedBufferClass;

	// Action code to packet name mapping
	private static final Map<Integer, String> ACTION_TO_PACKET = new LinkedHashMap<>();
	static {
		// Keyed by the number in the nearest "if (x == N)" above a factory call; both 57 and 1007
		// map to IF_BUTTON, which determinePacketName splits into IF_BUTTONX or IF_SUBOP by write
		// count.
		ACTION_TO_PACKET.put(2, "OPLOCT");
		ACTION_TO_PACKET.put(3, "OPLOC1");
		ACTION_TO_PACKET.put(4, "OPLOC2");
		ACTION_TO_PACKET.put(5, "OPLOC3");
		ACTION_TO_PACKET.put(6, "OPLOC4");
		ACTION_TO_PACKET.put(1001, "OPLOC5");
		ACTION_TO_PACKET.put(8, "OPNPCT");
		ACTION_TO_PACKET.put(9, "OPNPC1");
		ACTION_TO_PACKET.put(10, "OPNPC2");
		ACTION_TO_PACKET.put(11, "OPNPC3");
		ACTION_TO_PACKET.put(12, "OPNPC4");
		ACTION_TO_PACKET.put(13, "OPNPC5");
		ACTION_TO_PACKET.put(15, "OPPLAYERT");
		ACTION_TO_PACKET.put(17, "OPOBJT");
		ACTION_TO_PACKET.put(18, "OPOBJ1");
		ACTION_TO_PACKET.put(19, "OPOBJ2");
		ACTION_TO_PACKET.put(20, "OPOBJ3");
		ACTION_TO_PACKET.put(21, "OPOBJ4");
		ACTION_TO_PACKET.put(22, "OPOBJ5");
		ACTION_TO_PACKET.put(24, "OPHELDD_SIMPLE");
		ACTION_TO_PACKET.put(58, "IF_BUTTONT");
		ACTION_TO_PACKET.put(44, "OPPLAYER1");
		ACTION_TO_PACKET.put(45, "OPPLAYER2");
		ACTION_TO_PACKET.put(46, "OPPLAYER3");
		ACTION_TO_PACKET.put(47, "OPPLAYER4");
		ACTION_TO_PACKET.put(48, "OPPLAYER5");
		ACTION_TO_PACKET.put(49, "OPPLAYER6");
		ACTION_TO_PACKET.put(50, "OPPLAYER7");
		ACTION_TO_PACKET.put(51, "OPPLAYER8");
		ACTION_TO_PACKET.put(57, "IF_BUTTON");
		ACTION_TO_PACKET.put(1007, "IF_BUTTON");
		ACTION_TO_PACKET.put(60, "SET_HEADING");
		ACTION_TO_PACKET.put(3104, "RESUME_COUNTDIALOG");
		ACTION_TO_PACKET.put(3105, "RESUME_NAMEDIALOG");
		ACTION_TO_PACKET.put(3106, "RESUME_STRINGDIALOG");
		ACTION_TO_PACKET.put(3115, "RESUME_OBJDIALOG");
	}

	// Per-packet field name maps (write number -> field name)
	private static final Map<String, String[]> PACKET_FIELD_NAMES = new LinkedHashMap<>();
	static {
		// Each array lists field names in write order; getFieldNames only uses an array whose
		// length equals the packet's write count, so a mismatch falls through to prefix matching
		// or to generic names.
		PACKET_FIELD_NAMES.put("OPLOC1", new String[] {"worldPointY", "worldPointX", "ctrlDown", "subop", "objectId"});
		PACKET_FIELD_NAMES.put("OPLOC2", new String[] {"worldPointY", "objectId", "worldPointX", "subop", "ctrlDown"});
		PACKET_FIELD_NAMES.put("OPLOC3", new String[] {"objectId", "subop", "ctrlDown", "worldPointY", "worldPointX"});
		PACKET_FIELD_NAMES.put("OPLOC4", new String[] {"ctrlDown", "worldPointX", "objectId", "subop", "worldPointY"});
		PACKET_FIELD_NAMES.put("OPLOC5", new String[] {"worldPointY", "worldPointX", "ctrlDown", "subop", "objectId"});
		// Base entry reached by prefix matching, e.g. a five-write "OPLOCE" matches none of
		// OPLOC1..OPLOC5 and takes these names.
		PACKET_FIELD_NAMES.put("OPLOC", new String[] {"worldPointY", "subop", "objectId", "ctrlDown", "worldPointX"});
		PACKET_FIELD_NAMES.put("OPNPC1", new String[] {"npcIndex", "subop", "ctrlDown"});
		PACKET_FIELD_NAMES.put("OPNPC2", new String[] {"npcIndex", "subop", "ctrlDown"});
		PACKET_FIELD_NAMES.put("OPNPC3", new String[] {"ctrlDown", "subop", "npcIndex"});
		PACKET_FIELD_NAMES.put("OPNPC4", new String[] {"subop", "npcIndex", "ctrlDown"});
		PACKET_FIELD_NAMES.put("OPNPC5", new String[] {"subop", "ctrlDown", "npcIndex"});
		PACKET_FIELD_NAMES.put("OPNPC", new String[] {"npcIndex", "ctrlDown", "subop"});
		PACKET_FIELD_NAMES.put("OPOBJ1",
				new String[] {"objectId", "subop", "worldPointY", "ctrlDown", "worldPointX"});
		PACKET_FIELD_NAMES.put("OPOBJ2",
				new String[] {"ctrlDown", "subop", "worldPointY", "objectId", "worldPointX"});
		PACKET_FIELD_NAMES.put("OPOBJ3",
				new String[] {"ctrlDown", "worldPointX", "objectId", "subop", "worldPointY"});
		PACKET_FIELD_NAMES.put("OPOBJ4",
				new String[] {"subop", "objectId", "worldPointX", "worldPointY", "ctrlDown"});
		PACKET_FIELD_NAMES.put("OPOBJ5",
				new String[] {"subop", "worldPointX", "objectId", "worldPointY", "ctrlDown"});
		PACKET_FIELD_NAMES.put("OPOBJ",
				new String[] {"subop", "ctrlDown", "worldPointY", "objectId", "worldPointX"});
		PACKET_FIELD_NAMES.put("OPPLAYER", new String[] {"ctrlDown", "playerIndex"});
		PACKET_FIELD_NAMES.put("OPLOCT",
				new String[] {"ctrlDown", "slot", "objectId", "widgetId", "worldPointY", "worldPointX", "itemId"});
		PACKET_FIELD_NAMES.put("OPNPCT", new String[] {"ctrlDown", "itemId", "npcIndex", "slot", "widgetId"});
		PACKET_FIELD_NAMES.put("OPOBJT",
				new String[] {"slot", "objectId", "worldPointX", "widgetId", "ctrlDown", "itemId", "worldPointY"});
		PACKET_FIELD_NAMES.put("OPPLAYERT", new String[] {"itemId", "ctrlDown", "slot", "widgetId", "playerIndex"});
		PACKET_FIELD_NAMES.put("EVENT_MOUSE_CLICK", new String[] {"mouseY", "mouseInfo", "mouseX", "0"});
		PACKET_FIELD_NAMES.put("MOVE_GAMECLICK",
				new String[] {"5", "worldPointX", "worldPointY", "ctrlDown"});
		PACKET_FIELD_NAMES.put("IF_BUTTONX", new String[] {"widgetId", "slot", "itemId", "opCode"});
		PACKET_FIELD_NAMES.put("IF_BUTTONT", new String[] {"destinationWidgetId", "sourceSlot",
				"destinationItemId", "destinationSlot", "sourceItemId", "sourceWidgetId"});
		PACKET_FIELD_NAMES.put("IF_SUBOP", new String[] {"widgetId", "slot", "itemId", "menuIndex", "subActionIndex"});
		PACKET_FIELD_NAMES.put("SET_HEADING", new String[] {"orientation"});
		PACKET_FIELD_NAMES.put("OPHELDD", new String[] {"selectedId", "selectedItemId",
				"selectedChildIndex", "destId", "destItemId", "destChildIndex"});
		PACKET_FIELD_NAMES.put("RESUME_COUNTDIALOG", new String[] {"var0"});
		PACKET_FIELD_NAMES.put("RESUME_OBJDIALOG", new String[] {"var0"});
		PACKET_FIELD_NAMES.put("RESUME_NAMEDIALOG", new String[] {"length", "string"});
		PACKET_FIELD_NAMES.put("RESUME_STRINGDIALOG", new String[] {"length", "string"});
		PACKET_FIELD_NAMES.put("RESUME_PAUSEBUTTON", new String[] {"var0", "var1"});
	}

	// Collected definitions: key = packet name (plus client packet field for unknowns), value = best
	// definition so far
	private final Map<String, PacketDefinition> definitions = new LinkedHashMap<>();
	// client packet field name -> number of factory calls referencing it across all scanned files
	private final Map<String, Integer> clientPacketFieldOccurrences = new HashMap<>();

	/**
	 * Recreated on each scan; null until scan reaches that point.
	 */
	private BufferMethodClassifier classifier;

	/**
	 * Returns the live definitions map itself. The early returns, when the buffer file is missing
	 * or cannot be classified, hand back whatever earlier scans stored, without scanning any file.
	 */
	public Map<String, PacketDefinition> scan(File directory, SearchContext context) {
		loadInfrastructureNames(context);
		deriveBufferClasses(directory);

		classifier = new BufferMethodClassifier();
		// Expects the parent buffer class to live in a same-named file directly inside the
		// directory.
		File bufferFile = new File(directory, extendedBufferClass + ".java");
		if (bufferFile.exists()) {
			try {
				classifier.classify(bufferFile);
			} catch (IOException e) {
				System.out.println("Error classifying buffer methods: " + e.getMessage());
				return definitions;
			}
		} else {
			System.out.println("Buffer class file not found: " + bufferFile.getName());
			return definitions;
		}

		// Count client packet field occurrences across the entire directory
		countClientPacketFieldOccurrences(directory);

		// listFiles returns null when the directory cannot be listed, which ends the scan before
		// naming heuristics run.
		File[] files = directory.listFiles((d, name) -> name.endsWith(".java"));
		if (files == null)
			return definitions;

		// Sort files for consistent ordering
		Arrays.sort(files);

		// Occurrence counts must be complete before this loop because determinePacketName reads
		// them. Sorting matters because replacement needs a strict improvement, so on a tie the
		// definition from the alphabetically earlier file is kept.
		for (File file : files) {
			try {
				// An unreadable file is reported and skipped; the other files are still scanned.
				scanFile(file);
			} catch (IOException e) {
				System.out.println("Error scanning file: " + file.getName() + " - " + e.getMessage());
			}
		}

		// Apply heuristic-based naming for remaining unknowns
		applyHeuristicNames();

		return definitions;
	}

	private void loadInfrastructureNames(SearchContext context) {
		factoryClass = context.getResolvedName("classContainingGetPacketBufferNodeName");
		clientPacketClass = context.getResolvedName("clientPacketClassName");
		packetWriterField = context.getResolvedName("packetWriterFieldName");
		addNodeMethod = context.getResolvedName("addNodeMethodName");
		packetNodeClass = context.getResolvedName("packetBufferNodeClassName");
		bufferField = context.getResolvedName("packetBufferNodeFieldName");
		doActionClass = context.getResolvedName("DoActionClassName");
		eventMouseClickField = context.getResolvedName("EventMouseClickObfuscatedName");
	}

	/**
	 * Reads the node class source and takes the token just before the buffer field's declaration
	 * as its type, e.g. "public Foo bar;" with bufferField "bar" gives "Foo". Only the first match
	 * counts.
	 */
	private void deriveBufferClasses(File directory) {
		// Scan PacketBufferNode to find PacketBuffer type
		File nodeFile = new File(directory, packetNodeClass + ".java");
		if (nodeFile.exists()) {
			try {
				// Decodes with the platform default charset.
				String content = new String(Files.readAllBytes(nodeFile.toPath()));
				Pattern fieldPattern = Pattern.compile(
						"(\\w+)\\s+" + Pattern.quote(bufferField) + "\\s*[;=]");
				Matcher m = fieldPattern.matcher(content);
				if (m.find()) {
					packetBufferClass = m.group(1);
				}
			} catch (IOException e) {
				System.out.println("Error reading PacketBufferNode file: " + e.getMessage());
			}
		}

		// Without the packet buffer type the parent cannot be looked up, so extendedBufferClass
		// also stays null.
		if (packetBufferClass == null) {
			System.out.println("Could not determine PacketBuffer class name");
			return;
		}

		// Scan PacketBuffer to find Buffer parent class
		File pbFile = new File(directory, packetBufferClass + ".java");
		if (pbFile.exists()) {
			try {
				String content = new String(Files.readAllBytes(pbFile.toPath()));
				// Captures only the direct superclass named after "extends", e.g. "class Foo
				// extends Bar" gives "Bar".
				Pattern extendsPattern = Pattern.compile(
						"class\\s+" + Pattern.quote(packetBufferClass) + "\\s+extends\\s+(\\w+)");
				Matcher m = extendsPattern.matcher(content);
				if (m.find()) {
					extendedBufferClass = m.group(1);
				}
			} catch (IOException e) {
				System.out.println("Error reading PacketBuffer file: " + e.getMessage());
			}
		}

		if (extendedBufferClass == null) {
			System.out.println("Could not determine extended Buffer class name");
		}
	}

	/**
	 * Counts every match across each file's whole text, so three factory calls on one line add 3;
	 * scanFile processes only one call per line. Unreadable files are skipped silently, which
	 * lowers counts.
	 */
	private void countClientPacketFieldOccurrences(File directory) {
		// Unlike scanFile, this does not capture the factory method name; only the client packet
		// field is counted.
		Pattern factoryPattern = Pattern.compile(
				Pattern.quote(factoryClass) + "\\.\\w+\\(" + Pattern.quote(clientPacketClass)
						+ "\\.(\\w+)");

		File[] files = directory.listFiles((d, name) -> name.endsWith(".java"));
		if (files == null)
			return;

		for (File file : files) {
			try {
				String content = new String(Files.readAllBytes(file.toPath()));
				Matcher m = factoryPattern.matcher(content);
				while (m.find()) {
					// First sighting stores 1, later ones add 1.
					clientPacketFieldOccurrences.merge(m.group(1), 1, Integer::sum);
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Works line by line after splitting on "\n". A factory call is only used when the same line
	 * also declares a variable of the packet node class assigned from the factory; other calls are
	 * skipped.
	 */
	private void scanFile(File file) throws IOException {
		String content = new String(Files.readAllBytes(file.toPath()));
		String[] lines = content.split("\n");
		String fileName = file.getName().replace(".java", "");

		// Find all get***(ClientPacket.xxx) calls via factory methods
		Pattern factoryPattern = Pattern.compile(
				Pattern.quote(factoryClass) + "\\.(\\w+)\\(" + Pattern.quote(clientPacketClass)
						+ "\\.(\\w+)");

		for (int i = 0; i < lines.length; i++) {
			Matcher m = factoryPattern.matcher(lines[i]);
			if (m.find()) {
				String clientPacketField = m.group(2);
				String packetVar = extractPacketVar(lines[i]);

				if (packetVar != null) {
					// Writes are collected from the line after the declaration up to the matching
					// addNode call.
					List<WriteCall> writes = extractWriteCalls(lines, i + 1, packetVar, fileName);
					// Searches upward from the declaration line for the controlling numeric
					// comparison.
					int actionCode = findEnclosingActionCode(lines, i);
					String packetName = determinePacketName(actionCode, clientPacketField, writes, fileName);

					// Only "UNKNOWN_" names get the client packet field appended to the key, so
					// distinct unknown packets never overwrite each other. For example,
					// "UNKNOWN_PACKET_ab" becomes key "UNKNOWN_PACKET_ab_ab".
					String key = packetName.startsWith("UNKNOWN_")
							? packetName + "_" + clientPacketField
							: packetName;

					PacketDefinition existing = definitions.get(key);

					// Pick the best scan result for each packet
					boolean replace = false;
					if (existing == null) {
						replace = true;
					} else {
						// Example: for OPNPC1 (expects 3), an existing 4-write scan differs by 1
						// and a new 3-write scan by 0, so the new one replaces it. Equal
						// differences keep the existing definition.
						int expectedWrites = expectedWriteCount(packetName);
						if (expectedWrites > 0) {
							// For known packet types, prefer the scan with write count closest to
							// expected
							int existingDiff = Math.abs(existing.writes.size() - expectedWrites);
							int newDiff = Math.abs(writes.size() - expectedWrites);
							replace = newDiff < existingDiff;
						} else {
							// For unknowns, prefer the scan with more writes
							replace = writes.size() > existing.writes.size();
						}
					}

					if (replace) {
						definitions.put(key,
								new PacketDefinition(packetName, clientPacketField, writes, fileName,
										actionCode));
					}
				}
			}
		}
	}

	/**
	 * Example: "Node p = Factory.get(" gives "p". A reassignment without the type name in front
	 * does not match, so that call is ignored. The pattern is compiled on every call.
	 */
	private String extractPacketVar(String line) {
		Pattern varPattern = Pattern.compile(
				Pattern.quote(packetNodeClass) + "\\s+(\\w+)\\s*=\\s*"
						+ Pattern.quote(factoryClass));
		Matcher m = varPattern.matcher(line);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	/**
	 * Reads at most 50 lines from startLine and stops early at
	 * "[client.]writer.addNode(packetVar". Every call whose receiver, or whose first argument for
	 * static calls, is the packet's buffer or an alias of it becomes one WriteCall, in source
	 * order.
	 */
	private List<WriteCall> extractWriteCalls(String[] lines, int startLine, String packetVar,
			String fileName) {
		List<WriteCall> writes = new ArrayList<>();

		// Track buffer aliases: "Buffer local = packetVar.bufferField;"
		Set<String> bufferAliases = new HashSet<>();
		// packetVar comes from a \w+ capture, so it needs no quoting here.
		String primaryBuffer = packetVar + "\\." + Pattern.quote(bufferField);

		// End pattern: addNode call for this packet
		String endPattern = "(?:client\\.)?" + Pattern.quote(packetWriterField) + "\\."
				+ Pattern.quote(addNodeMethod) + "\\(" + Pattern.quote(packetVar);

		for (int i = startLine; i < Math.min(startLine + 50, lines.length); i++) {
			String line = lines[i].trim();

			// Stop with implicit scope check: addNode with this packet var
			if (Pattern.compile(endPattern).matcher(line).find()) {
				break;
			}

			// Check for buffer alias assignment: "Buffer local = packetVar.bufferField;"
			Pattern aliasPattern = Pattern.compile(
					"\\w+\\s+(\\w+)\\s*=\\s*" + primaryBuffer + "\\s*;");
			Matcher aliasM = aliasPattern.matcher(line);
			if (aliasM.find()) {
				bufferAliases.add(aliasM.group(1));
				continue;
			}

			// Build regex for instance buffer write calls
			String instancePattern = "(?:" + primaryBuffer + "|"
					+ (bufferAliases.isEmpty() ? "NOMATCH" : String.join("|", bufferAliases))
					+ ")\\.(\\w+)\\(";
			Matcher instanceM = Pattern.compile(instancePattern).matcher(line);
			// Only the first matching call on a line is taken; "continue" stops the same line from
			// also being treated as a static call.
			if (instanceM.find()) {
				String methodName = instanceM.group(1);
				WriteCall wc = resolveWriteCall(methodName, false);
				if (wc != null)
					writes.add(wc);
				continue;
			}

			// Build regex for static buffer write calls (ExtendedBuffer.method(buffer, ...))
			if (extendedBufferClass != null) {
				String staticPattern = Pattern.quote(extendedBufferClass) + "\\.(\\w+)\\(" + "(?:"
						+ primaryBuffer + "|" + (bufferAliases.isEmpty() ? "NOMATCH"
								: String.join("|", bufferAliases)) + ")";
				Matcher staticM = Pattern.compile(staticPattern).matcher(line);
				if (staticM.find()) {
					String methodName = staticM.group(1);
					WriteCall wc = resolveWriteCall(methodName, true);
					if (wc != null)
						writes.add(wc);
				}
			}
		}

		return writes;
	}

	/**
	 * Lookup order is the classified write methods first, then string write methods, then {"?"}.
	 * Because calls like clears or resets still produce a WriteCall, they count toward write
	 * totals in the replacement rules and heuristics.
	 */
	private WriteCall resolveWriteCall(String methodName, boolean isStatic) {
		BufferMethodClassifier.WriteMethodInfo info = classifier.getMethods().get(methodName);
		if (info != null) {
			return new WriteCall(methodName, isStatic, info.writePattern);
		}
		if (classifier.getStringWriteMethods().contains(methodName)) {
			return new WriteCall(methodName, isStatic, new String[] {"string"});
		}
		// Non-write method on buffer (init, clear, etc.) - include as unknown
		return new WriteCall(methodName, isStatic, new String[] {"?"});
	}

	/**
	 * Walks upward at most 30 lines, nearest first, and returns the first equality with an integer
	 * literal on either side. Example: "} else if (op == 9) {" two lines up gives 9. A compound
	 * condition such as "if (a == 3 && b)" does not match. Returns -1 when nothing matches.
	 */
	private int findEnclosingActionCode(String[] lines, int lineIndex) {
		// Scan backwards up to 30 lines for an if/else-if condition with a numeric code
		for (int i = lineIndex - 1; i >= Math.max(0, lineIndex - 30); i--) {
			String line = lines[i].trim();

			// Pattern: if (varName == CODE) or else if (varName == CODE)
			// Also: if (CODE == varName) or else if (CODE == varName)
			Matcher m1 = Pattern.compile("if\\s*\\(\\s*\\w+\\s*==\\s*(-?\\d+)\\s*\\)").matcher(line);
			if (m1.find())
				return Integer.parseInt(m1.group(1));

			Matcher m2 = Pattern.compile("if\\s*\\(\\s*(-?\\d+)\\s*==\\s*\\w+\\s*\\)").matcher(line);
			if (m2.find())
				return Integer.parseInt(m2.group(1));

			Matcher m3 = Pattern.compile("else\\s+if\\s*\\(\\s*\\w+\\s*==\\s*(-?\\d+)\\s*\\)")
					.matcher(line);
			if (m3.find())
				return Integer.parseInt(m3.group(1));

			Matcher m4 = Pattern.compile("else\\s+if\\s*\\(\\s*(-?\\d+)\\s*==\\s*\\w+\\s*\\)")
					.matcher(line);
			if (m4.find())
				return Integer.parseInt(m4.group(1));
		}
		return -1;
	}

	/**
	 * The checks run in a fixed order: mouse-click field, then a positive action code, then the
	 * MOVE_GAMECLICK heuristic, then the non-DoAction heuristics. A zero or negative code skips
	 * the action table.
	 */
	private String determinePacketName(int actionCode, String clientPacketField, List<WriteCall> writes,
			String fileName) {

		// Special case: EVENT_MOUSE_CLICK
		if (clientPacketField.equals(eventMouseClickField)) {
			return "EVENT_MOUSE_CLICK";
		}

		// Try action code mapping first
		if (actionCode > 0) {
			String packetName = ACTION_TO_PACKET.get(actionCode);
			if (packetName != null) {
				// Refine IF_BUTTON variants by write count
				if (packetName.equals("IF_BUTTON")) {
					// Example: action 57 with 5 writes gives IF_SUBOP; with 4 or fewer writes it
					// gives IF_BUTTONX.
					if (writes.size() <= 4) {
						return "IF_BUTTONX";
					} else {
						return "IF_SUBOP";
					}
				}
				return packetName;
			}
			// A mapped code never reaches this line, but an unmapped positive code is not prefixed
			// "UNKNOWN_", so its key carries no client packet field. Two different client packet
			// fields under the same unmapped code share one key and compete under the more-writes
			// rule.
			return "ACTION_" + actionCode;
		}

		// No action code - try heuristic for MOVE_GAMECLICK:
		// referenced at least 3 times, 4 byte-only writes totalling 6 bytes
		Integer count = clientPacketFieldOccurrences.get(clientPacketField);
		// Example: four writes with pattern lengths 1, 2, 2, 1 total 6 and qualify. Any string,
		// "?" or empty pattern rules the packet out. The count covers the whole directory, this
		// call included.
		if (count != null && count >= 3 && writes.size() == 4) {
			boolean hasNonByteWrite = writes.stream()
					.anyMatch(w -> w.writePattern.length == 0
							|| "string".equals(w.writePattern[0])
							|| "?".equals(w.writePattern[0]));
			if (!hasNonByteWrite) {
				int totalBytes = writes.stream().mapToInt(w -> w.writePattern.length).sum();
				if (totalBytes == 6) {
					return "MOVE_GAMECLICK";
				}
			}
		}

		// Non-DoAction file heuristics
		return applyNonDoActionHeuristic(clientPacketField, writes, fileName);
	}

	/**
	 * Tried in order: no writes, any string write, six-write OPHELDD shape, two-write pause
	 * button, single-write dialogs, then UNKNOWN_PACKET. The first match wins.
	 */
	private String applyNonDoActionHeuristic(String clientPacketField, List<WriteCall> writes,
			String fileName) {
		boolean hasStringWrite = writes.stream()
				.anyMatch(w -> w.writePattern.length > 0 && "string".equals(w.writePattern[0]));

		if (writes.isEmpty()) {
			return "UNKNOWN_EMPTY_" + clientPacketField;
		}

		if (hasStringWrite) {
			// String-writing packets keep the client packet field in their name, so they stay
			// distinct without a suffixed key. applyHeuristicNames may later rename them.
			return "RESUME_STRING_" + clientPacketField;
		}

		// Example: pattern lengths 4, 2, 4, 2, 1, 1 have two four-byte and two two-byte writes,
		// giving OPHELDD.
		if (writes.size() == 6) {
			long fourByteWrites = writes.stream().filter(w -> w.writePattern.length == 4).count();
			long twoByteWrites = writes.stream().filter(w -> w.writePattern.length == 2).count();
			if (fourByteWrites >= 2 && twoByteWrites >= 2) {
				return "OPHELDD";
			}
		}

		if (writes.size() == 2 && !hasStringWrite) {
			// Two writes totalling 6 bytes, one of them 2 bytes: pause button
			BufferMethodClassifier.WriteMethodInfo info0 = classifier.getMethods()
					.get(writes.get(0).methodName);
			BufferMethodClassifier.WriteMethodInfo info1 = classifier.getMethods()
					.get(writes.get(1).methodName);
			// Uses classifier byte counts rather than pattern lengths; a "?" or string method has
			// no entry here, so such a pair never becomes a pause button.
			if (info0 != null && info1 != null) {
				int total = info0.byteCount + info1.byteCount;
				// Example: byte counts 4 and 2 qualify; 3 and 3 total 6 but neither is 2, so they
				// fall through.
				if (total == 6 && (info0.byteCount == 2 || info1.byteCount == 2)) {
					return "RESUME_PAUSEBUTTON";
				}
			}
		}

		if (writes.size() == 1) {
			int byteCount = 0;
			BufferMethodClassifier.WriteMethodInfo info = classifier.getMethods()
					.get(writes.get(0).methodName);
			// An unclassified method leaves byteCount at 0, which ends at UNKNOWN_PACKET.
			if (info != null)
				byteCount = info.byteCount;

			// These names get no suffixed key, so two single four-byte packets compete under the
			// more-writes rule and, with equal counts, the first one scanned stays.
			if (byteCount == 4) {
				return "RESUME_COUNTDIALOG";
			}
			if (byteCount == 2) {
				return "RESUME_OBJDIALOG";
			}
			if (byteCount == 1) {
				return "UNKNOWN_1BYTE_" + clientPacketField;
			}
		}

		return "UNKNOWN_PACKET_" + clientPacketField;
	}

	/**
	 * Runs after all files are scanned and only renames entries; keys found by action code are
	 * left alone except where a put below overwrites the same name.
	 */
	private void applyHeuristicNames() {
		List<String> unknownKeys = definitions.keySet().stream()
				.filter(k -> k.startsWith("UNKNOWN_")).collect(Collectors.toList());

		// IF_BUTTON vs IF_SUBOP: 4-field vs 5-field with matching first 4 fields
		String buttonXKey = null;
		String subOpKey = null;
		// Takes the first pair in map insertion order: a four-write unknown and a five-write
		// unknown, both starting with a four-byte write, whose first four method names match.
		outer: for (int i = 0; i < unknownKeys.size(); i++) {
			PacketDefinition pi = definitions.get(unknownKeys.get(i));
			if (pi == null || pi.writes.size() != 4
					|| pi.writes.get(0).writePattern.length != 4)
				continue;
			for (int j = 0; j < unknownKeys.size(); j++) {
				if (i == j)
					continue;
				PacketDefinition pj = definitions.get(unknownKeys.get(j));
				if (pj == null || pj.writes.size() != 5
						|| pj.writes.get(0).writePattern.length != 4)
					continue;

				boolean match = true;
				for (int k = 0; k < 4; k++) {
					if (!pi.writes.get(k).methodName.equals(pj.writes.get(k).methodName)) {
						match = false;
						break;
					}
				}
				if (match) {
					buttonXKey = unknownKeys.get(i);
					subOpKey = unknownKeys.get(j);
					break outer;
				}
			}
		}

		// Example: unknowns A with [m1,m2,m3,m4] and B with [m1,m2,m3,m4,m5] become IF_BUTTONX and
		// IF_SUBOP. put replaces any existing entry under those names.
		if (buttonXKey != null && subOpKey != null) {
			PacketDefinition bx = definitions.remove(buttonXKey);
			PacketDefinition so = definitions.remove(subOpKey);
			definitions.put("IF_BUTTONX", new PacketDefinition("IF_BUTTONX", bx.clientPacketField, bx.writes,
					bx.sourceFile, bx.actionCode));
			definitions.put("IF_SUBOP", new PacketDefinition("IF_SUBOP", so.clientPacketField, so.writes,
					so.sourceFile, so.actionCode));
		}

		// RESUME_NAMEDIALOG vs RESUME_STRINGDIALOG: two writes each, the second a string
		// Sorted by client packet field name; an unresolved NAMEDIALOG takes the first, STRINGDIALOG
		// the next left
		if (!definitions.containsKey("RESUME_NAMEDIALOG")
				|| !definitions.containsKey("RESUME_STRINGDIALOG")) {
			// Only RESUME_STRING_ entries with exactly two writes whose second write is a string
			// are candidates.
			List<String> simpleStringKeys = definitions.keySet().stream()
					.filter(k -> k.startsWith("RESUME_STRING_"))
					.filter(k -> {
						PacketDefinition def = definitions.get(k);
						return def.writes.size() == 2
								&& def.writes.get(1).writePattern.length > 0
								&& "string".equals(def.writes.get(1).writePattern[0]);
					})
					.sorted(Comparator.comparing(k -> definitions.get(k).clientPacketField))
					.collect(Collectors.toList());

			// If RESUME_NAMEDIALOG already exists, next stays 0, so RESUME_STRINGDIALOG takes the
			// first sorted candidate.
			int next = 0;
			if (!definitions.containsKey("RESUME_NAMEDIALOG") && simpleStringKeys.size() >= 1) {
				PacketDefinition first = definitions.remove(simpleStringKeys.get(next++));
				definitions.put("RESUME_NAMEDIALOG",
						new PacketDefinition("RESUME_NAMEDIALOG", first.clientPacketField, first.writes,
								first.sourceFile, first.actionCode));
			}
			if (!definitions.containsKey("RESUME_STRINGDIALOG") && simpleStringKeys.size() > next) {
				PacketDefinition second = definitions.remove(simpleStringKeys.get(next));
				definitions.put("RESUME_STRINGDIALOG",
						new PacketDefinition("RESUME_STRINGDIALOG", second.clientPacketField, second.writes,
								second.sourceFile, second.actionCode));
			}
		}
	}

	/**
	 * The "contains T" test keeps target variants such as OPLOCT out of the base counts; names
	 * like OPHELDD_SIMPLE or IF_BUTTONX return 0 and fall under the more-writes rule in scanFile.
	 */
	private int expectedWriteCount(String packetName) {
		if (packetName.startsWith("OPLOC") && !packetName.contains("T"))
			return 5;
		if (packetName.startsWith("OPNPC") && !packetName.contains("T"))
			return 3;
		if (packetName.startsWith("OPOBJ") && !packetName.contains("T"))
			return 5;
		if (packetName.startsWith("OPPLAYER") && !packetName.contains("T"))
			return 2;
		if (packetName.equals("OPLOCT"))
			return 7;
		if (packetName.equals("OPNPCT"))
			return 5;
		if (packetName.equals("OPOBJT"))
			return 7;
		if (packetName.equals("OPPLAYERT"))
			return 5;
		if (packetName.equals("OPHELDD"))
			return 6;
		return 0; // Unknown
	}

	/**
	 * Categories match by key prefix, so one entry can print more than once, e.g. an OPLOCT key
	 * starts with "OPLOC" and appears under both OPLOC and Target Ops.
	 */
	public void printResults() {
		System.out.println("\n=== PACKET DEFINITIONS (" + definitions.size() + " found) ===");
		System.out.println("Buffer class: " + extendedBufferClass + " (PacketBuffer: "
				+ packetBufferClass + ")");
		System.out.println();

		// Derived constants section
		System.out.println("Derived constants:");
		System.out.println("  bufferClassName = " + packetBufferClass);
		System.out.println("  extendedBufferClassName = " + extendedBufferClass);
		System.out.println();

		printCategory("OPLOC", "OPLOC1", "OPLOC2", "OPLOC3", "OPLOC4", "OPLOC5", "OPLOCE");
		printCategory("OPNPC", "OPNPC1", "OPNPC2", "OPNPC3", "OPNPC4", "OPNPC5", "OPNPCE");
		printCategory("OPOBJ", "OPOBJ1", "OPOBJ2", "OPOBJ3", "OPOBJ4", "OPOBJ5", "OPOBJGROUND");
		printCategory("OPPLAYER", "OPPLAYER1", "OPPLAYER2", "OPPLAYER3", "OPPLAYER4", "OPPLAYER5",
				"OPPLAYER6", "OPPLAYER7", "OPPLAYER8");
		printCategory("Target Ops", "OPLOCT", "OPNPCT", "OPOBJT", "OPPLAYERT");
		printCategory("Widget Ops", "IF_BUTTONX", "IF_SUBOP", "OPHELDD", "SET_HEADING");
		printCategory("Mouse/Move", "EVENT_MOUSE_CLICK", "MOVE_GAMECLICK");
		printCategory("Resume/Dialog", "RESUME_");
		// The cast turns the varargs into a one-element array holding null, which printCategory
		// reads as the Other category.
		printCategory("Other", (String) null);
	}

	private void printCategory(String categoryName, String... prefixes) {
		List<Map.Entry<String, PacketDefinition>> entries;
		if (prefixes == null || (prefixes.length == 1 && prefixes[0] == null)) {
			// "Other" category - everything not matched by other prefixes
			Set<String> knownPrefixes =
					Set.of("OPLOC", "OPNPC", "OPOBJ", "OPPLAYER", "OPLOCT", "OPNPCT", "OPOBJT",
							"OPPLAYERT", "IF_BUTTONX", "IF_SUBOP", "OPHELDD", "SET_HEADING",
							"EVENT_MOUSE_CLICK", "MOVE_GAMECLICK", "RESUME_");
			// Picks keys that start with none of the known prefixes, such as UNKNOWN_ and ACTION_
			// keys; these print with def.name, which has no field suffix.
			entries = definitions.entrySet().stream()
					.filter(e -> knownPrefixes.stream()
							.noneMatch(p -> e.getKey().startsWith(p)))
					.collect(Collectors.toList());
		} else {
			entries = definitions.entrySet().stream().filter(e -> {
				for (String prefix : prefixes) {
					if (e.getKey().startsWith(prefix))
						return true;
				}
				return false;
			}).collect(Collectors.toList());
		}

		if (entries.isEmpty())
			return;

		System.out.println("--- " + categoryName + " ---");
		for (Map.Entry<String, PacketDefinition> entry : entries) {
			PacketDefinition def = entry.getValue();
			System.out.println("  " + def.name + ":");
			System.out.println(
					"    jbField = " + clientPacketClass + "." + def.clientPacketField);
			System.out.println("    source  = " + def.sourceFile + ".java");
			// The -1 "no code" value, and any zero or negative code, is not printed.
			if (def.actionCode > 0) {
				System.out.println("    action  = " + def.actionCode);
			}
			if (def.writes.isEmpty()) {
				System.out.println("    writes  = (none)");
			} else {
				System.out.println("    writes:");
				for (int i = 0; i < def.writes.size(); i++) {
					WriteCall wc = def.writes.get(i);
					String staticLabel =
							wc.isStatic ? " (static " + extendedBufferClass + ")" : "";
					System.out.println("      " + (i + 1) + ": " + wc.methodName + staticLabel
							+ " \u2192 " + Arrays.toString(wc.writePattern));
				}
			}
		}
		System.out.println();
	}

	/**
	 * Produces Java field declarations as text, in map order. Example: OPPLAYER1 with two writes
	 * gives OPPLAYER1_WRITE1 = "ctrlDown", OPPLAYER1_WRITE2 = "playerIndex", the two method names,
	 * and an OPPLAYER1_WRITES array. Values are written between quotes with no escaping.
	 */
	public String generateConstants() {
		StringBuilder sb = new StringBuilder();

		for (PacketDefinition def : definitions.values()) {
			String constPrefix = def.name;

			// Skip unknown/heuristic-incomplete packets
			if (constPrefix.startsWith("UNKNOWN_") || constPrefix.startsWith("ACTION_")
					|| constPrefix.startsWith("RESUME_STRING_")
					|| constPrefix.equals("OPNPC_LONG")
					|| constPrefix.equals("OPHELDD_SIMPLE")) {
				continue;
			}

			// Constants file entry
			sb.append("    public static final String ").append(constPrefix)
					.append("_OBFUSCATEDNAME = \"").append(def.clientPacketField).append("\";\n");
			// getFieldNames always returns exactly writes.size() names, so fieldNames[i] is in
			// range.
			String[] fieldNames = getFieldNames(def.name, def.writes.size());
			for (int i = 0; i < def.writes.size(); i++) {
				sb.append("    public static final String ").append(constPrefix).append("_WRITE")
						.append(i + 1).append(" = \"").append(fieldNames[i]).append("\";\n");
				sb.append("    public static final String ").append(constPrefix)
						.append("_METHOD_NAME").append(i + 1).append(" = \"")
						.append(def.writes.get(i).methodName).append("\";\n");
			}
			if (!def.writes.isEmpty()) {
				sb.append("    public static final String[][] ").append(constPrefix)
						.append("_WRITES = new String[][]{\n");
				for (int i = 0; i < def.writes.size(); i++) {
					WriteCall wc = def.writes.get(i);
					sb.append("            {");
					for (int j = 0; j < wc.writePattern.length; j++) {
						if (j > 0)
							sb.append(", ");
						sb.append("\"").append(wc.writePattern[j]).append("\"");
					}
					// A comma follows every row except the last.
					sb.append("}").append(i < def.writes.size() - 1 ? "," : "").append("\n");
				}
				sb.append("    };\n");
			}
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Exact name first, then the first prefix entry in insertion order with the right length.
	 * Example: OPNPCT with 3 writes misses its own five-name entry and takes OPNPC's names. OPNPC1
	 * with 4 writes matches nothing and gets write1..write4.
	 */
	private String[] getFieldNames(String packetName, int writeCount) {
		String[] names = PACKET_FIELD_NAMES.get(packetName);
		if (names != null && names.length == writeCount)
			return names;

		// Try prefix matching for E/T suffixed packets
		for (Map.Entry<String, String[]> entry : PACKET_FIELD_NAMES.entrySet()) {
			if (packetName.startsWith(entry.getKey()) && entry.getValue().length == writeCount) {
				return entry.getValue();
			}
		}

		// Try "OPNPC" generic when we have "OPNPCE" etc.
		if (packetName.startsWith("OPNPC") && !packetName.contains("T")) {
			names = PACKET_FIELD_NAMES.get("OPNPC");
			if (names != null && names.length == writeCount)
				return names;
		}

		// Fallback: generic write numbered names
		String[] generic = new String[writeCount];
		// Numbering starts at 1, matching the WRITE and METHOD_NAME suffixes in generateConstants.
		for (int i = 0; i < writeCount; i++) {
			generic[i] = "write" + (i + 1);
		}
		return generic;
	}

	// Getters
	public String getPacketBufferClass() {
		return packetBufferClass;
	}

	/**
	 * Null when deriveBufferClasses could not find the parent class.
	 */
	public String getExtendedBufferClass() {
		return extendedBufferClass;
	}

	/**
	 * Null until scan has run; each scan replaces it.
	 */
	public BufferMethodClassifier getClassifier() {
		return classifier;
	}
}
