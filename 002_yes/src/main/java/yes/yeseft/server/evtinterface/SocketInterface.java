/*
 * Serves requests over TCP. run accepts connections on the configured port and gives each one its
 * own EPOSHandler thread. The handler splits incoming text into messages ending in "\n99=0",
 * checks and parses each into an InputMessage, and dispatches it by transaction type to the
 * inherited CommInterfaceImpl methods. Before dispatch, the handler stores its socket in socketRef
 * under a key built from the request's fields. sendResponse later rebuilds that key from the
 * response's numbered fields, writes to the socket found there and usually drops the entry, so
 * each key format in sendResponse has to equal one built in the handler.
 */
package yes.yeseft.server.evtinterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import yes.yeseft.server.evtinterface.objects.InputMessage;
import yes.yeseft.util.CommonUtil;

public class SocketInterface extends CommInterfaceImpl {

    private static Logger logger =  Logger.getLogger(CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome() : ".");
    
    private int port;
    /**
     * Opened in the constructor; if opening fails it stays null, and run never starts accepting.
     */
    private ServerSocket server;
    /**
     * Most recent accepted connection, overwritten by each accept. sendResponse only checks that
     * it is non-null and writes to the socket taken from socketRef instead.
     */
    private Socket socket;
    /**
     * Loop condition for run and every handler thread; after stopListening, each loop stops once
     * its current blocking accept or read returns.
     */
    private boolean keepListening = false;
    /**
     * Maps a request key to the client socket waiting for its response. Hashtable is synchronized,
     * which matters because handler threads put and remove entries while sendResponse looks them
     * up and removes them.
     */
    private Hashtable socketRef;
    /**
     * Joins key parts; for example table 12 and reference R1 give the key 12|R1.
     */
    private static String KEY_SEPARATOR = "|";
    private static String BUSY = "BUSY";
    
    /**
     * Opens the listening socket at once. On failure the error is only logged, keepListening stays
     * false and socketRef stays null, so run returns immediately.
     */
    public SocketInterface(StorageHandler storageHandler, int port) {
        super(storageHandler);
        this.port = port;
        try {
            logger.info("Opening socket interface port: " + port);
            server = new ServerSocket(port);
            socketRef = new Hashtable();
            startListening();
        } catch (Exception ex) {
            logger.error("Error initializing Socket Interface for EPOS",ex);
        }
    }
    public void startListening() {
        keepListening = true;
    }
    public void stopListening() {
        keepListening = false;
    }
    
