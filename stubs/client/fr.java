// Stand-in injected client: the PacketWriter class, which queues packets.
import java.util.ArrayList;
import java.util.List;
import net.runelite.mapping.Export;
import net.runelite.mapping.Implements;

@Implements("PacketWriter")
public class fr
{
	@Export("packetBuffer")
	public wm ag = new wm(5000);
	@Export("packetBufferNodes")
	public final List<mi> ak = new ArrayList<>();

	@Export("addNode")
	public final void ab(mi var1)
	{
		this.ak.add(var1);
	}
}
