/*
 * Checks two entry points of ValheimLauncher: the --check mode, with its standard output captured
 * into a buffer, and host:port validation on one good and several bad addresses.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LauncherTest {
	@Test
	void checkCountsTheStarterPack() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The autoflushing UTF-8 stream gets every line main prints into the buffer. The old
		// stream is put back in finally, so a throwing main does not leave later tests printing
		// into it.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try { ValheimLauncher.main(new String[] {"--check"}); } finally { System.setOut(out); }
		assertEquals("FJORDHALL · VALHEIM · steam://run/892970 · 6 pages · 1 packages", buffer.toString(StandardCharsets.UTF_8).strip());
	}

	@Test
	void addressesNeedAHostAndAPortInRange() {
		assertTrue(ValheimLauncher.validAddress("a.b:2456"));
		// The bad cases are a trailing dot, an empty label, port 0 and port 65536, one past 65535.
		// Each address is also the failure message, so a failing case names itself.
		for (String address : new String[] {"a.b.:2456", "a..b:2456", "a:0", "a:65536"}) assertFalse(ValheimLauncher.validAddress(address), address);
	}
}
