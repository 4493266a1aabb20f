/*
 * Keeps one transaction log object in memory, and loads it from and saves it to two files, a main
 * log and a backup; each file holds the marshalled log passed through a cipher stream and a Base64
 * stream. Key material comes from getKey, which reads secrets from a keystore and a salt from a
 * properties file, unwraps them through CryptUtils, and returns bytes that getDeskeydata splits
 * into a raw key and an IV. loadEncrypted, or encryptFile which wraps it, must run first, because
 * transactionLog starts null and every getter and mutator dereferences it. Mutators change the
 * in-memory log and then call writeEncrypted, which rewrites both files. loadEncrypted reads both
 * files, counts failures in failCount, and repairs one file from the other or from a seed file
 * under basePath.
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
	 * Filled once by the static initializer below. The paths, log messages, charset, algorithm
	 * names and property keys used in this class are read from it by index, so moving an entry
	 * changes behaviour wherever that index is used.
	 */
	private static final String[] STRINGS;

	// decodes the obfuscated string table
	static {
		String[] table = new String[70];
		// The first call fills entries from index 0 and returns the next free index. The second
		// call carries on from that index, so together they build one contiguous table.
		int count = decodeStrings("", 34, table, 0);
		decodeStrings("", 2, table, count);
		STRINGS = table;
	}

	// splits the data into length-prefixed segments (the first length is given) and unmasks each one
	private static int decodeStrings(String data, int firstLength, String[] table, int count) {
		// Each segment's length is the char just before it, except the first, whose length is
		// passed in. Each char is XORed with a mask chosen by its position inside its own segment
		// modulo 7, so the mask cycle restarts at every segment. For a 9-char segment, positions 0
		// to 6 use the seven masks in order, and positions 7 and 8 reuse 42 and 95. Returns the
		// index after the last entry written.
		int position = 0;
		int segmentLength = firstLength;
		while (true) {
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 42;
					break;
				case 1:
					mask = 95;
					break;
				case 2:
					mask = 8;
					break;
				case 3:
					mask = 39;
					break;
				case 4:
					mask = 52;
					break;
				case 5:
					mask = 109;
					break;
				default:
					mask = 99;
					break;
				}
				chars[index] = (char) (chars[index] ^ mask);
			}
			// Interning lets equal table entries share one String instance.
			table[count++] = new String(chars).intern();
			position += segmentLength;
			if (position >= data.length()) {
				return count;
			}
			// The prefix char's numeric value is taken as the next segment's length, so a segment
			// can be up to 65535 chars long.
			segmentLength = data.charAt(position);
			position++;
		}
	}

	/**
	 * Null until a load succeeds. Replaced by each successful read in loadEncrypted or load.
	 */
	private YESEFTTransactionLog transactionLog;
	private String basePath = null;
	/**
	 * Both key parts are passed to getKey every time a cipher is set up. There they are combined
	 * with the salt through CryptUtils.getKey.
	 */
	private String keyTwo = null;
	private String keyOne = null;
	private String txnLogPath = null;
	private Logger log;
	private SimpleDateFormat timeFormat;
	private final String label = STRINGS[57];
	private final String defaultName = STRINGS[0];
	/**
	 * Path of the second encrypted copy. writeEncrypted rewrites it after the main log, and
	 * loadEncrypted uses it to recover.
	 */
	private String backupPath;
	/**
	 * Set by createBackUpFile. The formatted stamp is appended directly to both file paths to name
	 * the moved copies.
	 */
	SimpleDateFormat backupFormat;
	Date backupDate;
	String backupStamp;
	/**
	 * Incremented once for each of the first two reads in loadEncrypted that fails. Recovery runs
	 * only when it equals exactly 2. Because it is a field, it keeps its value between
	 * loadEncrypted calls on the same instance.
	 */
	int failCount;

	public YESEFTTransactionManager( String basepath, String keyOne, String keyTwo) {

		try {
			this.basePath = basepath;
			this.keyOne = keyOne;
			this.keyTwo = keyTwo;

			// A null or empty base path selects fixed relative paths; otherwise fixed suffixes are
			// appended to basePath.
			if (basePath == null || basePath.equals("")) {
				this.txnLogPath = STRINGS[65];
				this.backupPath = STRINGS[47];
				} else {
						this.txnLogPath = basepath + STRINGS[63];
						this.backupPath = basePath + STRINGS[28];
				}
			
			 // The logger name is built from basePath, so a null basePath yields a name starting
			 // with "null". Turning off additivity sends events only to appenders attached to this
			 // logger, not to its parents.
			 log = Logger.getLogger(basePath + STRINGS[10]);
			 log.setAdditivity(false);
			 timeFormat = new SimpleDateFormat(STRINGS[44]);
			 
	} catch (IllegalArgumentException e) {
		throw e;
		}
	}
