// Stand-in injected client: the ClientPacket class, one static field a packet.
import net.runelite.mapping.Export;
import net.runelite.mapping.Implements;

@Implements("ClientPacket")
public class kb
{
	@Export("EVENT_MOUSE_CLICK")
	public static final kb ab = new kb(12, 6);
	public static final kb ac = new kb(3, 7);
	public static final kb ae = new kb(41, 3);
	public static final kb af = new kb(77, 7);
	public static final kb ah = new kb(58, 4);
	@Export("id")
	public final int ai;
	@Export("length")
	public final int aj;

	kb(int var1, int var2)
	{
		this.ai = var1;
		this.aj = var2;
	}
}
