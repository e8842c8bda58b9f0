// Stand-in injected client: the PacketBufferNode class.
import net.runelite.mapping.Export;
import net.runelite.mapping.Implements;

@Implements("PacketBufferNode")
public class mi
{
	@Export("clientPacket")
	public kb an;
	@Export("packetBuffer")
	public wm bc;
}
