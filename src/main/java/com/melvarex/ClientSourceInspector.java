package com.melvarex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class ClientSourceInspector
{
	private ClientSourceInspector()
	{
	}

	public static InspectionResult inspect(File gamepackDir) throws IOException
	{
		File clientFile = new File(gamepackDir, "client.java");
		// A missing client.java, or a directory by that name, is not an error; it reports false
		// with a null message.
		if (!clientFile.isFile())
		{
			return new InspectionResult(false, null);
		}

		String clientSource = Files.readString(clientFile.toPath());

		boolean hasRuneLiteImports = clientSource.contains("import net.runelite.api.")
			|| clientSource.contains("import net.runelite.client.")
			|| clientSource.contains("import net.runelite.mapping.");

		boolean hasInjectedHooks = clientSource.contains("$rl$")
			|| clientSource.contains("RuneLiteObject")
			|| clientSource.contains("runelite.reflectcheck.jar")
			|| clientSource.contains("MenuAction.RUNELITE_");

		// Either one import or one hook marker is enough. A file with neither reports false with
		// no message, the same as when client.java is absent.
		if (!hasRuneLiteImports && !hasInjectedHooks)
		{
			return new InspectionResult(false, null);
		}

		String message = "Detected RuneLite-injected client sources in '" + gamepackDir.getPath() + "'. "
			+ "This is the expected source type for packet extraction, but the exact injected-client version must match the target revision. "
			+ "If packet write method names drift between revisions, verify the injected-client artifact version before trusting the generated ObfuscatedNames output.";
		return new InspectionResult(true, message);
	}

	public static final class InspectionResult
	{
		public final boolean injectedClientSources;
		public final String message;

		private InspectionResult(boolean injectedClientSources, String message)
		{
			this.injectedClientSources = injectedClientSources;
			this.message = message;
		}
	}
}
