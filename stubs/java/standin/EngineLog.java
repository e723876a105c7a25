package standin;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in: reads the calls that the engine stand-in (stubs/native/gameDSO.c) has recorded, one
 * line a call, such as "nativeOnEvent(13)". The library is the one SharedActivity loads.
 */
public final class EngineLog {

	private EngineLog() {
	}

	private static native String calls();

	public static native void clear();

	public static List<String> all() {
		String text = calls();
		return text.isEmpty() ? List.of() : Arrays.asList(text.split("\n"));
	}
}
