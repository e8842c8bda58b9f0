// Stand-in for RuneLite's Maven repository, which no machine here reaches. Run from the project
// root: java stubs/RepositoryStub.java <port>. It compiles the stand-in client in stubs/client into
// the injected-client jar of the version that stubs/repository's metadata releases, then serves
// stubs/repository over HTTP on localhost as plain files. Port 0 takes a free port.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

public class RepositoryStub
{
	public static void main(String[] args) throws Exception
	{
		Path root = Path.of("stubs", "repository").toAbsolutePath();
		Path clientDir = root.resolve("net/runelite/injected-client");
		String version = Files.readString(clientDir.resolve("maven-metadata.xml"))
			.replaceAll("(?s).*<release>(.*?)</release>.*", "$1");
		buildClientJar(Path.of("stubs", "client"), clientDir.resolve(version + "/injected-client-" + version + ".jar"));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange ->
		{
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			boolean found = file.startsWith(root) && Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		System.out.println("Repository stand-in serving http://localhost:" + server.getAddress().getPort());
	}

	private static void buildClientJar(Path sources, Path jar) throws Exception
	{
		Path classes = Files.createTempDirectory("stub-client");
		List<String> args;
		try (Stream<Path> files = Files.walk(sources))
		{
			args = Stream.concat(Stream.of("-d", classes.toString()),
				files.filter(p -> p.toString().endsWith(".java")).map(Path::toString)).toList();
		}
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
		{
			throw new IllegalStateException("The stand-in client did not compile");
		}
		Files.createDirectories(jar.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes))
		{
			for (Path file : files.filter(Files::isRegularFile).toList())
			{
				out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(file));
				out.closeEntry();
			}
		}
	}
}
