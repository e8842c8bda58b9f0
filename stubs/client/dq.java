// Stand-in injected client: the class holding the PacketBufferNode factory.
import net.runelite.mapping.Export;

public class dq
{
	@Export("getPacketBufferNode")
	public static mi ae(kb var0)
	{
		mi var1 = new mi();
		var1.an = var0;
		var1.bc = new wm(260);
		var1.bc.ax(var0.ai);
		return var1;
	}
}