// loads the encrypted log; on failure the stack trace is written to an error file
	public void encryptFile() {
		PrintWriter errorWriter = null;
		try {
			loadEncrypted();
		} catch (Exception e) {
			log.error(STRINGS[22]);
			try {
				String errorPath;
				// The error file location follows the same empty-basePath rule as the constructor.
				if (basePath != null && !basePath.equals("")) {
					errorPath = basePath + STRINGS[27];
				} else {
					errorPath = STRINGS[64];
				}
				File errorFile = new File(errorPath);
				// FileOutputStream without append truncates, so the error file holds only the most
				// recent stack trace.
				errorWriter = new PrintWriter(new FileOutputStream(errorFile));
				e.printStackTrace(errorWriter);
				errorWriter.flush();
				errorWriter.close();
			} catch (Exception ex) {
			} finally {
				if (errorWriter != null) {
					errorWriter.close();
				}
			}
		}
	}
// writes the transaction log unencrypted to the transaction log path
	public void write() throws Exception {
		FileOutputStream yeseftStream = null;
		OutputStreamWriter out = null;

		try {
			yeseftStream = new FileOutputStream(txnLogPath);
			out = new OutputStreamWriter(yeseftStream, STRINGS[48]);
			try {
					getMarshalYeseftTransactionLogObject(transactionLog, out);
					out.flush();
					out.close();
					if (yeseftStream != null) {
						yeseftStream.close();
					}
			} catch (Exception e) {
				 throw e;
				}
			} catch (Exception e) {
				log.error(STRINGS[11]);
			  	throw e;
				} finally {
							if (out != null) {
								try {out.close();} catch (Exception ae) {throw ae;}
							}
							if (yeseftStream != null) {
								try {yeseftStream.close();} catch (Exception ae) {throw ae;}
							}
							out = null;
							yeseftStream = null;
					}
	}
// writes the transaction log unencrypted to the given file
	public void write(String filename) throws Exception {
		FileOutputStream yeseftStream = null;
		OutputStreamWriter out = null;

		try {
			yeseftStream = new FileOutputStream(filename);
			out = new OutputStreamWriter(yeseftStream, STRINGS[39]);

			try {
					getMarshalYeseftTransactionLogObject(transactionLog, out);
					yeseftStream.flush();
					out.flush();
					out.close();
					if (yeseftStream != null) {
						yeseftStream.close();
					}
			} catch (Exception e) {
				 throw e;
				}
			} catch (Exception e) {
				log.error(STRINGS[4]);
			  	throw e;
				} finally {
							if (out != null) {
								try {out.close();} catch (Exception ae) {throw ae;}
							}
							if (yeseftStream != null) {
								try {yeseftStream.close();} catch (Exception ae) {throw ae;}
							}
							out = null;
							yeseftStream = null;
					}
	}
