/*
 * Checks CheckInput.checkInput on request strings: any non-empty return counts as accepted. The
 * cases cover which types need a table (97) or an instance id (101), the card-not-present and
 * keyed records, the instance id format, the invoice record 98 and the table filter 76.
 */
package yes.yeseft.server.evtinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules by which the EVT accepts a request from the EPOS: "" refuses it. */
public class CheckInputTest {

	/**
	 * Only acceptance is asked here; the returned text is compared in the invoice test.
	 */
	private static boolean accepted(String request) {
		return !CheckInput.checkInput(request).equals("");
	}

	@Test
	public void tableTypesNeedATableAndNoInstance() {
		assertTrue(accepted("1=R1\n2=0\n3=1500\n97=12\n99=0"));
		// Type 0 with neither table nor instance is refused, and with both at once it is refused
		// too.
		assertTrue(!accepted("1=R1\n2=0\n3=1500\n99=0"));
		assertTrue(!accepted("1=R1\n2=0\n3=1500\n97=12\n101=INST1\n99=0"));
		assertTrue(accepted("1=R1\n2=1\n3=1500\n97=12\n99=0"));
		// Type 12 is refused with a table but accepted with an instance id below.
		assertTrue(!accepted("1=R1\n2=12\n3=1500\n97=12\n99=0"));
		// Type 42 goes the other way: accepted without a table, refused with one.
		assertTrue(accepted("1=R1\n2=42\n99=0"));
		assertTrue(!accepted("1=R1\n2=42\n97=12\n99=0"));
		// A request without record 2 is refused whether it names a table or an instance.
		assertTrue(!accepted("1=R1\n3=1500\n97=12\n99=0"));
		assertTrue(!accepted("1=R1\n3=1500\n101=INST1\n99=0"));
	}

	@Test
	public void noTableTypesNeedAnInstanceId() {
		assertTrue(accepted("1=R1\n2=12\n3=1500\n101=INST1\n99=0"));
		assertTrue(!accepted("1=R1\n2=1\n3=1500\n101=INST1\n99=0"));
		// Without reference record 1 the request is refused even when all else is valid.
		assertTrue(!accepted("2=0\n3=1500\n101=INST1\n99=0"));
	}

	@Test
	public void cardNotPresentOnlyWithoutTable() {
		assertTrue(accepted("1=R1\n2=0\n3=1500\n12=1\n101=INST1\n99=0"));
		// Record 12=1 is accepted only with an instance id, not with a table.
		assertTrue(!accepted("1=R1\n2=0\n3=1500\n12=1\n97=12\n99=0"));
	}

	@Test
	public void keyedRequestsAreRefused() {
		// 18=1 is refused while 18=0 passes.
		assertTrue(!accepted("1=R1\n2=0\n3=1500\n97=12\n18=1\n99=0"));
		assertTrue(accepted("1=R1\n2=0\n3=1500\n97=12\n18=0\n99=0"));
	}

	@Test
	public void instanceIdIsINSTAndOneToThreeDigitsWithoutLeadingZero() {
		assertTrue(accepted("1=R1\n2=0\n3=1500\n101=INST12\n99=0"));
		// INST0 fails on its leading zero, INST1000 on its four digits and XINST1 on its prefix.
		assertTrue(!accepted("1=R1\n2=0\n3=1500\n101=INST0\n99=0"));
		assertTrue(!accepted("1=R1\n2=0\n3=1500\n101=INST1000\n99=0"));
		assertTrue(!accepted("1=R1\n2=0\n3=1500\n101=XINST1\n99=0"));
	}

	@Test
	public void invoiceKeepsItsLinesAndABlankOneIsDropped() {
		// The invoice between braces stays one record even across a newline, so its 2=Bread line
		// is not read as a type; each record of the result ends in a newline.
		assertEquals("1=R1\n2=0\n3=1500\n97=12\n98={Soup 4.00\n2=Bread}\n99=0\n",
				CheckInput.checkInput("1=R1\n2=0\n3=1500\n97=12\n98={Soup 4.00\n2=Bread}\n99=0"));
		// A blank invoice is dropped and the rest of the request is kept.
		assertEquals("1=R1\n2=0\n3=1500\n97=12\n99=0\n", CheckInput.checkInput("1=R1\n2=0\n3=1500\n97=12\n98={ }\n99=0"));
		// Only the absence of record 98 is asserted for an invoice holding '<', not whether the
		// request is accepted.
		assertTrue(!CheckInput.checkInput("1=R1\n2=0\n3=1500\n97=12\n98={a<b}\n99=0").contains("98="));
	}

	@Test
	public void tableFilterIsAListOfNumbers() {
		assertTrue(accepted("1=R1\n2=42\n76=[2,3,5]\n99=0"));
		assertTrue(accepted("1=R1\n2=42\n76=[7]\n99=0"));
		// A trailing comma or a list without brackets fails.
		assertTrue(!accepted("1=R1\n2=42\n76=[2,]\n99=0"));
		assertTrue(!accepted("1=R1\n2=42\n76=2,3\n99=0"));
	}
}
