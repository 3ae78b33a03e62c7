// Stand-in for Kahlua over LuaJ: what a runtime provides to the VM.
package se.krka.kahlua.vm;

public interface Platform {
	double pow(double x, double y);

	KahluaTable newTable();

	KahluaTable newEnvironment();

	void setupEnvironment(KahluaTable env);
}