// writes the transaction log encrypted to the log file and to the backup file,
// rethrowing the failure when encrypting fails (nothing is written as plain text)
	public void writeEncrypted() throws Exception {
		FileOutputStream encryptedstream = null;
		OutputStreamWriter out = null;
		try {
			// Opening the stream truncates the main log at once. A failure in the key steps below
			// therefore leaves it empty, and a later loadEncrypted will then recover it from the
			// backup.
			encryptedstream = new FileOutputStream(txnLogPath);
			Cipher ciphy = getCipher();

			// getDeskeydata returns the IV at index 0 and the raw key at index 1. The casts depend
			// on that order.
			ArrayList list = getDeskeydata(getKey(keyOne, keyTwo, basePath, log));//prepare keydata
			byte[] keyData = (byte[])list.get(1);//raw key
			IvParameterSpec ivSpec = (IvParameterSpec)list.get(0);//IV

			// The algorithm name comes from index 49 here, while the backup and every decryption
			// use index 2.
			ciphy.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyData, STRINGS[49]), ivSpec);

			CipherOutputStream ciphyOutStream = getCipherOutputStream(encryptedstream, ciphy);
			out = new OutputStreamWriter(ciphyOutStream, STRINGS[48]);
			//marshal
			getMarshalYeseftTransactionLogObject(transactionLog, out);
			// CipherOutputStream.flush does not finish the cipher. The final block is produced
			// only when out is closed in the finally block, which also closes the Base64 stream
			// and the file.
			out.flush();
			encryptedstream.getFD().sync(); // ensuring data writing is synched with the disk
			encryptedstream.flush();

		} catch (Exception c) {
					 c.printStackTrace();
				  	 log.error(STRINGS[34]);
					 // Closing the writer closes the whole chain down to the file. If the writer
					 // was never created, the file stream is closed directly.
					 if (out != null) {
						 out.close();
					 } else if (encryptedstream != null) {
						 encryptedstream.close();
					 }
					 throw c;
		} finally {
			if (out != null) {
				try {out.close();} catch (Exception e) {throw e;}
				}
			}
		FileOutputStream backupencryptedstream = null;
		OutputStreamWriter backupwriter = null;

		try {
				// Truncates the backup file before its key material is derived.
				backupencryptedstream = new FileOutputStream(this.backupPath);
				Cipher backupciphy = getCipher();//cipher engine

				ArrayList backuplist = getDeskeydata(getKey(keyOne, keyTwo, basePath, log));//IV and raw key for the cipher engine
				byte[] backupdata = (byte[])backuplist.get(1);//raw key
				IvParameterSpec backupspec = (IvParameterSpec)backuplist.get(0);//IV spec

				backupciphy.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(backupdata, STRINGS[2]), backupspec);

				CipherOutputStream backupciphyOutStream = getCipherOutputStream(backupencryptedstream, backupciphy);
				backupwriter = new OutputStreamWriter(backupciphyOutStream, STRINGS[48]);

				getMarshalYeseftTransactionLogObject(transactionLog, backupwriter);
				backupwriter.flush();
				backupencryptedstream.getFD().sync();
				backupencryptedstream.flush();
			} catch (Exception c) {
					 log.error(STRINGS[59]);
					 c.printStackTrace();
					if (backupwriter != null) {
						 backupwriter.close();
					} else if (backupencryptedstream != null) {
						backupencryptedstream.close();
					}
					throw c;
			} finally {
				if (backupwriter != null) {
					try {backupwriter.close();} catch (Exception e) {throw e;}
					}
				}
}
// copies the base data file into the given file
	void copyDataToTxnLogFile(File to) {
		FileInputStream from = null;
		FileOutputStream outStream = null;
		try {
			from = new FileInputStream(basePath + STRINGS[52]);
			outStream = new FileOutputStream(to);

			int read;
			byte[] buffer = new byte[1024];
			while ((read = from.read(buffer)) > 0) {
				try {
					outStream.write(buffer, 0, read);
				} catch (Exception ex) {
					throw ex;
				}
			}
			outStream.flush();
		} catch (IOException ex) {
			ex.printStackTrace();

			this.log.error(STRINGS[8]);
		} finally {
			try {
				if (from != null) {
					from.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception e) {
				}
			}
	}
	
// moves the log file and the backup file to time-stamped copies
	void createBackUpFile() {
		 log.error(STRINGS[15]);
		 
				try {
					 backupFormat =  new SimpleDateFormat(STRINGS[1]);
					 backupDate = new Date();
					 backupStamp = backupFormat.format(backupDate);
					 String backuptxnLogfile = txnLogPath + "" + backupStamp;
					
					 File  sourceFile = new File(txnLogPath);
					 File targetFile = new File(backuptxnLogfile);
					targetFile.createNewFile();
							// A deleted original is recreated from the seed file by the caller. An
							// original whose copy failed stays in place.
							if (copyData(txnLogPath, backuptxnLogfile))
								sourceFile.delete();
					  	String backupFileCopy = backupPath + "" + backupStamp;
					    File backupSourceFile = new File(backupPath);
					    new File(backupFileCopy).createNewFile();
					  		if (copyData(backupPath, backupFileCopy))
					  			backupSourceFile.delete();

					} catch (Exception e) {
						log.error(STRINGS[67]);
				}
	}
	
//decrypting block - reading the blob from disk, decrypting and then unmarshalling,
//recovering from the other copy when one of them can't be read
	public void loadEncrypted() throws Exception {
		 File txnLogFile = new File(txnLogPath);
		//a missing txn log file is created and filled from the base data file, an existing one is decrypted
			if (!txnLogFile.exists()) {
				log.error(STRINGS[60]);
				// A freshly created main log skips this read, so failCount is not incremented for
				// it. The seeded content is read in the third step below.
				txnLogFile.createNewFile();
				copyDataToTxnLogFile(txnLogFile);
			} else {
				FileInputStream encryptedstream = null;
				CipherInputStream ciphyInStream = null;
				InputStreamReader in = null;
				// the message for a failed close depends on whether decrypting succeeded
				String closeErrorMessage = STRINGS[53];

				//1st trap on TXNLOG FILE
				try {
					try {
						encryptedstream = new FileInputStream(txnLogPath);
					} catch (FileNotFoundException a) {
						log.error(STRINGS[54]);
						txnLogFile.setReadable(true);
						txnLogFile.setWritable(true);
						txnLogFile.setExecutable(true);
					}
					// A new Cipher and freshly derived key material are used for each read,
					// because Cipher objects carry state between init and the end of a stream.
					Cipher ciphy = getCipher();

					ArrayList list = getDeskeydata(getKey(keyOne, keyTwo, basePath, log));

					byte[] keyData = (byte[])list.get(1);
					IvParameterSpec ivSpec = (IvParameterSpec)list.get(0);
					ciphy.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, STRINGS[2]), ivSpec);

					// The input chain mirrors writeEncrypted: Base64 decoding sits next to the
					// file, and the cipher sits on top of it.
					ciphyInStream = getCipherInputStream(encryptedstream, ciphy);
					in = new InputStreamReader(ciphyInStream, STRINGS[48]);

					//Unmarshalling starts here
					InputSource inputsource = new InputSource(in);
					inputsource.setEncoding(STRINGS[48]);

					transactionLog = getYeseftTransactionLogObject(inputsource);
					closeErrorMessage = STRINGS[19];
				} catch (Exception e) {
					log.error(STRINGS[31]);
					failCount++;
				} finally {
					// The file stream is closed first, then the reader and the cipher stream. If
					// one close throws, the remaining closes are skipped.
					try {
						if (encryptedstream != null) {
							encryptedstream.close();
						}
						if (in != null) {
							in.close();
						}
						if (ciphyInStream != null) {
							ciphyInStream.close();
						}
					} catch (Exception e) {
						log.error(closeErrorMessage);
					}
				}
			}

