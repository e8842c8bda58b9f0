// Stand-in injected client: the client class, holding the packet writer.
import net.runelite.mapping.Export;
import net.runelite.mapping.Implements;

@Implements("Client")
public final class client
{
	@Export("packetWriter")
	public static fr ib = new fr();

	@Export("onMouseClick")
	static void ae(int var0, int var1, int var2)
	{
		mi var3 = dq.ae(kb.ab);
		var3.bc.bs(var1);
		var3.bc.ay(var2);
		var3.bc.bs(var0);
		var3.bc.ax(0);
		ib.ab(var3);
	}

	public void af(int var1, int var2, int var3, int var4)
	{
		ek.hy(var1, var2, var3, var4, -1934521277);
	}

	@Export("resumeCountDialog")
	public void ag(int var1)
	{
		hq.ag(var1);
	}
}
