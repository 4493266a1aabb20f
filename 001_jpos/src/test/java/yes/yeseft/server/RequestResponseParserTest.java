/*
 * Checks that RequestResponseParser reads requests from id=value lines, and that the responses it
 * writes read back to the same values, whether sent singly or several in one message.
 */
package yes.yeseft.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The messages between the terminal and the EVT. */
public class RequestResponseParserTest {
	private final RequestResponseParser parser = new RequestResponseParser();

	@Test
	public void requestIsReadAsWritten() {
		// The 98 record contains a line break inside braces and is expected back whole, braces
		// included; the text after 99=0 becomes the request's status.
		TransactionRequest request = parser.parseRequest("1=R1\n2=0\n3=1000\n97=12\n98={Soup 4.00\nWine 6.00}\n99=0\nTXN_PARTIAL_COMPLETE\n");
		assertEquals("R1", request.getTxnReference());
		assertEquals(1000, request.getAmount());
		assertEquals("12", request.getTargetReference());
		assertEquals("{Soup 4.00\nWine 6.00}", request.getInvoice());
		assertEquals(RequestResponseParser.TXN_PARTIAL_COMPLETE, request.getStatus());
		// The 96 list is kept verbatim, including the trailing separator.
		assertEquals("12;1500|13;800|", parser.parseRequest("2=901\n96=12;1500|13;800|\n99=0\n").getTxnList());
	}

	@Test
	public void responseIsReadBackAsWritten() {
		TransactionResponse response = new TransactionResponse();
		response.setTxnReference("R1");
		response.setTxnResult(1);
		response.setTotalAmount(1188);
		response.setGratuityAmount(188);
		response.setInstanceID("INST1");
		response.setCancelTxnFlag(true);
		String message = parser.prepareResponse(response);
		// The cancel flag appears as the marker after 99=0, and since no target reference is set,
		// no 97 record is written.
		assertTrue(message.endsWith("99=0\n" + RequestResponseParser.TXN_CANCELLED));
		assertFalse(message.contains("97="));
		TransactionResponse read = parser.parseResponse(message)[0];
		assertEquals("R1", read.getTxnReference());
		assertEquals(1188, read.getTotalAmount());
		assertEquals(188, read.getGratuityAmount());
		assertEquals("INST1", read.getInstanceID());
		assertTrue(read.isCancelTxnFlag());
	}

	@Test
	public void manyResponsesInOneMessageEndWithTheLastOnesMarker() {
		TransactionResponse first = new TransactionResponse();
		first.setTxnResult(4);
		TransactionResponse last = new TransactionResponse();
		last.setTxnResult(1);
		last.setContinueTxnFlag(true);
		String message = parser.prepareResponse(new TransactionResponse[] { first, last });
		// Only the last response's marker closes the message, yet the first response still reads
		// back with its own flag cleared.
		assertTrue(message.endsWith(RequestResponseParser.TXN_PARTIAL_COMPLETE));
		TransactionResponse[] read = parser.parseResponse(message);
		assertEquals(2, read.length);
		assertEquals(4, read[0].getTxnResult());
		assertFalse(read[0].isContinueTxnFlag());
		assertTrue(read[1].isContinueTxnFlag());
	}
}