/* Trap 2 on the backup file */
			   File backupFile = new File(backupPath);
				if (!backupFile.exists()) {
					this.log.error(STRINGS[43]);
					backupFile.createNewFile();
					copyDataToTxnLogFile(backupFile);
				} else {
					InputStreamReader backupReader = null;
					FileInputStream backupencryptedstream = null;
					CipherInputStream cipherInStream2 = null;
					String closeErrorMessage = STRINGS[17];
					try {
						try {
							backupencryptedstream = new FileInputStream(backupPath);
						} catch (FileNotFoundException a) {
							log.error(STRINGS[36]);
							backupFile.setReadable(true);
							backupFile.setWritable(true);
							backupFile.setExecutable(true);
						}

						Cipher backupciphy = getCipher();

						ArrayList backupList = getDeskeydata(getKey(keyOne, keyTwo, basePath, log));

						byte[] keyData = (byte[])backupList.get(1);
						IvParameterSpec ivSpec = (IvParameterSpec)backupList.get(0);
						backupciphy.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, STRINGS[2]), ivSpec);
						cipherInStream2 = getCipherInputStream(backupencryptedstream, backupciphy);
						backupReader = new InputStreamReader(cipherInStream2, STRINGS[48]);

						InputSource inputsource2 = null;
						inputsource2 = new InputSource(backupReader);
						inputsource2.setEncoding(STRINGS[48]);
						transactionLog = getYeseftTransactionLogObject(inputsource2);
						closeErrorMessage = STRINGS[33];
					} catch (Exception e) {
						log.error(STRINGS[12]);
						failCount++;
					} finally {
						try {
							if (backupencryptedstream != null) {
								backupencryptedstream.close();
							}
							if (backupReader != null) {
								backupReader.close();
							}
							if (cipherInStream2 != null) {
								cipherInStream2.close();
							}
						} catch (Exception e) {
							log.error(closeErrorMessage);
						}
					}
				}

							// Equals 2 when both reads above failed, starting from zero. Example:
							// main log and backup both undecryptable gives failCount 2;
							// createBackUpFile moves both to stamped names; createNewFile then
							// returns true for each missing file, which is then filled from the
							// seed file.
							if (failCount == 2) {
									log.error(STRINGS[18]);
									createBackUpFile();
									File currentTxnLogFile = new File(txnLogPath);
									// A file whose backup copy failed is still there and is kept.
									if (currentTxnLogFile.createNewFile())
										copyDataToTxnLogFile(currentTxnLogFile);
									File backupTxnLogFile = new File(backupPath);		
									if (backupTxnLogFile.createNewFile())
										copyDataToTxnLogFile(backupTxnLogFile);
							}

					// 3rd trap, on failure the log file is restored from the backup file
					FileInputStream tlfis = null;
					InputStreamReader reader = null;
					CipherInputStream cipherInStream = null;
					String logCloseErrorMessage = STRINGS[6];
					try {
						try {
							tlfis = new FileInputStream(txnLogPath);
						} catch (FileNotFoundException a) {
							log.error(STRINGS[16]);
							txnLogFile.setReadable(true);
							txnLogFile.setWritable(true);
							txnLogFile.setExecutable(true);
						}
						Cipher cipher2 = getCipher();
						ArrayList arl2 = getDeskeydata(getKey(keyOne, keyTwo, basePath, log));

						byte[] keyData = (byte[])arl2.get(1);
						IvParameterSpec ivSpec = (IvParameterSpec)arl2.get(0);
						cipher2.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, STRINGS[2]), ivSpec);

						cipherInStream = getCipherInputStream(tlfis, cipher2);
						reader = new InputStreamReader(cipherInStream, STRINGS[48]);

						InputSource inputsource = null;
						inputsource = new InputSource(reader);
						inputsource.setEncoding(STRINGS[48]);
						transactionLog = getYeseftTransactionLogObject(inputsource);
						logCloseErrorMessage = STRINGS[56];
					} catch (Exception e) {
						log.error(STRINGS[14]);
						copyData(backupPath, txnLogPath);
						load(backupPath);
					} finally {
						try {
							if (tlfis != null) {
								tlfis.close();
							}
							if (reader != null) {
								reader.close();
							}
							if (cipherInStream != null) {
								cipherInStream.close();
							}
						} catch (Exception e) {
							log.error(logCloseErrorMessage);
						}
					}

				// 4th trap, on failure the backup file is restored from the log file
					FileInputStream backFis = null;
					InputStreamReader reader2 = null;
					CipherInputStream cipherInStream3 = null;
					String backupCloseErrorMessage = STRINGS[26];
					try {
						try {
							backFis = new FileInputStream(backupPath);
						} catch (FileNotFoundException a) {
							log.error(STRINGS[41]);
							backupFile.setReadable(true);
							backupFile.setWritable(true);
							backupFile.setExecutable(true);
						}
						Cipher cipher3 = getCipher();
						ArrayList arl = getDeskeydata(getKey(keyOne, keyTwo, basePath, log));
						byte[] keyData = (byte[])arl.get(1);
						IvParameterSpec ivSpec = (IvParameterSpec)arl.get(0);
						cipher3.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, STRINGS[2]), ivSpec);
						cipherInStream3 = getCipherInputStream(backFis, cipher3);
						reader2 = new InputStreamReader(cipherInStream3, STRINGS[48]);

						InputSource is  = new InputSource(reader2);
						is.setEncoding(STRINGS[48]);
						transactionLog = getYeseftTransactionLogObject(is);
						backupCloseErrorMessage = STRINGS[29];
					} catch (Exception e) {
						log.error(STRINGS[38]);
						copyData(txnLogPath, backupPath);
						load(txnLogPath);
					} finally {
						try {
							if (backFis != null) {
								backFis.close();
							}
							if (reader2 != null) {
								reader2.close();
							}
							if (cipherInStream3 != null) {
								cipherInStream3.close();
							}
						} catch (Exception e) {
							log.error(backupCloseErrorMessage);
						}
					}
			}
	// loads an unencrypted transaction log file
		void load(String transLogPath) {
		FileReader fr = null;
		try {
			fr = new FileReader(transLogPath);
			InputSource inputSource = new InputSource(fr);
			inputSource.setEncoding(STRINGS[48]);

			transactionLog = YESEFTTransactionLog.unmarshal( inputSource );

			fr.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				fr.close();
			} catch (Exception exception1) {
			}
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception e) {
				}
			}
		}
	}
 // builds the file encryption key
	public static synchronized byte[] getKey(String one, String two, String basePath, Logger log) throws Exception {
		return fromString(generateKey(basePath, one, two, log));
	}
