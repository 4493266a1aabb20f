/*
 * Keeps one in-memory transaction log and persists it as marshalled text that is encrypted and
 * written to two files, the transaction file at txnPath and a backup copy at backupPath.
 * loadEncrypted must run first, directly or through encryptFile, because every accessor and
 * mutator dereferences txnLog. Each synchronized mutator changes txnLog and then calls
 * writeEncrypted, which rewrites both files. The cipher key and IV are rebuilt on every read or
 * write by getKey and getDeskeydata from keystore entries, a properties file under the base path
 * and the two key strings given to the constructor. The static hex helpers turn key bytes into
 * strings and back along that key path.
 */
package yes.yeseft.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

import yes.util.Base64;
import yes.util.CryptUtils;
import yes.yeseft.server.TrustStrorePwd;
import yes.yeseft.services.objects.YESEFTTransactionLog;

public class YESEFTTransactionManager {
	/**
	 * Null until loadEncrypted or load assigns it. Every getter, and every mutator, dereferences
	 * it without a check.
	 */
	private YESEFTTransactionLog txnLog;
	private String basePath = null;
	/**
	 * Passed with dKey to getKey on every encrypt or decrypt, so both must stay the same for files
	 * written earlier to decrypt again.
	 */
	private String cKey = null;
	private String dKey = null;
	/**
	 * The primary file. It is derived once in the constructor from saf_path, or falls back to a
	 * fixed default name when saf_path is empty.
	 */
	private String txnPath = null;
	private Logger log;
	private SimpleDateFormat dateFormat;
	private final String logFolder;
	private final String logFile;
	/**
	 * The second encrypted copy. loadEncrypted recovers from it when the primary file fails to
	 * decrypt, and the reverse.
	 */
	private String backupPath;
	/**
	 * These three are set only by createBackUpFile. The stamp is appended to both renamed copies,
	 * so the two moved-aside files share one suffix.
	 */
	SimpleDateFormat backupDateFormat;
	Date backupDate;
	String backupStamp;
	/**
	 * Incremented once for each existing file that fails to decrypt in the first two checks of
	 * loadEncrypted. No shown code resets it, so the test for 2 there counts failures across all
	 * calls on this instance.
	 */
	int failureCount;
	/**
	 * Filled once by the static block. Entries supply path suffixes, log messages, charset,
	 * cipher, digest and keystore names throughout the class.
	 */
	private static final String[] STRINGS;

