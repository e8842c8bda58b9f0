// Stand-in injected client: a dialog class that sends one 4-byte value.
public class hq
{
	static void ag(int var0)
	{
		mi var1 = dq.ae(kb.ah);
		var1.bc.ay(var0);
		client.ib.ab(var1);
	}
}