// reads the key parts from the properties file and the keystore
	private static synchronized String generateKey(String basePath, String one, String two, Logger log) throws Exception {
		String fekey = null;
		FileInputStream fis = null;
		try {
			String pathToPropsFile = basePath + STRINGS[45];

			String salt = null;

			Properties props = new Properties();
			
				fis = new FileInputStream(pathToPropsFile);
				props.load(fis);
				// The default of "" means propertyValue is never null, so the trim calls below
				// cannot meet null.
				String propertyValue = props.getProperty(STRINGS[32], "");

				String key1 = null;
				String key2 = null;
				if (propertyValue.trim().equals("")) {
					key1 = getSecretKey(STRINGS[42], basePath, log);
					key2 = getSecretKey(STRINGS[55], basePath, log);
					String encodedSalt = props.getProperty(STRINGS[69], "");
					if ((encodedSalt != null) && (!encodedSalt.trim().equals(""))) {
						// The salt is Base64-decoded and turned into a String with the platform
						// default charset.
						salt = new String(yes.util.Base64.decode(encodedSalt));
					}
				} else if (!propertyValue.trim().equals("")) {
					key1 = getSecretKey(STRINGS[9], basePath, log);
					key2 = getSecretKey(STRINGS[62], basePath, log);
					String encodedSalt = props.getProperty(STRINGS[13],  "");
					if ((encodedSalt != null) && (!encodedSalt.trim().equals("")))
						salt = new String(yes.util.Base64.decode(encodedSalt));
				}

				fekey = generateFEK(key1, key2, salt, one, two);
			
				fis.close();
			

		} catch (Exception e) {
						 log.error(STRINGS[24]);
						 throw e;
				} finally {
							try {
								if (fis != null) {
									fis.close();
								}
							} catch (Exception e) {
								 throw e;
							   }																						
			}
		return fekey;
	}
