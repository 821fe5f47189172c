/*
 * Checks DynEnv's number parsing, which returns an int's 32 bits read as unsigned in a long, or -1
 * for any text that is not a plain decimal int.
 */
package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DynEnvTest {

    @Test void parseIntGivesThe32BitPatternUnsignedOrMinusOne() {
	assertEquals(42, DynEnv.parseInt("42"));
	assertEquals(5, DynEnv.parseInt("+5"));
	assertEquals(7, DynEnv.parseInt("007"));
	// -1 comes back as 0xFFFFFFFF, so a result of -1 can only mean failure.
	assertEquals(0xFFFFFFFFL, DynEnv.parseInt("-1"));
	assertEquals(2147483647, DynEnv.parseInt("2147483647"));
	assertEquals(2147483648L, DynEnv.parseInt("-2147483648"));
	// Only the span given by the last two arguments is read, here the 12 inside x12y.
	assertEquals(12, DynEnv.parseInt("x12y", 1, 2));
	// Empty text, bare signs, spaces, other characters and values outside the int range all fail.
	String[] bad = { "", "-", "+", "1a", " 1", "1.0", "--1", "2147483648", "-2147483649", "21474836470" };
	for (int i = 0; i < bad.length; i++) {
	    assertEquals(-1, DynEnv.parseInt(bad[i]), bad[i]);
	}
    }

    @Test void wrapIntOrStringKeepsWhatIsNoInt() {
	// The test expects small numbers to give a shared Integer instance.
	assertSame(DynEnv.INT_3, DynEnv.wrapIntOrString("3"));
	// Text for -1 becomes Integer -1, not the unsigned pattern.
	assertEquals(Integer.valueOf(-1), DynEnv.wrapIntOrString("-1"));
	assertEquals(Integer.valueOf(1000), DynEnv.wrapIntOrString("1000"));
	String s = "10x";
	assertSame(s, DynEnv.wrapIntOrString(s));
    }
}
