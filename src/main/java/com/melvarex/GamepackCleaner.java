package com.melvarex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Copies a jar and rewrites every class: it drops some annotations and annotation string values,
 * and escapes member names that are not valid Java identifiers. Other files are copied byte for
 * byte.
 */
public class GamepackCleaner
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("Usage: GamepackCleaner <input.jar> <output.jar>");
			System.exit(1);
		}

		File inputJar = new File(args[0]);
		File outputJar = new File(args[1]);
		clean(inputJar, outputJar);
	}

	public static void clean(File inputJar, File outputJar) throws Exception
	{
		File outputDir = outputJar.getParentFile();
		if (outputDir != null)
		{
			outputDir.mkdirs();
		}

		try (JarFile jar = new JarFile(inputJar);
			 JarOutputStream jos = new JarOutputStream(new FileOutputStream(outputJar)))
		{

			// The manifest is written first so it is the first entry in the output. JarInputStream
			// only finds it near the start, and the later copy of the same entry is skipped.
			Manifest manifest = jar.getManifest();
			if (manifest != null)
			{
				jos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
				manifest.write(jos);
				jos.closeEntry();
			}

			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				String name = entry.getName();

				if (name.equals("META-INF/MANIFEST.MF"))
				{
					continue;
				}
				// Signature files would no longer match the rewritten classes
				if (name.startsWith("META-INF/") && (name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA")))
				{
					continue;
				}

				if (name.endsWith(".class"))
				{
					byte[] original;
					try (InputStream is = jar.getInputStream(entry))
					{
						original = is.readAllBytes();
					}
					byte[] cleaned = cleanClass(original);
					jos.putNextEntry(new ZipEntry(name));
					jos.write(cleaned);
					jos.closeEntry();
				}
				else if (!entry.isDirectory())
				{
					jos.putNextEntry(new ZipEntry(name));
					try (InputStream is = jar.getInputStream(entry))
					{
						is.transferTo(jos);
					}
					jos.closeEntry();
				}
			}
		}

		System.out.println("Cleaned JAR written to: " + outputJar.getAbsolutePath());
	}

	private static byte[] cleanClass(byte[] classBytes)
	{
		ClassReader cr = new ClassReader(classBytes);
		// With flags 0, frames and max stack values are kept as read. Instructions change only in
		// the member names they refer to.
		ClassWriter cw = new ClassWriter(0);

		ClassVisitor cv = new CleaningClassVisitor(cw);
		cr.accept(cv, 0);

		return cw.toByteArray();
	}

	private static class CleaningClassVisitor extends ClassVisitor
	{
		CleaningClassVisitor(ClassVisitor cv)
		{
			super(Opcodes.ASM9, cv);
		}

		@Override
		public AnnotationVisitor visitAnnotation(String descriptor, boolean visible)
		{
			if (isJunkAnnotation(descriptor))
			{
				// Returning null makes ASM skip the annotation and its values, so it is left out
				// of the output.
				return null;
			}
			AnnotationVisitor av = super.visitAnnotation(descriptor, visible);
			return new CleaningAnnotationVisitor(av);
		}

		@Override
		public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value)
		{
			// Only the declared name changes; the descriptor and signature pass through unchanged.
			FieldVisitor fv = super.visitField(access, sanitizeName(name), descriptor, signature, value);
			return new CleaningFieldVisitor(fv);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
		{
			MethodVisitor mv = super.visitMethod(access, sanitizeName(name), descriptor, signature, exceptions);
			return new CleaningMethodVisitor(mv);
		}
	}

	private static class CleaningFieldVisitor extends FieldVisitor
	{
		CleaningFieldVisitor(FieldVisitor fv)
		{
			super(Opcodes.ASM9, fv);
		}

		@Override
		public AnnotationVisitor visitAnnotation(String descriptor, boolean visible)
		{
			if (isJunkAnnotation(descriptor))
			{
				return null;
			}
			AnnotationVisitor av = super.visitAnnotation(descriptor, visible);
			return new CleaningAnnotationVisitor(av);
		}
	}

	private static class CleaningMethodVisitor extends MethodVisitor
	{
		CleaningMethodVisitor(MethodVisitor mv)
		{
			super(Opcodes.ASM9, mv);
		}

		@Override
		public AnnotationVisitor visitAnnotation(String descriptor, boolean visible)
		{
			if (isJunkAnnotation(descriptor))
			{
				return null;
			}
			AnnotationVisitor av = super.visitAnnotation(descriptor, visible);
			return new CleaningAnnotationVisitor(av);
		}

		@Override
		public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible)
		{
			if (isJunkAnnotation(descriptor))
			{
				return null;
			}
			AnnotationVisitor av = super.visitParameterAnnotation(parameter, descriptor, visible);
			return new CleaningAnnotationVisitor(av);
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String descriptor)
		{
			// References are escaped the same way as the declarations they point at.
			super.visitFieldInsn(opcode, owner, sanitizeName(name), descriptor);
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface)
		{
			super.visitMethodInsn(opcode, owner, sanitizeName(name), descriptor, isInterface);
		}
	}

	private static class CleaningAnnotationVisitor extends AnnotationVisitor
	{
		CleaningAnnotationVisitor(AnnotationVisitor av)
		{
			super(Opcodes.ASM9, av);
		}

		@Override
		public void visit(String name, Object value)
		{
			// A flagged string drops the whole element, not just its text.
			if (value instanceof String && isJunkString((String) value))
			{
				return;
			}
			super.visit(name, value);
		}

		@Override
		public AnnotationVisitor visitAnnotation(String name, String descriptor)
		{
			if (isJunkAnnotation(descriptor))
			{
				return null;
			}
			AnnotationVisitor av = super.visitAnnotation(name, descriptor);
			return new CleaningAnnotationVisitor(av);
		}

		@Override
		public AnnotationVisitor visitArray(String name)
		{
			// Arrays are wrapped so string elements inside them are filtered too.
			AnnotationVisitor av = super.visitArray(name);
			return new CleaningAnnotationVisitor(av);
		}
	}

	private static boolean isJunkAnnotation(String descriptor)
	{
		// A null descriptor counts as junk and is dropped.
		if (descriptor == null)
		{
			return true;
		}
		// This check must run before the prefix check, or the javax prefix would keep Named.
		if (descriptor.equals("Ljavax/inject/Named;"))
		{
			return true;
		}
		if (descriptor.startsWith("Ljavax/") || descriptor.startsWith("Ljakarta/")
				|| descriptor.startsWith("Lnet/runelite/") || descriptor.startsWith("Ljava/")
				|| descriptor.startsWith("Lorg/") || descriptor.startsWith("Lcom/"))
		{
			return false;
		}
		for (int i = 0; i < descriptor.length(); i++)
		{
			char c = descriptor.charAt(i);
			// Only non-ASCII characters that are not letters or digits flag a descriptor. ASCII
			// characters never do.
			if (c > 127 && !Character.isLetterOrDigit(c) && c != '/' && c != ';' && c != '$' && c != '_')
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isJunkString(String s)
	{
		if (s == null || s.isEmpty())
		{
			return false;
		}
		int junkChars = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int type = Character.getType(c);
			if (type == Character.COMBINING_SPACING_MARK || type == Character.NON_SPACING_MARK
					|| type == Character.ENCLOSING_MARK || type == Character.SURROGATE
					|| type == Character.FORMAT || type == Character.CONTROL
					|| type == Character.PRIVATE_USE || type == Character.UNASSIGNED)
			{
				junkChars++;
			}
		}
		// Strictly more than 30% is needed: 3 of 10 is kept, 4 of 10 is dropped. Null and empty
		// strings are always kept.
		return junkChars > s.length() * 0.3;
	}

	private static String sanitizeName(String name)
	{
		// Constructor and static initializer names must stay exactly as they are, or '<' and '>'
		// would be escaped.
		if (name == null || name.equals("<init>") || name.equals("<clinit>"))
		{
			return name;
		}
		boolean needsSanitization = false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (i == 0)
			{
				if (!Character.isJavaIdentifierStart(c))
				{
					needsSanitization = true;
					break;
				}
			}
			else
			{
				if (!Character.isJavaIdentifierPart(c))
				{
					needsSanitization = true;
					break;
				}
			}
		}
		if (!needsSanitization)
		{
			return name;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (i == 0 && Character.isJavaIdentifierStart(c))
			{
				sb.append(c);
			}
			else if (i > 0 && Character.isJavaIdentifierPart(c))
			{
				sb.append(c);
			}
			else
			{
				// Each rejected character becomes 'u' plus four lowercase hex digits, so '-'
				// (0x2d) becomes "u002d". An escaped first character still leaves a valid start,
				// because 'u' is a letter.
				sb.append(String.format("u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