//FEK construction here
	private static synchronized String generateFEK(String key1, String key2, String salt, String one, String two) throws Exception {
		String fek = null;
		try {
			if ((key1 == null) || (key1.equals("")) || (key1.trim().equals("")))
				return null;
			if ((key2 == null) || (key2.equals("")) || (key2.trim().equals(""))) {
				return null;
			}
			if ((salt == null) || (salt.equals("")) || (salt.trim().equals(""))) {
				return null;
			}

			byte[] sekey = CryptUtils.getKey(one, two, salt);
			byte[] mkey = CryptUtils.getMasterKey(sekey);
			byte[] inBinaryData1 = fromString(key1);
			byte[] tdek = CryptUtils.decrypt(inBinaryData1, mkey, Cipher.DECRYPT_MODE);
			String tdk = toString(tdek);
			byte[] dataKey = CryptUtils.getMasterKey(tdek);

			byte[] inBinaryData2 = fromString(key2);
			byte[] decFek = CryptUtils.decrypt(inBinaryData2, dataKey, Cipher.DECRYPT_MODE);
			fek = toString(decFek);
		} catch (Exception e) {
			throw e;
		}

		return fek;
	}
// reads a secret key from the keystore as an upper-case hex string
	private static synchronized String getSecretKey(String alias, String basePath, Logger log) {
		FileInputStream fis = null;
		String theSecret = null;
		try {
			if (alias != null) {
				TrustStrorePwd trustStrorePwd = new TrustStrorePwd(basePath + STRINGS[66]);
				DecimalFormat df = new DecimalFormat(STRINGS[20]);
				fis = new FileInputStream(basePath + STRINGS[37]);

				String password = trustStrorePwd.generateTrustStorePassword();

				KeyStore keyStore = KeyStore.getInstance(STRINGS[35]);
				keyStore.load(fis, password.toCharArray());

				SecretKey secretKey = (SecretKey)keyStore.getKey(alias, null);
				// encode produces lower-case hex, so the secret is upper-cased here. fromString
				// accepts either case.
				theSecret = encode(secretKey.getEncoded()).toUpperCase();
				fis.close();
		 }
		} catch (KeyStoreException ex) {
			log.error(STRINGS[21]);
			
		} catch (UnrecoverableKeyException ex) {
			log.error(STRINGS[58]);
			
		} catch (FileNotFoundException ex) {
			log.error(STRINGS[3]);
			
		} catch (NoSuchAlgorithmException ex) {
			log.error(STRINGS[25]);
			
		} catch (CertificateException ex) {
			log.error(STRINGS[50]);
			
		} catch (IOException ex) {
			log.error(STRINGS[7]);
			
		} catch (Exception ex) {
			log.error(STRINGS[61]);
			
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}

			fis = null;
		}
		return theSecret;
	}
