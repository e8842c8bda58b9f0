// Stand-in injected client: the class holding menuAction, whose branches build packets.
import net.runelite.mapping.Export;

public class ek
{
	@Export("menuAction")
	static final void hy(int var0, int var1, int var2, int var3, int var4)
	{
		if (var4 >= -1934521276)
		{
			throw new IllegalStateException();
		}
		if (var2 == 3)
		{
			mi var5 = dq.ae(kb.ac);
			var5.bc.bs(var1);
			var5.bc.bn(var0);
			var5.bc.ax(0);
			var5.bc.bp(1);
			var5.bc.bs(var3);
			client.ib.ab(var5);
		}
		else if (var2 == 9)
		{
			mi var6 = dq.ae(kb.ae);
			wm var7 = var6.bc;
			var7.bw(var3);
			var7.ax(1);
			var7.bp(0);
			client.ib.ab(var6);
		}
		else if (var2 == 18)
		{
			mi var8 = dq.ae(kb.af);
			var8.bc.bs(var3);
			var8.bc.bn(1);
			vy.dj(var8.bc, var1);
			var8.bc.ax(0);
			var8.bc.bw(var0);
			client.ib.ab(var8);
		}
	}
}
