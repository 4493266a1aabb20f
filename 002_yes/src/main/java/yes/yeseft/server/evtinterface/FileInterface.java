/*
 * Runs a polling loop over an input directory and treats each file named like input*.txt as one
 * request. It reads the whole file, checks it and parses it into an InputMessage, deletes the
 * file, and passes the request to the inherited CommInterfaceImpl methods according to its
 * transaction type. Responses come back through sendResponse, which writes them to an Output file
 * in the output directory. That file carries the message id cut from the input file name, and this
 * id is the only link between a request file and its response file.
 */
package yes.yeseft.server.evtinterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

import yes.yeseft.server.evtinterface.objects.InputMessage;
import yes.yeseft.util.CommonUtil;

public class FileInterface extends CommInterfaceImpl {

    private static Logger logger =  Logger.getLogger(CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome() : ".");
    
    /**
     * Directory scanned by run; it is listed through InputFilenameFilter and joined to each name
     * with '/'.
     */
    private String inputDir; 
    /**
     * Directory that sendResponse writes its Output<messageId>.txt files into; nothing in this
     * class reads those files back.
     */
    private String outputDir;
    
    public FileInterface(StorageHandler storageHandler, String inputDir, String outputDir) {
        super(storageHandler);
        this.inputDir = inputDir;
        this.outputDir = outputDir;
    }
    
