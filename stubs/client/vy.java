// Stand-in injected client: the Buffer class, with one write method of each shape.
import net.runelite.mapping.Export;
import net.runelite.mapping.Implements;

@Implements("Buffer")
public class vy
{
	@Export("array")
	public byte[] ar;
	@Export("offset")
	public int ac;

	public vy(int var1)
	{
		this.ar = new byte[var1];
	}

	@Export("writeByte")
	public void ax(int var1)
	{
		this.ar[this.ac++] = (byte) var1;
	}

	@Export("writeShort")
	public void bs(int var1)
	{
		this.ar[this.ac++] = (byte) (var1 >> 8);
		this.ar[this.ac++] = (byte) var1;
	}

	@Export("writeInt")
	public void ay(int var1)
	{
		this.ar[this.ac++] = (byte) (var1 >> 24);
		this.ar[this.ac++] = (byte) (var1 >> 16);
		this.ar[this.ac++] = (byte) (var1 >> 8);
		this.ar[this.ac++] = (byte) var1;
	}

	@Export("writeByteAdd")
	public void bn(int var1)
	{
		this.ar[this.ac++] = (byte) (var1 + 128);
	}

	@Export("writeByteNeg")
	public void bw(int var1)
	{
		this.ar[this.ac++] = (byte) (0 - var1);
	}

	@Export("writeByteSub")
	public void bp(int var1)
	{
		this.ar[this.ac++] = (byte) (128 - var1);
	}

	@Export("writeStringCp1252NullTerminated")
	public void cs(String var1)
	{
		for (int var2 = 0; var2 < var1.length(); ++var2)
		{
			this.ar[this.ac++] = (byte) var1.charAt(var2);
		}
		this.ar[this.ac++] = 0;
	}

	@Export("writeShortAddLE")
	public static void dj(vy var0, int var1)
	{
		var0.ar[var0.ac++] = (byte) (var1 + 128);
		var0.ar[var0.ac++] = (byte) (var1 >> 8);
	}
}