//key utilities
	public static synchronized String encode(byte[] buffer) {
		try {
			byte[] conversionBuffer = { 48,49,50,51,
										52,53,54,55,
										56,57,97,98,
										99,100,101,102 };
			
			StringBuilder stringBuffer = new StringBuilder(2 * buffer.length);
			
				for (int i = 0; i < buffer.length; i++) {
					
					int x = buffer[i] & 255;
					
					stringBuffer.append((char)conversionBuffer[(x >> 4)]);
					stringBuffer.append((char)conversionBuffer[(x & 0xF)]);
				}
		return stringBuffer.toString();
		} catch (IllegalArgumentException e) {
			throw e;
		}
		}

	private static final char[] HEX_DIGITS = 
		{
		 '0','1','2','3','4','5','6','7','8',
		 '9','A','B','C','D','E','F'};

	/**
	 * Emits two upper-case digits per byte for bytes from offset to offset plus length. The
	 * unsigned shift and mask pick the high nibble even for negative bytes: byte -86 is
	 * 0xFFFFFFAA, shifts to 0x0FFFFFFA, and masks to 0xA, so 0xAA gives "AA". A length of 0 gives
	 * an empty string.
	 */
	public static synchronized String toString(byte[] bytes, int offset, int length) {
		char[] buf = new char[2 * length];
		int i = 0;
		int position = offset;
		
		while (position < offset + length) {
			int value = bytes[position++];
			buf[i++] = HEX_DIGITS[(value >>> 4 & 0xF)];
			buf[i++] = HEX_DIGITS[(value & 0xF)];
		}
		return new String(buf);
	}

	public static synchronized String toString(byte[] bytes) {
		return toString(bytes, 0, bytes.length);
	}

	/**
	 * An odd-length string has its first digit stored alone as a byte, as if it had a leading
	 * zero. Example: "ABC" gives a 2-byte buffer holding 0x0A and then 0xBC. A non-hex char makes
	 * fromDigit throw IllegalArgumentException.
	 */
	public static synchronized byte[] fromString(String hex) {
		int len = hex.length();
		byte[] buf = new byte[(len + 1) / 2];

		int i = 0;
		int j = 0;
		try {
		if (len % 2 == 1) {
			buf[(j++)] = (byte)fromDigit(hex.charAt(i++));
		}
		while (i < len) {
			buf[(j++)] = (byte)(fromDigit(hex.charAt(i++)) << 4 | fromDigit(hex.charAt(i++)));
		}
		return buf;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		}

	/**
	 * Accepts 0 to 9 and A to F in either case, returning values 0 to 15. Any other char throws,
	 * with the char appended to the message.
	 */
	public static synchronized int fromDigit(char ch) {
		if ((ch >= '0') && (ch <= '9'))
			return ch - '0';
		try {
		if ((ch >= 'A') && (ch <= 'F')) {
			return 10 + (ch - 'A');
		}
		if ((ch >= 'a') && (ch <= 'f')) {
			return 10 + (ch - 'a');
		}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		throw new IllegalArgumentException(STRINGS[23] + ch);
	}
// cipher engine for the log files
	private static synchronized Cipher getCipher() throws Exception {
		return Cipher.getInstance(STRINGS[30]);
	}
// derives the IV and the raw key from the key bytes
	private static synchronized ArrayList<Object> getDeskeydata(byte[] rawKeyData) throws Exception {
		ArrayList list = new ArrayList();
		byte[] tKey = new byte[16];
	
		byte[] keyIV = new byte[16];
		System.arraycopy(rawKeyData, 0, tKey, 0, 3);
		System.arraycopy(rawKeyData, 17, tKey, 3, 3);
		System.arraycopy(rawKeyData, 3, tKey, 6, 10);
		
		MessageDigest sha = MessageDigest.getInstance(STRINGS[5]);
		sha.update(tKey);
		byte digestedKey[] = sha.digest();
		
		System.arraycopy(digestedKey, 16, keyIV, 0, 16);
		IvParameterSpec iv = new IvParameterSpec(keyIV);

		byte[] keyData = Arrays.copyOf(rawKeyData, 16);

		list.add(iv);//this is our key IV
		list.add(keyData);//this is our RAW key

		return list;
	}
//wrapping streams with cipher streams
	private static synchronized CipherInputStream getCipherInputStream(FileInputStream fis, Cipher ciph) throws Exception {
		return new CipherInputStream(new Base64.InputStream(fis, 0), ciph);
	}
	
	private static synchronized CipherOutputStream getCipherOutputStream(FileOutputStream fos, Cipher ciph) throws Exception {
		return new CipherOutputStream(new Base64.OutputStream(fos, 1), ciph);
	}
// unmarshals the transaction log
	private static synchronized YESEFTTransactionLog getYeseftTransactionLogObject(InputSource input) throws Exception {
		return	YESEFTTransactionLog.unmarshal(input);
	}
	
	/**
	 * The writer is only written to here. Flushing and closing are left to the caller.
	 */
	private static synchronized void getMarshalYeseftTransactionLogObject( YESEFTTransactionLog transactionLog, OutputStreamWriter outW) throws Exception {
		transactionLog.marshal(outW);
	}
	
	// main action methods

	public int getTransactionLogCount() {
		return this.transactionLog.getYESEFTTransactionCount();
	}

	public String getYESEFTTransaction(int index) {
		return this.transactionLog.getYESEFTTransaction(index);
	}
// removes a transaction and saves the log
	public synchronized void removeYESEFTTransaction(int index) throws Exception {
		this.transactionLog.removeYESEFTTransaction(index);
		try {
			writeEncrypted();
		} catch (Exception e) {
			 throw e;
			}
	}
// adds a transaction, updates the totals and saves the log
	public synchronized void addYESEFTTransaction(String transactionDetails, boolean accepted, boolean type, long amount) throws Exception {
		this.transactionLog.addYESEFTTransaction(transactionDetails);
	try {
			if (accepted) {
				if (type) {
					this.transactionLog.setDebitNoTrans(this.transactionLog.getDebitNoTrans() + 1);
					this.transactionLog.setTotalDebits(this.transactionLog.getTotalDebits() + amount);
					} else {
							this.transactionLog.setCreditNoTrans(this.transactionLog.getCreditNoTrans() + 1);
							this.transactionLog.setTotalCredits(this.transactionLog.getTotalCredits() + amount);
					}
				} else {
							this.transactionLog.setDeclinedNoTrans(this.transactionLog.getDeclinedNoTrans() + 1);
					}
			} catch (Exception e) {
				 throw e;
				}
	writeEncrypted(); //for  encrypted file
 }

	public synchronized void updateYESEFTTransaction(String transactionDetails, int index) throws Exception {
		this.transactionLog.setYESEFTTransaction(index, transactionDetails);

		writeEncrypted();
	}

	/**
	 * Same accounting as addYESEFTTransaction without adding details; creditOrDebit true means a
	 * debit.
	 */
	public synchronized void updateTotals(boolean accepted, boolean creditOrDebit, long amount) throws Exception {
		try {
			if (accepted) {
				if (creditOrDebit) {
					this.transactionLog.setDebitNoTrans(this.transactionLog.getDebitNoTrans() + 1);
					this.transactionLog.setTotalDebits(this.transactionLog.getTotalDebits() + amount);
					} else {
		this.transactionLog.setCreditNoTrans(this.transactionLog.getCreditNoTrans() + 1);
		this.transactionLog.setTotalCredits(this.transactionLog.getTotalCredits() + amount);
			}
		} else {
		this.transactionLog.setDeclinedNoTrans(this.transactionLog.getDeclinedNoTrans() + 1);
	}
	} catch (Exception e) {
		throw e;
	}
	writeEncrypted();
   }

	public long getTotalCredits() {
		return this.transactionLog.getTotalCredits();
	}

	public long getTotalDebits() {
		return this.transactionLog.getTotalDebits();
	}

	public int getTotalCreditNoTrans() {
		return this.transactionLog.getCreditNoTrans();
	}

	public int getTotalDebitNoTrans() {
		return this.transactionLog.getDebitNoTrans();
	}

	public int getTotalDeclinedNoTrans() {
		return this.transactionLog.getDeclinedNoTrans();
	}

	public int getBatchNumber() {
		return this.transactionLog.getBatchNo();
	}

	/**
	 * Stored transactions and the batch number are left as they are.
	 */
	public synchronized void resetTotals() throws Exception {
		this.transactionLog.setCreditNoTrans(0);
		this.transactionLog.setDebitNoTrans(0);
		this.transactionLog.setTotalCredits(0L);
		this.transactionLog.setTotalDebits(0L);
		this.transactionLog.setDeclinedNoTrans(0);

		writeEncrypted();
	}

	public synchronized void updateBatchNumber(int number) throws Exception {
		this.transactionLog.setBatchNo(number);

		writeEncrypted();
	}

	/**
	 * Finds the first occurrence of the start marker and of the end marker, and returns the text
	 * between the end of the first and the start of the second. If either is missing it returns an
	 * empty string. If the end marker comes before the start marker's end, substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String extractField(String element, String messageString) {
		StringBuilder startTagBuilder = new StringBuilder();

		StringBuilder endTagBuilder = new StringBuilder();

		startTagBuilder.append("");
		startTagBuilder.append(element);
		startTagBuilder.append("");

		endTagBuilder.append(STRINGS[68]);
		endTagBuilder.append(element);
		endTagBuilder.append("");

		int startTagPosition = messageString.indexOf(startTagBuilder.toString());
		int endTagPosition = messageString.indexOf(endTagBuilder.toString());
			try {
		if ((startTagPosition == -1) || (endTagPosition == -1)) {
			return "";
		}
		} catch (IllegalArgumentException e) {
			throw e;
			}
		return messageString.substring(startTagPosition + startTagBuilder.toString().length(), endTagPosition);
	}

	/**
	 * Keeps everything up to the end of the start marker, inserts value, then appends everything
	 * from the end marker on, so the old content between them is dropped. If either marker is
	 * missing, the input is returned unchanged. The end marker here uses the prefix at index 46,
	 * while extractField uses index 68.
	 */
	public static String updateField(String element, String value, String messageString) {
		StringBuilder startTagBuilder = new StringBuilder();
		StringBuilder endTagBuilder = new StringBuilder();
		String updatedFields = "";

		startTagBuilder.append("");
		startTagBuilder.append(element);
		startTagBuilder.append("");

		endTagBuilder.append(STRINGS[46]);
		endTagBuilder.append(element);
		endTagBuilder.append("");

		int startTagPosition = messageString.indexOf(startTagBuilder.toString());
		int endTagPosition = messageString.indexOf(endTagBuilder.toString());
			try {
		if ((startTagPosition == -1) || (endTagPosition == -1))
			return messageString;
		} catch (IllegalArgumentException e) {
			throw e;
		}

		updatedFields = updatedFields + messageString.substring(0, startTagPosition + startTagBuilder.toString().length());
		updatedFields = updatedFields + value;
		updatedFields = updatedFields + messageString.substring(endTagPosition);

		return updatedFields;
	}
	
	/**
	 * The destination is truncated before the source is opened, so a missing source leaves it
	 * empty and returns false. Example: copyData(backupPath, txnLogPath) with no backup empties
	 * the main log. Any IOException is logged and gives false, and true means every byte was
	 * copied.
	 */
	boolean copyData(String source,  String destination) {
		InputStream inS = null;
		OutputStream outS = null;
		try {
			RandomAccessFile target = new RandomAccessFile(destination, STRINGS[40]);
			// truncate the destination
			target.setLength(0);
			target.close();
			inS = new FileInputStream(new File(source));
			 outS = new FileOutputStream(new File(destination));

			int read;
			byte[] buffer = new byte[1024];
			while ((read = inS.read(buffer)) > 0) {
				try {
					outS.write(buffer, 0, read);
				} catch (Exception ex) {
					throw ex;
				}
			}
			outS.flush();
		} catch (IOException ex) {
			 log.error(STRINGS[51]);
			 return false;
		} finally {
			try {
				if (inS != null) {
					inS.close();
				}
				if (outS != null) {
					outS.close();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}
}
