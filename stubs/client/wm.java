// Stand-in injected client: the PacketBuffer class.
import net.runelite.mapping.Implements;

@Implements("PacketBuffer")
public class wm extends vy
{
	public wm(int var1)
	{
		super(var1);
	}
}