    /**
     * Writes one response to a file whose name carries the request's message id; for example id
     * 123 gives <outputDir>/Output123.txt. FileOutputStream is opened without append, so an
     * existing file of that name is overwritten.
     */
    public void sendResponse(String data, String messageId)
    {
    	logger.trace("Start of sendResponse ");
        try
        {
            String fileName = outputDir + "/Output" + messageId + ".txt";
            logger.error("Writing response to " + fileName);
            File outFile = new File(fileName);
            // Only the text before the first completion marker is written, and the markers are
            // tried in this order; for example "3=00\nTXN_COMPLETE" becomes "3=00\n". Data without
            // any marker is written unchanged.
            if (data.contains("TXN_COMPLETE")) {
                int i = data.indexOf("TXN_COMPLETE");
                data = data.substring(0, i);
            } else if (data.contains("TXN_CANCELLED")) {
                int i = data.indexOf("TXN_CANCELLED");
                data = data.substring(0, i);
            } else if (data.contains("TXN_PARTIAL_COMPLETE")) {
                int i = data.indexOf("TXN_PARTIAL_COMPLETE");
                data = data.substring(0, i);
            }

            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                // getBytes uses the platform default charset, so the bytes written depend on the
                // JVM's encoding.
                byte[] dataBytes = data.getBytes();
                if (dataBytes != null)
                    fos.write(dataBytes, 0, dataBytes.length);
                else
                    logger.error("Null data bytes");
            }
        }catch(Exception ioe) {
            // Any exception, from a null data string to an unwritable directory, is only logged;
            // the caller gets no signal that the response was not written.
            logger.error("NumberFormatException", ioe);
        }
        logger.trace("End of sendResponse ");
    }
    
    /**
     * Scans the input directory every 100 ms without end. Each scan handles the listed files one
     * at a time on this thread, so a slow request delays every file behind it.
     */
    public void run() {
        File dir = new File(inputDir);
        InterfaceUtils parser = new InterfaceUtils();
        logger.info("Checking if input file exists");
        boolean txnInProgress = false;
        while(true) {
            try {
            	// Reset once per scan, before the files of this listing are handled.
            	txnInProgress = false;
                    // list returns null when the directory is missing or unreadable; the scan then
                    // does nothing, and the loop sleeps and tries again.
                    String[] fileNames = dir.list(new InputFilenameFilter());
                    if (fileNames != null) 
                    {
                        for (int i = 0; i < fileNames.length; i++) 
                        {
                        	logger.info("File name: " + fileNames[i]);
                        	String fileName = fileNames[i];
                            File inFile = new File(inputDir + "/" + fileName);
                            
                            
                            // The upgrade marker is deleted before exit so that it does not
                            // trigger again at the next start; System.exit(1) ends the whole
                            // process, not just this loop.
                            if(inFile.getName().equals("inputUpgradeIsAvailable.txt")) {
                            	logger.error("Upgrade Is Available");
                            	inFile.delete();
                            	System.exit(1);
                            }
                            
                            
                            // If the file cannot be opened, the resulting FileNotFoundException
                            // reaches the outer IOException catch, which drops the rest of this
                            // listing until the next scan.
                            FileInputStream fis = new FileInputStream(inFile);
                            ByteArrayOutputStream read = new ByteArrayOutputStream();
                            try {
                                byte[] chunk = new byte[4096];
                                // Reads the whole file in 4096-byte chunks until read returns -1.
                                for (int len; (len = fis.read(chunk)) > 0;) {
                                    read.write(chunk, 0, len);
                                }
                            } catch (IOException e) {
                                // The stream is closed here before rethrowing because the outer
                                // handler does not close it.
                                fis.close();
                                throw e;
                            }
                            byte[] inputData = read.toByteArray();
                            String validInputString;
                            InputMessage txnRequest = new InputMessage();
                            String strInput = new String(inputData);
                            // parseResult stays -1 unless parseInput runs, so an empty
                            // verification result and a parse exception both fall through to the
                            // delete branch below.
                            int parseResult = -1;
                            validInputString = "";
                            try {
                                // An exception from verification or parsing lands in the catch
                                // below, which deletes the file and sets txnRequest to null.
                                validInputString = getVerifiedInputValue(strInput);
                                if(validInputString != null && !validInputString.equals("")) {
                                    parseResult = parser.parseInput(validInputString, txnRequest);
                                    fis.close();
                                    logger.info("Closed the file");
                                }else{
                                    logger.error("Incorrect request received");
                                    fis.close();
                                }
                            } catch (Exception ex) {
                                logger
                                        .error("Error in parsing request");
                                try {
                                    fis.close();
                                    logger.error("Deleting the file . . .");
                                    inFile.delete();
                                    txnRequest = null;
                                } catch (Exception e) {
                                    logger.error("Error in Closing and Deleting the file . . .");
                                }

                            }
                            
                            // Only a parse result of 0 counts as success. The file is deleted
                            // first, so a later scan does not pick up the same request again.
                            if (parseResult == 0 && txnRequest != null) {
                                inFile.delete();
                                logger.info("Trans type: " + txnRequest.getTxnType());
                                // Types 40 to 43 skip the duplicate check; every other type is
                                // checked with isTransactionInProgress.
                                if(txnRequest.getTxnType() != 40 && txnRequest.getTxnType() != 41 
                                		 && txnRequest.getTxnType() != 42 && txnRequest.getTxnType() != 43 ){
                                	txnInProgress = isTransactionInProgress(txnRequest);
                                }
                                if(!txnInProgress){
                                	if (txnRequest.getTxnType() == 40 && txnRequest.isNotableTxn()){
                                		logger.info("Poll request received for No Table");
                                		// The message id is the name without its first five and
                                		// last four characters, which the filter guarantees are
                                		// "input" (in any case) and ".txt". For example
                                		// input123.txt gives 123, and the response goes to
                                		// Output123.txt.
                                		String messageId = fileName.substring(5,fileName.length()-4);
                                		sendOutputMessageForNoTable(txnRequest, messageId);
                                	}
                                	else if (txnRequest.getTxnType() == 40){
                                		logger.info("Poll request received");
                                		String messageId = fileName.substring(5,fileName.length()-4);
                                		sendOutputMessage(txnRequest, messageId);
                                	}
                                	else if (txnRequest.getTxnType() == 41 && txnRequest.isNotableTxn()){
                                		logger.info("Delete request received for No Table");
                                		String messageId = fileName.substring(5,fileName.length()-4);
                                		deleteTransactionByInstance(txnRequest, messageId);
                                	}else if (txnRequest.getTxnType() == 41) {
                                		logger.info("Delete request received");
                                		String messageId = fileName.substring(5,fileName.length()-4);
                                		deleteTransaction(txnRequest, messageId);
                                	} else if (txnRequest.getTxnType() == 42) {
                                		logger.info("Close Table Cache request received");
                                		String messageId = fileName.substring(5,fileName.length()-4);
                                		// A type 42 request that carries a waiter-id validation
                                		// response goes to processWaiterIdResponse with no message
                                		// id; otherwise it goes to closeTableCacheRequest.
                                		if(txnRequest.getWaiterIdValidationResponse()!=null) {
                                			logger.error("WaiterID validation response received");
                                			processWaiterIdResponse(txnRequest);
                                		}else {
                                			logger.error("Close Table/ Waiter Id request received");
                                			closeTableCacheRequest(txnRequest, messageId);
                                		}
                                	} else if (txnRequest.getTxnType() == 43) {
                                		logger.info("Close Transaction request received");
                                		String messageId = fileName.substring(5,fileName.length()-4);
                                		closeTransactionRequest(txnRequest, messageId);
                                	} else if(txnRequest.getTxnType() == 36 || txnRequest.getTxnType() == 37) {
                                		String messageId = fileName.substring(5,fileName.length()-4);
                                		storeTransaction(validInputString, txnRequest, messageId);
                                	}
                                	else if(txnRequest.getTxnAmount()==0 && txnRequest.getTxnType() != 3) {
                                		logger.error("Transaction Amount is 0 - Not allowed ");
                                	}else if(txnRequest.getTxnAmount()>0 && txnRequest.getTxnType() == 3) {
                                		logger.error("Transaction Amount is Not allowed in Cancel Request ");
                                	}else {
                                		String messageId = fileName.substring(5,fileName.length()-4);
                                		storeTransaction(validInputString, txnRequest, messageId);
                                	}
                                } else if (txnInProgress) {
                                	logger.info("Request Already Exist STATUS_BUSY ");
                                	String messageId = fileName.substring(5,fileName.length()-4);
                                	sendingBusyResponseIfRequestExist(txnRequest, messageId);
                                }
                            } else {
                                // Covers failed verification, a parse exception or a non-zero
                                // parse result: the file is removed so it is not retried, and no
                                // response is written.
                                logger.error("Error creating request");
                                try {
                                    logger.error("Deleting the file . . .");
                                    if (inFile.exists())
                                    	inFile.delete();
                                    txnRequest = null;
                                } catch (Exception e) {
                                    logger.error("Error in Closing and Deleting the file . . .");
                                }

                            }
                        }
                    }   
                // The pause is taken once per scan, after all listed files have been handled.
                Thread.sleep(100);
            } catch (IOException ioe) {
            	logger.error("IOException", ioe);
            } catch (InterruptedException ie) {
            	logger.error("InterruptedException", ie);
            }            
        }
    }
    
    /**
     * Accepts names that start with "input" and end with ".txt", ignoring case, so INPUT7.TXT
     * passes. run's substring(5, length - 4) relies on these affixes being five and four
     * characters long.
     */
    class InputFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            if (name.toLowerCase().startsWith("input") && name.toLowerCase().endsWith(".txt")) {
                return true;
            }
            return false;
            
        }
    }

	/**
	 * Delegates to CheckInput.checkInput. run treats a null or empty result as an invalid request,
	 * and any exception thrown here is handled by run's parse catch, which deletes the file.
	 */
	protected String getVerifiedInputValue(String request) {
		return CheckInput.checkInput(request);
	}
}
