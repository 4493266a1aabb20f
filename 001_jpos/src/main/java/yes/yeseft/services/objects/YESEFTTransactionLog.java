/*
 * Holds one batch's transaction log in memory and converts it to XML and back. Callers fill it
 * through the setters and list methods. marshal writes one element per number and one per
 * transaction under a single root. unmarshal builds a new log from such a document by matching
 * each child's element name, so the name constants are what keep the two directions in step.
 */
package yes.yeseft.services.objects;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The terminal's transaction log: the transactions of the batch, the counts and totals of
 * credits, debits and declines, and the batch number. It is kept as XML:
 *
 * <pre>
 * &lt;YESEFTTransactionLog&gt;
 *   &lt;batchNo&gt;..&lt;/batchNo&gt; &lt;creditNoTrans&gt;..&lt;/creditNoTrans&gt; &lt;debitNoTrans&gt;..&lt;/debitNoTrans&gt;
 *   &lt;declinedNoTrans&gt;..&lt;/declinedNoTrans&gt; &lt;totalCredits&gt;..&lt;/totalCredits&gt; &lt;totalDebits&gt;..&lt;/totalDebits&gt;
 *   &lt;YESEFTTransaction&gt;..&lt;/YESEFTTransaction&gt; (one per transaction)
 * &lt;/YESEFTTransactionLog&gt;
 * </pre>
 */
public class YESEFTTransactionLog {

	/**
	 * Both marshal and unmarshal use these names; a value stored under an old name reads back as
	 * 0, because unmarshal skips unknown elements.
	 */
	private static final String ROOT = "YESEFTTransactionLog";
	private static final String TRANSACTION = "YESEFTTransaction";
	private static final String BATCH_NO = "batchNo";
	private static final String CREDIT_NO_TRANS = "creditNoTrans";
	private static final String DEBIT_NO_TRANS = "debitNoTrans";
	private static final String DECLINED_NO_TRANS = "declinedNoTrans";
	private static final String TOTAL_CREDITS = "totalCredits";
	private static final String TOTAL_DEBITS = "totalDebits";

	/**
	 * Transaction strings, in the order they were added; each one becomes the text of one
	 * YESEFTTransaction element, so any markup inside it is escaped as text rather than nested.
	 */
	private final List<String> transactions = new ArrayList<String>();
	private int batchNo;
	private int creditNoTrans;
	private int debitNoTrans;
	private int declinedNoTrans;
	/**
	 * The totals are long and the counts are int; a stored value too large for its type makes
	 * unmarshal throw a SAXException rather than wrap around.
	 */
	private long totalCredits;
	private long totalDebits;

	public int getYESEFTTransactionCount() {
		return transactions.size();
	}

	public String getYESEFTTransaction(int index) {
		return transactions.get(index);
	}

	public void setYESEFTTransaction(int index, String transaction) {
		transactions.set(index, transaction);
	}

	public void addYESEFTTransaction(String transaction) {
		transactions.add(transaction);
	}

	/**
	 * Removes by position (List.remove(int)) and shifts later transactions down by one; an index
	 * outside 0..count-1 throws IndexOutOfBoundsException, as it does for get and set.
	 */
	public void removeYESEFTTransaction(int index) {
		transactions.remove(index);
	}

	public int getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(int batchNo) {
		this.batchNo = batchNo;
	}

	public int getCreditNoTrans() {
		return creditNoTrans;
	}

	public void setCreditNoTrans(int creditNoTrans) {
		this.creditNoTrans = creditNoTrans;
	}

	public int getDebitNoTrans() {
		return debitNoTrans;
	}

	public void setDebitNoTrans(int debitNoTrans) {
		this.debitNoTrans = debitNoTrans;
	}

	public int getDeclinedNoTrans() {
		return declinedNoTrans;
	}

	public void setDeclinedNoTrans(int declinedNoTrans) {
		this.declinedNoTrans = declinedNoTrans;
	}

	public long getTotalCredits() {
		return totalCredits;
	}

	public void setTotalCredits(long totalCredits) {
		this.totalCredits = totalCredits;
	}

	public long getTotalDebits() {
		return totalDebits;
	}

	public void setTotalDebits(long totalDebits) {
		this.totalDebits = totalDebits;
	}

	// writes the log as XML; the caller flushes and closes the writer
	public void marshal(Writer out) throws ParserConfigurationException, TransformerException {
		// Each call builds a new document, so marshal can be repeated; the six numbers come first,
		// then the transactions in list order, e.g. batchNo 7 gives <batchNo>7</batchNo>.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement(ROOT);
		document.appendChild(root);

		addElement(root, BATCH_NO, String.valueOf(batchNo));
		addElement(root, CREDIT_NO_TRANS, String.valueOf(creditNoTrans));
		addElement(root, DEBIT_NO_TRANS, String.valueOf(debitNoTrans));
		addElement(root, DECLINED_NO_TRANS, String.valueOf(declinedNoTrans));
		addElement(root, TOTAL_CREDITS, String.valueOf(totalCredits));
		addElement(root, TOTAL_DEBITS, String.valueOf(totalDebits));
		for (String transaction : transactions) {
			addElement(root, TRANSACTION, transaction);
		}

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// the writer decides the encoding, so no declaration names one
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(out));
	}

	// reads a log written by marshal
	public static YESEFTTransactionLog unmarshal(InputSource in)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Disallowing a doctype declaration makes parse throw on any DOCTYPE, so no DTD or
		// external entity is read.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Element root = builder.parse(in).getDocumentElement();
		// A different XML document is refused here instead of being read as an empty log.
		if (!ROOT.equals(root.getTagName())) {
			throw new SAXException("Not a transaction log: <" + root.getTagName() + ">");
		}

		YESEFTTransactionLog log = new YESEFTTransactionLog();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Whitespace text between elements, such as indentation, and comments are skipped.
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = child.getNodeName();
			String value = child.getTextContent();
			try {
				// Elements are matched by name, so their order does not matter; a missing number
				// stays 0, and a repeated one keeps the last value.
				if (TRANSACTION.equals(name)) {
					// Transaction text is kept untrimmed; only the numbers are trimmed before
					// parsing.
					log.transactions.add(value);
				} else if (BATCH_NO.equals(name)) {
					log.batchNo = Integer.parseInt(value.trim());
				} else if (CREDIT_NO_TRANS.equals(name)) {
					log.creditNoTrans = Integer.parseInt(value.trim());
				} else if (DEBIT_NO_TRANS.equals(name)) {
					log.debitNoTrans = Integer.parseInt(value.trim());
				} else if (DECLINED_NO_TRANS.equals(name)) {
					log.declinedNoTrans = Integer.parseInt(value.trim());
				} else if (TOTAL_CREDITS.equals(name)) {
					log.totalCredits = Long.parseLong(value.trim());
				} else if (TOTAL_DEBITS.equals(name)) {
					log.totalDebits = Long.parseLong(value.trim());
				}
			} catch (NumberFormatException e) {
				throw new SAXException("Bad number in <" + name + ">: " + value, e);
			}
		}
		return log;
	}

	private static void addElement(Element parent, String name, String value) {
		// The element is created by the parent's own document, because DOM refuses to append a
		// node made by another document.
		Element element = parent.getOwnerDocument().createElement(name);
		element.setTextContent(value);
		parent.appendChild(element);
	}
}