    /**
     * Routes a response back to the client that sent the matching request, finding its socket by a
     * key rebuilt from the response text.
     */
    public void sendResponse(String data, String messageId)
    {
    	logger.trace("Start of sendResponse ");
        try
        {
        	String socketKey = null;
        	String keyTableNo = null;
        	String keyTxnType = null;
        	String keyTxnRef = null;
        	String keyInstanceId = null;
        	String keyResponse = null;
        	int intkeyTxnType = -1;
        	// Reads each line as key=value and keeps only keys 98, 97, 2, 101 and 3; the value is
        	// the text after the first '=' and before any second '='.
        	StringTokenizer tokenizer = new StringTokenizer(data.trim(), "\n");
        	while (tokenizer.hasMoreTokens()) {
				String keyValue = tokenizer.nextToken();
				String key = keyValue.split("=")[0]; 
				switch(key) {
				case "98":
					keyTxnRef =keyValue.split("=")[1];
					break;
				case "97":
					keyTableNo = keyValue.split("=")[1];
					break;
				case "2":
					keyTxnType = keyValue.split("=")[1];
					break;
				case "101":
					keyInstanceId = keyValue.split("=")[1];
					break;
				case "3":
					keyResponse =  keyValue.split("=")[1];
					break;	
				}
        	}
        	// intkeyTxnType stays -1 when field 2 is missing, so none of the type-based branches
        	// below match.
        	if(keyTxnType !=null) {
        		intkeyTxnType = Integer.parseInt(keyTxnType);
            }
            
         // ============ Socket Key Generation ====================	
            if(keyTableNo != null) {
            	// Completed or cancelled responses go to the table's polling key, the one a type
            	// 40 request registered, whatever their own type.
            	if (data.contains("TXN_COMPLETE") || data.contains("TXN_CANCELLED") || intkeyTxnType == 40) {
            		socketKey =  keyTableNo + KEY_SEPARATOR + 40 + KEY_SEPARATOR +
    		        		 "TxnPolling";
    			}  else if (data.contains("3=42")) {
                    // Chosen by a substring test on the whole text; the key txnRef|table|type is
                    // the one the handler registers for a busy reply to a duplicate.
                    socketKey =  keyTxnRef + KEY_SEPARATOR + keyTableNo + KEY_SEPARATOR + keyTxnType ;
                } else if (intkeyTxnType == 41) {
                    socketKey =  keyTableNo + KEY_SEPARATOR + 41 + KEY_SEPARATOR + "DeleteFromQueueKey" + KEY_SEPARATOR 
                    		+ keyTxnRef;
                }
                else if (intkeyTxnType == 43) {
                    socketKey =  keyTableNo + KEY_SEPARATOR + 43 + KEY_SEPARATOR + "CloseTxnKey" + KEY_SEPARATOR 
                    		+ keyTxnRef;
                }
                else {
                    // The default key table|txnRef matches the handler's key for ordinary
                    // transactions.
                    socketKey =  keyTableNo + KEY_SEPARATOR + keyTxnRef;
                }
            	
            } else if(keyInstanceId != null) {
            	// Without 97, field 101 selects the TxnNoTable keys, each built from the instance
            	// id as the handler builds them.
            	if (data.contains("TXN_COMPLETE") || data.contains("TXN_CANCELLED") || intkeyTxnType == 40) {
            		socketKey =  keyInstanceId + KEY_SEPARATOR + 40 + KEY_SEPARATOR +
    		        		 "TxnPolling" + KEY_SEPARATOR + "TxnNoTable";
    			} else if("42".equals(keyResponse)) {
    				socketKey =  keyInstanceId + KEY_SEPARATOR + keyTxnRef + KEY_SEPARATOR + "TxnNoTable" + KEY_SEPARATOR + BUSY;
    			} else if (intkeyTxnType == 41) {
                    socketKey =  keyInstanceId  + KEY_SEPARATOR + keyTxnRef + KEY_SEPARATOR + 41 + KEY_SEPARATOR + "DeleteFromQueueKey" + KEY_SEPARATOR 
                    		+ "TxnNoTable";
                }else if (intkeyTxnType == 43) {
                    socketKey =  keyInstanceId  + KEY_SEPARATOR + 43 + KEY_SEPARATOR + "CloseTxnKey" + KEY_SEPARATOR 
                    		+ keyTxnRef + KEY_SEPARATOR + "TxnNoTable";
                }else if (!"42".equals(keyResponse)){
                    socketKey =  keyInstanceId  + KEY_SEPARATOR + keyTxnRef + KEY_SEPARATOR + "TxnNoTable";
                }
            } else {
            	// With neither 97 nor 101, the response is routed to a table-close poll, keyed by
            	// txnRef|42|TableClosPolling.
            	socketKey =  keyTxnRef + KEY_SEPARATOR + 42 + KEY_SEPARATOR + 
            			"TableClosPolling";
            }
        	
	        // The response text is truncated at the first completion marker; a partial-complete
	        // response also keeps its socket registered, so a later response with the same key can
	        // still reach the client.
	        boolean isPartialCompleteTxn = false;
	        if (data.contains("TXN_COMPLETE")) {
	            int i = data.indexOf("TXN_COMPLETE");
	            data = data.substring(0, i);
	            
	        } else if (data.contains("TXN_CANCELLED")) {
	            int i = data.indexOf("TXN_CANCELLED");
	            data = data.substring(0, i);
	        } else if (data.contains("TXN_PARTIAL_COMPLETE")) {
	            int i = data.indexOf("TXN_PARTIAL_COMPLETE");
	            data = data.substring(0, i);
	            isPartialCompleteTxn = true;
	        }
	        // A closed socket ends the method without writing or logging; a missing key is logged
	        // below.
	        Socket socket = (Socket)socketRef.get(socketKey.trim());
	        if(socket != null) {
	        	if(socket.isClosed())
	        		return;
	        }
        	// this.socket is null only before the first accept, so no response is sent until some
        	// client has connected.
        	if (this.socket == null) {
        		logger.error("Socket is null");
        		return;
        	}
        	if (socket == null) {
        		logger.error("No socket for " + socketKey);
        		return;
        	}
        	// Writes with the platform default charset and no delimiter. After the write the key
        	// is removed, so a second response under the same key finds no socket.
        	OutputStream ostream = socket.getOutputStream();
            ostream.write(data.getBytes(), 0, data.getBytes().length);
	    	if (socketRef.containsKey(socketKey.trim()) && !isPartialCompleteTxn){
	            socketRef.remove(socketKey.trim());
	        }
        }catch(Exception ex){
        	logger.error("Exception in sending response to EPOS", ex);
        }
        logger.trace("End of sendResponse ");
    }
    