	// Decodes the string table used throughout this class
	static {
		// Room for 70 entries, which covers the highest index used in the class, 69.
		String[] strings = new String[70];
		int count = 0;
		String[] encoded = { "", "" };
		// The first segment of each part has no length prefix. Its length is the numeric code of
		// the matching char here.
		char[] firstLengths = { 'E', 'T' };
		for (int part = 0; part < encoded.length; part++) {
			String source = encoded[part];
			int segmentLength = firstLengths[part];
			int pos = 0;
			while (true) {
				// substring throws if a segment runs past the end of its part, so each part's
				// length data must match its content exactly.
				char[] chars = source.substring(pos, pos + segmentLength).toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					int mask;
					// The mask depends only on the char's position within its segment, taken
					// modulo 7. Because XOR undoes itself, the same masks would also produce the
					// encoded form.
					switch (idx % 7) {
					case 0:
						mask = 38;
						break;
					case 1:
						mask = 23;
						break;
					case 2:
						mask = 54;
						break;
					case 3:
						mask = 68;
						break;
					case 4:
						mask = 40;
						break;
					case 5:
						mask = 122;
						break;
					default:
						mask = 68;
						break;
					}
					chars[idx] = (char) (chars[idx] ^ mask);
				}
				// Interned, so a decoded entry equal to another interned string shares its
				// instance.
				strings[count++] = new String(chars).intern();
				pos += segmentLength;
				// The part ends when the position reaches its length. Otherwise the next char
				// gives the length of the following segment, and the position skips past that
				// char.
				if (pos >= source.length())
					break;
				// each following segment is prefixed with its length
				segmentLength = source.charAt(pos);
				pos++;
			}
		}
		STRINGS = strings;
	}

	/**
	 * Only stores the paths and keys. No file is touched until loadEncrypted runs.
	 */
	public YESEFTTransactionManager(String saf_path, String deskey, String coverkey) {
		logFolder = STRINGS[26];
		logFile = STRINGS[57];

		try {
			this.basePath = saf_path;
			this.dKey = deskey;
			this.cKey = coverkey;

			// Both file paths are built by appending fixed suffixes to saf_path, so the two files
			// always sit side by side.
			if (saf_path != null && !saf_path.equals("")) {
				this.txnPath = saf_path + STRINGS[47];
				backupPath = saf_path + STRINGS[28];
			} 

			else {
				this.txnPath = STRINGS[3];
				backupPath = STRINGS[5];
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		
		// Built even when saf_path is null, and then the logger name begins with "null". Turning
		// additivity off keeps these events out of parent appenders.
		log = Logger.getLogger(saf_path + STRINGS[2]);
		log.setAdditivity(false);
		dateFormat = new SimpleDateFormat(STRINGS[31]);

	}

	/**
	 * Callers never see an exception from here. A failed load only leaves a stack trace file
	 * behind, and txnLog may stay null.
	 */
	public void encryptFile() {
		PrintWriter pw = null;

		try {
			this.loadEncrypted();

		} catch (Exception e) {
			log.error(STRINGS[64]);
			String failureLogPath;

			if (basePath != null && !basePath.equals(""))
				failureLogPath = basePath + STRINGS[20];

			else
				failureLogPath = STRINGS[48];

			File fileToCreate = new File(failureLogPath);
			try {
				// FileOutputStream truncates the file, so each failure replaces the trace from the
				// previous one.
				pw = new PrintWriter(new FileOutputStream(fileToCreate));
				e.printStackTrace(pw);
				pw.flush();
				pw.close();
			} catch (Exception e1) {
				// the failure log is written on a best-effort basis
			} finally {
				if (pw != null) {
					pw.close();
				}
			}
		}
	}

	public int getTransactionLogCount() {
		return this.txnLog.getYESEFTTransactionCount();
	}

	public String getYESEFTTransaction(int index) {
		return this.txnLog.getYESEFTTransaction(index);
	}

	/**
	 * The entry is removed from memory before the files are written. If writeEncrypted throws, the
	 * removal stays in memory while both files keep their old content.
	 */
	public synchronized void removeYESEFTTransaction(int index) throws Exception {
		this.txnLog.removeYESEFTTransaction(index);
		try {
			this.writeEncrypted();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * With incrementTotals false, only the declined counter moves, and isDebit and
	 * transactionAmount are ignored. For example, a debit of 500 when the debit total is 1000 over
	 * 3 transactions gives 1500 over 4.
	 */
	public synchronized void addYESEFTTransaction(String txn, boolean incrementTotals, boolean isDebit,
			long transactionAmount) throws Exception {
		this.txnLog.addYESEFTTransaction(txn);
		try {
			if (incrementTotals) {
				if (isDebit) {
					this.txnLog.setDebitNoTrans(this.txnLog.getDebitNoTrans() + 1);
					this.txnLog.setTotalDebits(this.txnLog.getTotalDebits() + transactionAmount);
				} else {
					this.txnLog.setCreditNoTrans(this.txnLog.getCreditNoTrans() + 1);
					this.txnLog.setTotalCredits(this.txnLog.getTotalCredits() + transactionAmount);
				}
			} else
				this.txnLog.setDeclinedNoTrans(this.txnLog.getDeclinedNoTrans() + 1);
			this.writeEncrypted();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * setYESEFTTransaction receives the index unchecked, so range rules are those of the log
	 * object.
	 */
	public synchronized void updateYESEFTTransaction(String txn, int index) throws Exception {
		this.txnLog.setYESEFTTransaction(index, txn);

		this.writeEncrypted();
	}

	/**
	 * Applies the same counter rules as addYESEFTTransaction without storing a transaction, and
	 * then persists both files.
	 */
	public synchronized void updateTotals(boolean incrementTotals, boolean isDebit, long transactionAmount)
			throws Exception {

		try {
			if (incrementTotals) {
				if (isDebit) {
					this.txnLog.setDebitNoTrans(this.txnLog.getDebitNoTrans() + 1);
					this.txnLog.setTotalDebits(this.txnLog.getTotalDebits() + transactionAmount);
				} else {
					this.txnLog.setCreditNoTrans(this.txnLog.getCreditNoTrans() + 1);
					this.txnLog.setTotalCredits(this.txnLog.getTotalCredits() + transactionAmount);
				}
			} else
				this.txnLog.setDeclinedNoTrans(this.txnLog.getDeclinedNoTrans() + 1);
			this.writeEncrypted();
		} catch (Exception e) {
			throw e;
		}

	}

	public long getTotalCredits() {
		return this.txnLog.getTotalCredits();
	}

	public long getTotalDebits() {
		return this.txnLog.getTotalDebits();
	}

	public int getTotalCreditNoTrans() {
		return this.txnLog.getCreditNoTrans();
	}

	public int getTotalDebitNoTrans() {
		return this.txnLog.getDebitNoTrans();
	}

	public int getTotalDeclinedNoTrans() {
		return this.txnLog.getDeclinedNoTrans();
	}

	public int getBatchNumber() {
		return this.txnLog.getBatchNo();
	}

	/**
	 * Clears all five counters and totals but leaves the batch number unchanged.
	 */
	public synchronized void resetTotals() throws Exception {
		this.txnLog.setCreditNoTrans(0);
		this.txnLog.setDebitNoTrans(0);
		this.txnLog.setTotalCredits(0L);
		this.txnLog.setTotalDebits(0L);
		this.txnLog.setDeclinedNoTrans(0);

		this.writeEncrypted();
	}

	public synchronized void updateBatchNumber(int batchNo) throws Exception {
		this.txnLog.setBatchNo(batchNo);
		this.writeEncrypted();
	}

	/**
	 * Uses the first occurrence of the start tag and the first of the end tag, and returns the
	 * text between them, or an empty string if either tag is absent. If the end tag comes before
	 * the start tag's end, substring throws StringIndexOutOfBoundsException, which propagates.
	 */
	public static String extractField(String field, String txn) {
		String startTag = "" + field + "";
		String endTag = STRINGS[46] + field + "";
		int startIndex = txn.indexOf(startTag);
		int endIndex = txn.indexOf(endTag);
		try {
			if (startIndex == -1 || endIndex == -1) {
				return "";
			}

			return txn.substring(startIndex + startTag.length(), endIndex);
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * Replaces only the text between the first start tag and the first end tag and keeps both
	 * tags. The input comes back unchanged when either tag is missing.
	 */
	public static String updateField(String field, String value, String txn) {
		String startTag = "" + field + "";
		String endTag = STRINGS[51] + field + "";
		int startIndex = txn.indexOf(startTag);
		int endIndex = txn.indexOf(endTag);
		try {
			if (startIndex == -1 || endIndex == -1) {
				return txn;
			}

			return txn.substring(0, startIndex + startTag.length()) + value + txn.substring(endIndex);
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * Writes txnLog unencrypted to txnPath, replacing its content. A marshalling failure is logged
	 * and rethrown and can leave the file partly written.
	 */
	public void write() throws Exception {
		FileOutputStream fos = null;
		OutputStreamWriter encodetxnLogBuffer = null;

		try {
			fos = new FileOutputStream(this.txnPath);
			encodetxnLogBuffer = new OutputStreamWriter(fos, STRINGS[27]);

			try {

				getMarshalYeseftTransactionLogObject(this.txnLog, encodetxnLogBuffer);
				encodetxnLogBuffer.flush();
				encodetxnLogBuffer.close();

				if (fos != null)
					fos.close();
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			log.error(STRINGS[7]);
			throw e;
		} finally {
			try {
				if (encodetxnLogBuffer != null)
					encodetxnLogBuffer.close();
			} catch (Exception e) {
				throw e;
			}

			try {
				if (fos != null)

					fos.close();
			} catch (Exception e) {
				throw e;
			}
		}

	}

	/**
	 * Same unencrypted marshal as write(), but to a path the caller chooses.
	 */
	public void write(String backup_file) throws Exception {
		FileOutputStream fos = null;
		OutputStreamWriter encodetxnLogBuffer = null;
		
		try {
			fos = new FileOutputStream(backup_file);
			encodetxnLogBuffer = new OutputStreamWriter(fos, STRINGS[27]);

			try {
				getMarshalYeseftTransactionLogObject(this.txnLog, encodetxnLogBuffer);
				fos.flush();
				encodetxnLogBuffer.flush();
				encodetxnLogBuffer.close();

				if (fos != null)
					fos.close();
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			log.error(STRINGS[43]);
			throw e;
		} finally {
			try {
				if (encodetxnLogBuffer != null)
					encodetxnLogBuffer.close();
			} catch (Exception e) {
				throw e;
			}

			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				throw e;
			}
		}

	}

	/**
	 * Seeds a new or empty file from a fixed file under basePath, copying 1 KB at a time.
	 * IOExceptions are only logged, so the target can be left empty or partial without the caller
	 * knowing.
	 */
	void copyDataToTxnLogFile(File targetFile) {
		InputStream inStream = null;
		OutputStream outStream = null;
		byte[] buffer = new byte[1024];
		int length;
		try {
			inStream = new FileInputStream(this.basePath + STRINGS[53]);
			outStream = new FileOutputStream(targetFile);

			// Only the try is the loop body. The flush below runs once after the last chunk,
			// whatever the indentation suggests.
			while ((length = inStream.read(buffer)) > 0)
				try {
					outStream.write(buffer, 0, length);
				} catch (Exception e) {
					throw e;
				}
				outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			log.error(STRINGS[17]);
		} finally {
			try {
				if (inStream != null)
					inStream.close();

				try {
					if (outStream != null)
						outStream.close();
				} catch (Exception e) {
					throw e;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Moves both encrypted files aside under the same timestamp suffix. Each original is deleted
	 * only when copyData reports success. Any exception is logged and swallowed.
	 */
	void createBackUpFile() {
		// Get the original transaction file and orginal copy file
		log.error(STRINGS[60]);
		File originalTxnFile = null;
		File backTxnFile = null;
		try {
			// Backup the trunasction file

			backupDateFormat = new SimpleDateFormat(STRINGS[39]);
			backupDate = new Date();
			backupStamp = backupDateFormat.format(backupDate);
			String newCurrentFileCopyPath = this.txnPath + "" + backupStamp;
			originalTxnFile = new File(this.txnPath);
			backTxnFile = new File(newCurrentFileCopyPath);
			// createNewFile returns false when the file already exists. copyData truncates the
			// target either way.
			backTxnFile.createNewFile();
			if (copyData(this.txnPath, newCurrentFileCopyPath))
				originalTxnFile.delete();

			// Backup the transaction log backup file
			File oldOriginalCopy = new File(backupPath);
			String newOriginalFileCopyPath = this.backupPath + "" + backupStamp;
			File newOriginalFileCopy = new File(newOriginalFileCopyPath);
			newOriginalFileCopy.createNewFile();
			if (copyData(backupPath, newOriginalFileCopyPath))
				oldOriginalCopy.delete();
		} catch (Exception e) {
			log.error(STRINGS[13]);
		} finally {
			originalTxnFile = null;
			backTxnFile = null;
		}

	}

	// Loads the encrypted transaction file and its backup copy, recovering one from the other
	public void loadEncrypted() throws Exception {
		File txnLogFile = new File(this.txnPath);
		// The existence is captured before the file is created, because only a file that existed
		// beforehand gets the first decrypt check below.
		boolean txnFileExisted = txnLogFile.exists();

		// check if the transaction file exists - if not, create it from the copy
		if (!txnFileExisted) {
			log.error(STRINGS[14]);
			try {
				txnLogFile.createNewFile();
				copyDataToTxnLogFile(txnLogFile);
				
			} catch (FileNotFoundException e) {
				throw e;
			}
		}
		// Check the integrity of transaction log file.
		// Try open as encrypted
		FileInputStream fis = null;
		CipherInputStream cis = null;
		InputStreamReader reader = null;
		Cipher cipher = null;

		// a newly created file is not checked here
		if (txnFileExisted) {
			// Tracks whether parsing finished, which chooses the message when closing fails.
			boolean opened = false;
			try {
				try {
					fis = new FileInputStream(this.txnPath);
				}

				catch (FileNotFoundException e) {
					log.error(STRINGS[68]);

					// Set permissions
					txnLogFile.setReadable(true);
					txnLogFile.setWritable(true);
					txnLogFile.setExecutable(true);

				}

				 // A fresh Cipher is built for each attempt. Any exception from here to the parse,
				 // key derivation included, counts as one decrypt failure.
				 cipher = getCipher();
				
				ArrayList<Object> deskeydata = getDeskeydata(getKey(this.dKey, this.cKey, this.basePath, this.log));

				// The indexes follow the order getDeskeydata adds items in: IV first, then key
				// bytes.
				byte[] deskey = (byte[]) deskeydata.get(1);
				IvParameterSpec iv = (IvParameterSpec) deskeydata.get(0);

				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deskey, STRINGS[10]), iv);

				// Data flows from the file through the Base64 wrapper and the decrypting cipher
				// into a reader with charset STRINGS[27].
				cis = getCipherInputStream(fis, cipher);
				reader = new InputStreamReader(cis, STRINGS[27]);

				InputSource source = new InputSource(reader);

				// SAX ignores this encoding when the source holds a character stream, so the
				// reader's charset is what governs.
				source.setEncoding(STRINGS[27]);

				// Parsing succeeds only if decryption produced well-formed marshalled data, so
				// this line also serves as the file's integrity check.
				this.txnLog = getYeseftTransactionLogObject(source);
				opened = true;

			} catch (Exception e) {

			
				log.error(STRINGS[29]);
				
				failureCount++;
			} finally {
				try {
					if (fis != null)
						fis.close();
					try {

						if (reader != null)
							reader.close();
					} catch (FileNotFoundException e) {
						throw e;
					}
					try {

						  if(cis !=null)
				 cis.close();
					} catch (FileNotFoundException e) {
						throw e;
					}
				} catch (Exception e) {
					log.error(opened ? STRINGS[23] : STRINGS[40]);
				}
			}
		}

		File originalCopyFile = new File(backupPath);
		// Open Original Copy
		{
			if (!originalCopyFile.exists()) {

				log.error(STRINGS[59]);
				try {
					originalCopyFile.createNewFile();
					// A missing backup is recreated from the seed file and is not decrypt-checked
					// in this block.
					copyDataToTxnLogFile(originalCopyFile);
				} catch (FileNotFoundException e) {
					throw e;
				}
			} else {
				boolean opened = false;
				try {
					{
						try {
							fis = new FileInputStream(backupPath);
						} catch (FileNotFoundException e) {

							log.error(STRINGS[61]);
							originalCopyFile.setReadable(true);
							originalCopyFile.setWritable(true);
							originalCopyFile.setExecutable(true);

						}
						cipher = getCipher();
						ArrayList<Object> deskeydata = getDeskeydata(getKey(this.dKey, this.cKey, this.basePath, this.log));

						byte[] deskey = (byte[]) deskeydata.get(1);
						IvParameterSpec iv = (IvParameterSpec) deskeydata.get(0);
						cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deskey, STRINGS[10]), iv);
						cis = getCipherInputStream(fis, cipher);
						reader = new InputStreamReader(cis, STRINGS[27]);

						InputSource source = new InputSource(reader);

						source.setEncoding(STRINGS[27]);
						this.txnLog = getYeseftTransactionLogObject(source);
						opened = true;
					}

				} catch (Exception e) {

					log.error(STRINGS[58]);

					failureCount++;
				}

				finally {
					try {
						if (fis != null)
							fis.close();
						try {

							if (reader != null)
								reader.close();
						} catch (FileNotFoundException e) {
							throw e;
						}
						try {

							  if(cis !=null)
					 cis.close();
						} catch (FileNotFoundException e) {
							throw e;
						}
					} catch (Exception e) {
						log.error(opened ? STRINGS[0] : STRINGS[18]);
					}
				}
			}

		}
		
		
		
		// Only when exactly two failures have been counted on this instance are both files moved
		// aside and recreated from the seed file.
		if (failureCount == 2)
      	// Create copies for both files

			
			{
				log.error(STRINGS[66]);
				createBackUpFile();

				// createNewFile returns true only if createBackUpFile managed to delete the
				// original, so only then is a fresh seed copied in.
				File txnLogFile2 = new File(this.txnPath);
				// A file whose backup copy failed is still there and is kept.
				if (txnLogFile2.createNewFile())
					copyDataToTxnLogFile(txnLogFile2);
				File originalCopyFile2 = new File(backupPath);
				if (originalCopyFile2.createNewFile())
					copyDataToTxnLogFile(originalCopyFile2);
			
		}

		// Attempt to open as encrypted
		{
			boolean opened = false;

			try {
				try {
					// This second pass reads the primary file again, whether it is fresh or
					// original, and its result can still be replaced by the backup pass below.
					fis = new FileInputStream(this.txnPath);
				} catch (FileNotFoundException e) {
					log.error(STRINGS[65]);

					// Set permissions
					txnLogFile.setReadable(true);
					txnLogFile.setWritable(true);
					txnLogFile.setExecutable(true);

				}
				cipher = getCipher();

				ArrayList<Object> deskeydata = getDeskeydata(getKey(this.dKey, this.cKey, this.basePath, this.log));

				byte[] deskey = (byte[]) deskeydata.get(1);
				IvParameterSpec iv = (IvParameterSpec) deskeydata.get(0);

				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deskey, STRINGS[10]), iv);
				cis = getCipherInputStream(fis, cipher);
				reader = new InputStreamReader(cis, STRINGS[27]);
				InputSource source = new InputSource(reader);
				source.setEncoding(STRINGS[27]);
				this.txnLog = getYeseftTransactionLogObject(source);
				opened = true;

			} catch (Exception e) {
				// File corrupted
				// Copy over backup file to original
				log.error(STRINGS[36]);
				// On failure the backup's bytes overwrite the primary file, and the backup is then
				// parsed as plain text. load swallows errors, so txnLog keeps any earlier
				// successful result.
				this.copyData(this.backupPath, this.txnPath);
				// Load the backup as plain text
				this.load(this.backupPath);
			} finally {
				try {
					if (fis != null)
						fis.close();
					try {

						if (reader != null)
							reader.close();
					} catch (FileNotFoundException e) {
						throw e;
					}
					try {

						  if(cis !=null)
				 cis.close();
					} catch (FileNotFoundException e) {
						throw e;
					}

				} catch (Exception e) {
					log.error(opened ? STRINGS[50] : STRINGS[33]);
				}
			}
		}
		// Attempt to open backup
		{
			boolean opened = false;

			try {
				try {
					// Runs after the primary pass. When this decrypt succeeds it replaces txnLog,
					// so the backup's content is what the manager keeps whenever both files
					// decrypt.
					fis = new FileInputStream(backupPath);
				} catch (FileNotFoundException e) {
					log.error(STRINGS[49]);

					// Sets permissions
					originalCopyFile.setReadable(true);
					originalCopyFile.setWritable(true);
					originalCopyFile.setExecutable(true);

				}
				cipher = getCipher();

				ArrayList<Object> deskeydata = getDeskeydata(getKey(this.dKey, this.cKey, this.basePath, this.log));

				byte[] deskey = (byte[]) deskeydata.get(1);
				IvParameterSpec iv = (IvParameterSpec) deskeydata.get(0);

				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deskey, STRINGS[10]), iv);
				cis = getCipherInputStream(fis, cipher);

				reader = new InputStreamReader(cis, STRINGS[27]);

				InputSource source = new InputSource(reader);

				source.setEncoding(STRINGS[27]);
				this.txnLog = getYeseftTransactionLogObject(source);
				opened = true;

			} catch (Exception e) {

				// File corrupted
				// Copy over original file to backup
				log.error(STRINGS[16]);
				// On failure the primary file's bytes overwrite the backup, and txnLog is reloaded
				// from the primary file through the plain-text path.
				this.copyData(this.txnPath, this.backupPath);
				// Load the original as plain text
				this.load(this.txnPath);
			} finally {
				try {
					if (fis != null)
						fis.close();
					try {

						if (reader != null)
							reader.close();
					} catch (FileNotFoundException e) {
						throw e;
					}
					try {

						  if(cis !=null)
				 cis.close();
					} catch (FileNotFoundException e) {
						throw e;
					}

				} catch (Exception e) {
					log.error(opened ? STRINGS[69] : STRINGS[1]);
				}
			}
		}

	}

	// Plain text load
	void load(String file) {
		FileReader reader = null;
		try {
			// FileReader uses the platform default charset. The setEncoding call below has no
			// effect on a character stream.
			reader = new FileReader(file);
			InputSource source = new InputSource(reader);
			source.setEncoding(STRINGS[27]);
			this.txnLog = YESEFTTransactionLog.unmarshal(source);
			reader.close();

		} catch (Exception e) {
			// Errors are printed and swallowed, and txnLog keeps its previous value because the
			// assignment above never ran.
			e.printStackTrace();
			try {
				reader.close();
			} catch (Exception fe) {
			}
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e) {
				}
		}
	}

	boolean copyData(String source, String destination) {
		InputStream inStream = null;
		OutputStream outStream = null;

		try {
			// truncate the destination first
			RandomAccessFile target = new RandomAccessFile(destination, STRINGS[37]);
			target.setLength(0);
			target.close();

			inStream = new FileInputStream(new File(source));
			outStream = new FileOutputStream(new File(destination));

			byte[] buffer = new byte[1024];

			int length;

			// copy the file content in bytes

			while ((length = inStream.read(buffer)) > 0) {
				try {
					outStream.write(buffer, 0, length);
				} catch (Exception e) {
					throw e;
				}
			}

			outStream.flush();

		} catch (IOException e) {
			// Only IOExceptions make the method return false. Failures while closing are ignored
			// and still return true.
			log.error(STRINGS[25]);
			return false;
		} finally {
			try {
				if (inStream != null)
					inStream.close();
				try {
					if (outStream != null)
						outStream.close();
				} catch (Exception e) {
					throw e;
				}
			} catch (Exception e) {

			}
		}
		return true;
	}

	// Writes the log encrypted to the transaction file and to its backup copy
	public void writeEncrypted() throws Exception {
		FileOutputStream fos = null;
		CipherOutputStream cos = null;

		OutputStreamWriter encodetxnLogBuffer = null;
		{

			try {

				// The primary file is written first. If it fails, the exception leaves before the
				// backup is touched, so the backup keeps the previous good state for loadEncrypted
				// to recover from.
				fos = new FileOutputStream(this.txnPath);

				Cipher cipher = getCipher();
				

				ArrayList<Object> deskeydata = getDeskeydata(getKey(this.dKey, this.cKey, this.basePath, this.log));

				byte[] deskey = (byte[]) deskeydata.get(1);
				IvParameterSpec iv = (IvParameterSpec) deskeydata.get(0);

				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deskey, STRINGS[4]), iv);
				// Mirrors the read chain: the writer feeds the encrypting cipher, which writes
				// through the Base64 wrapper into the file.
				cos = getCipherOutputStream(fos, cipher);
				encodetxnLogBuffer = new OutputStreamWriter(cos, STRINGS[42]);
				getMarshalYeseftTransactionLogObject(this.txnLog, encodetxnLogBuffer);
				encodetxnLogBuffer.flush();
				// Forces the bytes reached so far to the device. The cipher's final block and the
				// wrapper's tail are written only when the writer is closed in the finally block.
				fos.getFD().sync();
				fos.flush();

			} catch (Exception e) {
				e.printStackTrace();
				log.error(STRINGS[52]);

				if (encodetxnLogBuffer != null)
					encodetxnLogBuffer.close();
				else if (fos != null)
					fos.close();

				throw e;

			} finally {
				// Closing the writer closes the whole chain, which finishes the cipher. If it were
				// skipped, the file would lack its last block and would not decrypt.
				if (encodetxnLogBuffer != null)
					encodetxnLogBuffer.close();
			}
		}

		FileOutputStream originalCopyfos = null;
		OutputStreamWriter encodetxnLogOriginalCopyBuffer = null;
		{

			try {

				// The backup gets the same content under a separately built cipher with the same
				// key and IV.
				originalCopyfos = new FileOutputStream(backupPath);

				Cipher cipher = getCipher();
				
				ArrayList<Object> deskeydata = getDeskeydata(getKey(this.dKey, this.cKey, this.basePath, this.log));

				byte[] deskey = (byte[]) deskeydata.get(1);
				IvParameterSpec iv = (IvParameterSpec) deskeydata.get(0);

				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deskey, STRINGS[10]), iv);
				CipherOutputStream cosOriginalFile = getCipherOutputStream(originalCopyfos, cipher);
				
				encodetxnLogOriginalCopyBuffer = new OutputStreamWriter(cosOriginalFile, STRINGS[27]);
				getMarshalYeseftTransactionLogObject(this.txnLog, encodetxnLogOriginalCopyBuffer);
				encodetxnLogOriginalCopyBuffer.flush();
				originalCopyfos.getFD().sync();
				originalCopyfos.flush();

			} catch (Exception e) {
				log.error(STRINGS[8]);
				
				e.printStackTrace();
				if (encodetxnLogOriginalCopyBuffer != null)
					encodetxnLogOriginalCopyBuffer.close();
				else if (originalCopyfos != null)
					originalCopyfos.close();

				throw e;

			} finally {
				if (encodetxnLogOriginalCopyBuffer != null)
					encodetxnLogOriginalCopyBuffer.close();
			}
		}

	}

	// generates encryption key...
	public static synchronized byte[] getKey(String dTek, String cTek, String saf_path, Logger logger) throws Exception {
		// Every call re-reads the properties file and the keystore. If generateKey returns null,
		// fromString throws NullPointerException. These statics share the class lock, so key
		// derivation is serialized across all instances.
		return fromString(generateKey(saf_path, dTek, cTek, logger));
	}

	private static synchronized String generateKey(String path, String deskTEK, String coverTEK, Logger log) throws Exception {
		FileInputStream fis = null;
		try {
			 String secretKeyA = null;
			 String secretKeyB = null;
			 String salt = null;
			
			
			// The properties file under the base path decides which keystore aliases and which
			// salt property are used.
			String masterKeyPath = path + STRINGS[24];
			Properties prop = new Properties();
			fis = new FileInputStream(masterKeyPath);

			prop.load(fis);

			// A blank or missing value selects the first alias pair and salt property. Any other
			// value selects the second pair.
			String fileKey = prop.getProperty(STRINGS[44], "");

			if (fileKey.trim().equals("") ) {
				secretKeyA = getSecretKey(STRINGS[19], path, log);
				secretKeyB = getSecretKey(STRINGS[67], path, log);

				String keyC = prop.getProperty(STRINGS[63], "");
				
				if (keyC != null && !keyC.trim().equals("")) {
					// The salt is Base64-decoded and turned into a String with the platform
					// default charset.
					salt = new String(Base64.decode(keyC));
				}

			} else if (!fileKey.trim().equals("")) {
				secretKeyA = getSecretKey(STRINGS[11], path, log);
				secretKeyB = getSecretKey(STRINGS[38], path, log);

				String keyC = prop.getProperty(STRINGS[56], "");
				
				if (keyC != null && !keyC.trim().equals("")) {
					salt = new String(Base64.decode(keyC));
				}
				
			} 

			return generateFEK(secretKeyA, secretKeyB, salt, deskTEK, coverTEK);
		} catch (Exception e) {
			log.error(STRINGS[12]);
			throw e;
		} finally {
			if (fis != null)
				fis.close();
		}
	}

	/**
	 * Returns null unless both secrets and the salt are non-blank. Otherwise it works in two
	 * stages: the two key strings and the salt give a first key that decrypts secret A, and
	 * decrypted A gives the key that decrypts secret B, returned as uppercase hex.
	 */
	private static synchronized String generateFEK(String secretKeyA, String secretKeyB, String salt, String deskTEK, String coverTEK) throws Exception {
		String FEK = null;
		try {
			if (secretKeyA == null || secretKeyA.equals("") ) {
				return FEK;
			}

			if (secretKeyA.trim().equals("") || secretKeyB == null)
				return FEK;

			if (secretKeyB.equals(""))
				return FEK;
			if (secretKeyB.trim().equals("") || salt == null || salt.trim().equals(""))
				return FEK;

			
			byte[] KEK = CryptUtils.getMasterKey(CryptUtils.getKey(deskTEK, coverTEK, salt));
			byte[] secretKeyADecrypted = CryptUtils.decrypt(fromString(secretKeyA), KEK, Cipher.DECRYPT_MODE);
		
			toString(secretKeyADecrypted);
			
			// The second stage depends on the first, so a wrong salt or wrong key strings spoil
			// secret A and therefore the final result.
			KEK = CryptUtils.getMasterKey(secretKeyADecrypted);
			byte[] secretKeyBDecrypted = CryptUtils.decrypt(fromString(secretKeyB), KEK, Cipher.DECRYPT_MODE);
			FEK = toString(secretKeyBDecrypted);

		} catch (Exception e) {
			throw e;
		}
		return FEK;
	}

	private static synchronized String getSecretKey(String alias, String path, Logger _log) {
		FileInputStream filein = null;
		KeyStore ks = null;
		String secretKey = null;

		try {
			if (alias != null) {
				TrustStrorePwd trustStrPwd = null;
				// The keystore password comes from an object built from a file path under the base
				// path, and the keystore file sits beside it.
				trustStrPwd = new TrustStrorePwd(path + STRINGS[9]);
				SecretKey secKey = null;
				DecimalFormat df1 = new DecimalFormat(STRINGS[41]);

				filein = new FileInputStream(path + STRINGS[55]);
				String password = trustStrPwd.generateTrustStorePassword();
				ks = KeyStore.getInstance(STRINGS[62]);

				ks.load(filein, password.toCharArray());

				// The entry is read with a null key password. An absent alias returns null, and
				// the NullPointerException on the next line falls into the generic catch.
				secKey = (SecretKey) ks.getKey(alias, null);

				// Any failure on this path is logged by exception type and makes the method return
				// null, which generateFEK treats as a missing secret.
				secretKey = encode(secKey.getEncoded()).toUpperCase();
				
					filein.close();
				
			}
		} catch (KeyStoreException e) {
			_log.error(STRINGS[34]);
		} catch (UnrecoverableKeyException e) {
			_log.error(STRINGS[15]);
		} catch (FileNotFoundException e) {
			_log.error(STRINGS[22]);
		} catch (NoSuchAlgorithmException e) {
_log.error(STRINGS[6]);
		} catch (CertificateException e) {
			_log.error(STRINGS[45]);
		} catch (IOException e) {
			_log.error(STRINGS[35]);
		} catch (Exception e) {
			 _log.error(STRINGS[21]);
		} finally {
			try {
				if (filein != null)
					filein.close();
			} catch (Exception e) {
			
			}
		}
		return secretKey;
	}

	/**
	 * Emits lowercase hex, two chars per byte. Byte -85 masks to 171, whose high nibble 10 gives
	 * 'a' and low nibble 11 gives 'b'.
	 */
	public static synchronized String encode(byte[] bytes) {
		final byte HEX_CHAR_TABLE[] = { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
				(byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

		StringBuilder hex = new StringBuilder(2 * bytes.length);
		try {
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xFF;
				hex.append(((char) HEX_CHAR_TABLE[b >> 4])).append((char) HEX_CHAR_TABLE[b & 0xF]);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return hex.toString();
	}

	/**
	 * Emits uppercase hex from HEX_DIGITS. The unsigned shift and mask handle negative bytes: -1
	 * gives nibbles 15 and 15, which is "FF". The output holds 2*length chars.
	 */
	public static synchronized String toString(byte ba[], int offset, int length) {
		char[] buf = new char[length * 2];
		for (int i = offset, j = 0; i < (offset + length); i++) {
			byte b = ba[i];
			buf[j++] = HEX_DIGITS[(b >>> 4) & 0x0F];
			buf[j++] = HEX_DIGITS[b & 0x0F];
		}
		return new String(buf);
	}

	public static synchronized String toString(byte ba[]) {
		return toString(ba, 0, ba.length);
	}

	/**
	 * An odd-length string's first char forms a byte on its own. "ABC" becomes two bytes, 0x0A and
	 * 0xBC. Both letter cases are accepted through fromDigit.
	 */
	public static synchronized byte[] fromString(String s) {
		int len = s.length();
		byte out[] = new byte[(len + 1) / 2];

		int i = 0, j = 0;
		if ((len % 2) == 1)
			try {
				out[j++] = (byte) fromDigit(s.charAt(i++));
			} catch (IllegalArgumentException e) {
				throw e;
			}
		while (i < len) {
			out[j++] = (byte) ((fromDigit(s.charAt(i++)) << 4) | fromDigit(s.charAt(i++)));
		}
		return out;
	}

	/**
	 * Anything outside 0-9, A-F and a-f throws IllegalArgumentException naming the char.
	 */
	public static synchronized int fromDigit(char ch) {
		try {
			if (ch >= '0' && ch <= '9')
				return ch - '0';
		} catch (IllegalArgumentException e) {
			throw e;
		}
		try {
			if (ch >= 'A' && ch <= 'F')
				return ch - 'A' + 10;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		try {
			if (ch >= 'a' && ch <= 'f')
				return ch - 'a' + 10;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		throw new IllegalArgumentException(STRINGS[32] + ch);
	}

	/* Implementation methods */
	
	private static synchronized Cipher getCipher() throws Exception
	{
		// Returns a new instance on each call, so no Cipher state is shared between reads and
		// writes.
		return   Cipher.getInstance(STRINGS[54]);
	}
	
	/**
	 * The array argument must hold at least 20 bytes, because bytes 17 to 19 are copied. The
	 * digest must be at least 32 bytes long, since its second 16 bytes become the IV.
	 */
	private static synchronized ArrayList<Object> getDeskeydata(byte[] fek) throws Exception {
		ArrayList<Object> deskeydata = new ArrayList<Object>();
		
		byte[] digestInput = new byte[16];
		byte[] keyIV = new byte[16];

		// The digest input is bytes 0-2, then 17-19, then 3-12 of the derived key, 16 bytes in
		// all.
		System.arraycopy(fek, 0, digestInput, 0, 3);
		System.arraycopy(fek, 17, digestInput, 3, 3);
		System.arraycopy(fek, 3, digestInput, 6, 10);

		MessageDigest messageDigest = MessageDigest.getInstance(STRINGS[30]);
		messageDigest.update(digestInput);

		System.arraycopy(messageDigest.digest(), 16, keyIV, 0, 16);
		deskeydata.add(new IvParameterSpec(keyIV));
		// The cipher key is the first 16 derived bytes. It is added after the IV, which is why
		// callers read the IV at index 0 and the key at index 1.
		deskeydata.add(Arrays.copyOf(fek, 16));
		return deskeydata;
	}
	
	private static synchronized CipherInputStream getCipherInputStream(FileInputStream fis, Cipher cipher) throws Exception
	{
		// Read side of the chain: the cipher decrypts what the Base64 input wrapper yields from
		// the file.
		return new CipherInputStream(new Base64.InputStream(fis, 0), cipher);
	}
	
	/**
	 * Write side, the mirror of the read chain: cipher output passes through the Base64 output
	 * wrapper before reaching the file.
	 */
	private static synchronized CipherOutputStream getCipherOutputStream(FileOutputStream fos, Cipher cipher) throws Exception
	{
		return new CipherOutputStream(new Base64.OutputStream(fos, 1), cipher);
	}
	
	private static synchronized YESEFTTransactionLog getYeseftTransactionLogObject(InputSource source) throws Exception
	{
		return YESEFTTransactionLog.unmarshal(source);
	}
	
	private static synchronized void getMarshalYeseftTransactionLogObject(YESEFTTransactionLog txnLog , OutputStreamWriter encodetxnLogBuffer) throws Exception
	{
		 txnLog.marshal(encodetxnLogBuffer);
	}
	/**
	 * Uppercase digits used by toString, while encode uses its own lowercase table.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	
}