    /**
     * Blocks in accept and starts one thread per connection; an IOException from accept is logged,
     * and the loop keeps accepting while keepListening is true.
     */
    public void run() {
    	logger.info("Checking if input request hits socket ");
        while(keepListening) {
            try {
                socket = server.accept();
                new Thread(new EPOSHandler(socket)).start();
            } catch(IOException e) {
            	logger.error("IOException", e);
            }
        }
    }
    
    /**
     * Serves one client connection on its own thread until the stream ends, an exception occurs or
     * keepListening is cleared, then closes the socket.
     */
    class EPOSHandler implements Runnable {
        private Socket socket;
        
        public EPOSHandler(Socket socket){
            this.socket = socket;
        }
        public void run() {
        	logger.trace("Start of run ");
            while(keepListening) {
                InputStream instream = null;
                try {
                    instream = socket.getInputStream();
                    // Each pass handles one read of at most 4096 bytes on its own; no unfinished
                    // text is carried over to the next pass.
                    byte inBuff[] = new byte[4096];
                    int len = instream.read(inBuff, 0, inBuff.length);
                    // One InputMessage per read is filled by parseInput for every message split
                    // from that read.
                    InputMessage inputData = new InputMessage();
                    String validInputString = "";
                    InterfaceUtils parser = new InterfaceUtils();
                    int currIndex = 0;
                    boolean done = false;
                    boolean txnInProgress = false;
                    if (len > 0) {
                        String input = new String(inBuff, 0, len);
                        
                        // A heartbeat, in any letter case, is taken with no reply and no
                        // processing.
                        if(input.equals("HB") || input.equalsIgnoreCase("HB")){
                        	done = true;
                        }
                        // Only a loopback peer can trigger the shutdown; the socket is closed, and
                        // System.exit(1) ends the whole process.
                        if(input.equals("Upgrade Is Available") && socket.getInetAddress().isLoopbackAddress()){
                        	logger.error("Upgrade Is Available");
                        	done = true;
                        	socket.close();
                        	System.exit(1);
                        }
                        
						while(!done) {
                            String requestMsg = "";
                            txnInProgress = false;
                            
                            if (currIndex == input.length()) {
                                break;
                            }
                            // Each message ends with "\n99=0", and the marker stays in the
                            // message. For "1=1\n99=0\n2=5\n99=0" (17 chars), the marker at index
                            // 3 yields chars 0-7 and sets currIndex to 8. The marker at 12 yields
                            // chars 8-16 and sets currIndex to 17, which equals the length and
                            // stops the loop. Text after the last marker is taken as one final
                            // message.
                            int endMarkerIndex = input.indexOf("\n99=0", currIndex);
                            if(endMarkerIndex == -1) {
                                requestMsg = input.substring(currIndex);
                                done = true;
                            } else {
                                requestMsg = input.substring(currIndex, endMarkerIndex + 5);
                                currIndex = endMarkerIndex + 5;
                            }
                            validInputString = getVerifiedInputValue(requestMsg);
                            if(validInputString != null && !validInputString.equals("")) {
                                if (parser.parseInput(validInputString, inputData) == 0) {
                                	String socketKey = "";
                                	// A type 42 request without a target ref is a table-close poll
                                	// keyed by its reference. Other requests are keyed by instance
                                	// id when isNotableTxn is true, and by target ref otherwise.
                                	if((inputData.getTargetRef() == null || inputData.getTargetRef().equals("")) && inputData.getTxnType() == 42) {
                                		logger.info("POLL_REQUEST_CLOSE_TABLE_CACHE is Received");
                                		socketKey =  inputData.getTxnReference() + KEY_SEPARATOR + 42 + KEY_SEPARATOR + 
                    			                       "TableClosPolling";
                                	} else {
                                		if(inputData.isNotableTxn() && inputData.getTxnType() == 40) {
                                			logger.info("POLL_REQUEST is Received for No Table");
                                			socketKey =  inputData.getInstanceID() + KEY_SEPARATOR +  40 + KEY_SEPARATOR + 
                    		        		              "TxnPolling"  + KEY_SEPARATOR + "TxnNoTable";
                                		} else if (inputData.isNotableTxn() && inputData.getTxnType() == 41) {
                                			socketKey =  inputData.getInstanceID()  + KEY_SEPARATOR + inputData.getTxnReference() + KEY_SEPARATOR + 41 + KEY_SEPARATOR + 
                		        		              "DeleteFromQueueKey" + KEY_SEPARATOR + "TxnNoTable";
                                		} else if (inputData.isNotableTxn() && inputData.getTxnType() == 43) {
                                			socketKey =  inputData.getInstanceID()  + KEY_SEPARATOR + 43 + KEY_SEPARATOR + 
                		        		              "CloseTxnKey" + KEY_SEPARATOR + inputData.getTxnReference() + KEY_SEPARATOR + "TxnNoTable";
                                		} else if(inputData.isNotableTxn()) {
                                			socketKey =  inputData.getInstanceID()  + KEY_SEPARATOR + inputData.getTxnReference() + KEY_SEPARATOR + "TxnNoTable";
                                		} else if(inputData.getTxnType() == 41) {
                                			socketKey =  inputData.getTargetRef() + KEY_SEPARATOR + 41 + KEY_SEPARATOR + 
                		        		              "DeleteFromQueueKey" + KEY_SEPARATOR + inputData.getTxnReference();
                                		} else if(inputData.getTxnType() == 40) {
                                			logger.info("POLL_REQUEST is Received");
                                			socketKey =  inputData.getTargetRef() + KEY_SEPARATOR + 40 + KEY_SEPARATOR + 
                    		        		              "TxnPolling";
                                		} else if(inputData.getTxnType() == 43) {
                                			socketKey =  inputData.getTargetRef() + KEY_SEPARATOR + 43 + KEY_SEPARATOR + 
                		        		              "CloseTxnKey" + KEY_SEPARATOR + inputData.getTxnReference(); 
                                		}  else {
                                			socketKey =  inputData.getTargetRef() + KEY_SEPARATOR + inputData.getTxnReference();
                                		}  
                                	}
                                	
                                	// Types 40 to 43 are never checked as duplicates.
                                	if(inputData.getTxnType() != 40 && inputData.getTxnType() != 41 
                               		 && inputData.getTxnType() != 42 && inputData.getTxnType() != 43 ){
                                		txnInProgress = isTransactionInProgress(inputData);
                                	}
                                	if (!txnInProgress) {
                                		// The socket is registered before dispatch so sendResponse
                                		// can find it under this key; an earlier entry with the
                                		// same key is replaced.
                                		socketRef.put(socketKey, socket);
                                		if(inputData.getTxnType() == 40 && inputData.isNotableTxn()) {
                                			logger.info("Poll request received for No Table");
                                			sendOutputMessageForNoTable(inputData, "");
                                		}  else if (inputData.getTxnType() == 40) {
                                			logger.info("Poll request received");
                                			sendOutputMessage(inputData, "");
                                		} else if (inputData.getTxnType() == 41 && inputData.isNotableTxn()) {
                                			logger.info("Delete request received for No Table");
                                			deleteTransactionByInstance(inputData, "");
                                		} else if (inputData.getTxnType() == 41) {
                                			logger.info("Delete request received");
                                			deleteTransaction(inputData, "");
                                		} else if (inputData.getTxnType() == 42) {
                                			if(inputData.getWaiterIdValidationResponse() !=null) {
                                				logger.error("WaiterID validation response received");
                                				processWaiterIdResponse(inputData);
                                			} else {
                                				logger.error("Close Table/ Waiter Id request received");
                                				closeTableCacheRequest(inputData, "");
                                			}
                                		} else if (inputData.getTxnType() == 43) {
                                			closeTransactionRequest(inputData, "");
                                		} else if(inputData.getTxnType() == 36 || inputData.getTxnType() == 37 ) {
                                			logger.info("Adding transaction to queue");
                                			storeTransaction(validInputString, inputData, "");
                                		}
                                		else if(inputData.getTxnAmount()==0 && inputData.getTxnType() != 3) {
                                			logger.error("Transaction Amount is 0 - Not allowed ");
                                		}else if(inputData.getTxnAmount()>0 && inputData.getTxnType() == 3) {
                                			logger.error("Transaction Amount is Not allowed in Cancel Request ");
                                		} else {
                                			logger.info("Adding transaction to queue");
                                			storeTransaction(validInputString, inputData, "");
                                		}
                                	} else if (txnInProgress) {
                                		if(inputData.isNotableTxn()) {
                                			logger.info("Duplicate request for no table");
                                			socketKey =  inputData.getInstanceID()  + KEY_SEPARATOR + inputData.getTxnReference() + KEY_SEPARATOR + "TxnNoTable" + KEY_SEPARATOR +
                                					      BUSY;
                                		} else {
                                			socketKey =  inputData.getTxnReference()  + KEY_SEPARATOR + inputData.getTargetRef() + KEY_SEPARATOR + inputData.getTxnType();
                                		}
                                		socketRef.put(socketKey, socket);
                                		logger.error("Request Already Exist STATUS_BUSY ");
                                		sendingBusyResponseIfRequestExist(inputData, "");
                                	}
                                } else {
                                	logger.error("Invalid input ");
                                }
                            }else {
                                logger.error("Incorrect request received");
                            }
                        }
                    } else if (len == -1) {
                        logger.info("len == -1");
                        close();
                        return;
                    }
                } catch (Exception e) {
                	logger.error("Exception", e);
                	close();
                    return; 
                }
            }
            // Reached only after keepListening has been cleared.
            close();
            logger.trace("End of run ");
        }
        /** Closes the client's socket and forgets the responses still waiting for it. */
        private void close() {
            // Removing through the values view drops every key mapped to this socket, so later
            // responses for those keys reach the "No socket for" branch in sendResponse.
            socketRef.values().removeAll(Collections.singleton(socket));
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("IOException", e);
            }
        }
        /**
         * Any exception from CheckInput.checkInput is logged and turned into null, which the
         * caller reports as an incorrect request before moving to the next message.
         */
        protected String getVerifiedInputValue(String request) {
        	String checkInput = null;
        	try {
        		logger.trace("Start of getVerifiedInputValue ");
        		checkInput = CheckInput.checkInput(request);
            	logger.trace("End of getVerifiedInputValue ");
        	}catch(Exception e) {
        		logger.error("Error in parsing request : Invalid data");
        	}
        	return checkInput;
    	}
    }
}
