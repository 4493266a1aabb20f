/*
 * Runs one hospitality payment instance. A background loop shows a configurable pin-pad menu,
 * fetches open bills from the EVT host over short TCP exchanges, runs each bill through the
 * TransactionRequestHandler and posts the responses back. RequestProcessorThread owns the menu
 * loop and the socket helpers, and parseTxnList and parseTxnListForReference turn
 * "ref;amount|ref;amount" lists into TxnInfo entries. EposReceiptThread accepts POS connections on
 * a separate receipt port, and each EposReceiptDataThread appends incoming text to the shared
 * eposReceiptData field, which printSocketData later prints and clears. setYeseftContext and
 * setTransactionHandler must run before startListeningForRequest, because the worker's constructor
 * and loop read the logger, the context and the handler.
 */
package yes.yeseft.server.hospitality;

import MelviRo.Ingenico.ReceiptPrinterCommand;

import ca.beq.util.win32.registry.RegistryKey;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.JposException;
import jpos.YESEFT;

import org.apache.log4j.Logger;

import yes.util.TextUtil;
import yes.yeseft.Version;
import yes.yeseft.server.ReceiptDetails;
import yes.yeseft.server.RequestResponseParser;
import yes.yeseft.server.SimpleReceiptFormatter;
import yes.yeseft.server.TransactionRequest;
import yes.yeseft.server.TransactionRequestHandler;
import yes.yeseft.server.TransactionResponse;
import yes.yeseft.server.YeseftContext;
import yes.yeseft.server.plugins.interfaces.JVTClassFactory;
import yes.yeseft.server.plugins.interfaces.RequestDispatcher;
import yes.yeseft.server.plugins.objects.Configuration;
import yes.yeseft.server.verifyP2PE.CheckInstanceStatus;
import yes.yeseft.server.verifyP2PE.CheckSerialNumber;
import yes.yeseft.util.CommonUtil;

/**
 * Plugin dispatcher for one instance. Its fields are shared state that the inner runnables read
 * and write, so the menu thread and the receipt socket threads see the same flags, sockets and
 * receipt buffer.
 */
public class HospitalityRequestDispatcher implements RequestDispatcher{
	/**
	 * Stays null until setYeseftContext runs. startListeningForRequest logs through it on its
	 * first line, so the context must be set first.
	 */
	private Logger logger;
	TransactionRequestHandler txnHandler = null;
	private static final String COMMON_PROPERTIES_DIR="/properties";
	private static final String COMMON_PROPERTIES_FILE="/terminal.properties";
	private YeseftContext yeseftContext;
	/**
	 * Every loop in this class checks this flag: the menu loop, the receipt accept loop, the
	 * receipt reader and RequestProcesserThread2.
	 */
	private boolean keepListening = false;
	private int instance;
	private String melviroHome=null;
	/**
	 * run() assigns a TerminalRequestDispatcher here. printReports casts it back to that type, so
	 * reports only work after run has started.
	 */
	protected RequestDispatcher requestDispatcher=null;
	/**
	 * Scratch string that searching reuses while tokenising. Because it is a field, it keeps its
	 * last value between calls.
	 */
	String line = "";
	private boolean searchingFlag = false;
	TransactionRequest presetTxnRequest=null;
	/**
	 * Receipt listener socket, opened in the worker's constructor. eposServer always holds the
	 * most recently accepted POS connection, and printSocketData echoes receipt text back to it.
	 */
	ServerSocket eposlistener = null;
	Socket eposServer = null;
	private int eposReceiptPort;
	/**
	 * Default only; the worker's constructor replaces it with the configured read-receipt folder.
	 */
	private String eposReceiptDir="C://YESEFT//ReceiptBackup//";
	private boolean eposReceiptFlag=false;
	private boolean eposReceiptMode = false; //false=file;true=socket
	private Configuration config;
	JVTClassFactory classFactory;
	/**
	 * Receipt text collected from POS connections by EposReceiptDataThread. printSocketData
	 * empties it after printing or on error.
	 */
	private String eposReceiptData="";
	String newline = "\n";
	/**
	 * Set to true once a POS receipt connection reaches end of stream or fails. While it is true,
	 * printSocketData prints without writing back to eposServer.
	 */
	private boolean eposServerFlag = false;
	/**
	 * Loaded from the "preceedenumber" property. It is null when the key is absent, and every
	 * preset menu check requires both a non-null value and presetnoFlag.
	 */
	private String presetno="";
	private boolean presetnoFlag = false;
	/**
	 * When true, the main menu gains a close-table item and table-number lookups poll the POS for
	 * a pending request.
	 */
	private boolean tableClosureFlag = false;
	private SimpleReceiptFormatter receiptFormatter;
	TerminalRequestDispatcher terminalRequestDispatcher=null;
	File merchantReceipt;
	File customerReceipt;
	String receiptDir = "C:/YESEFT";
	/**
	 * Number of seconds the table-number flow keeps polling for a POS request. It comes from
	 * waitPaymentReqTimeOut, and run clamps it so a negative value, or one above MAX_WAITING_TIME,
	 * becomes 30.
	 */
	private int waitingPaymentCounter = 0;
	private final int MAX_WAITING_TIME = 30;
	/**
	 * While true, getRequestForReference shows a loading message and getTxnRefFromList reports an
	 * empty match. run clears it during its own table lookup so that only its own messages appear,
	 * then sets it again.
	 */
	private boolean noTransactionMsgFlag = true;
	/**
	 * Set by tableClosureWaiter when the table status is "Auth in Progress". run shows the
	 * in-progress message once and clears it.
	 */
	private boolean tableAlreadyCloseFlag = false;
	private boolean OptWaiterId =false;		//Configuration option for entering WaiterId
	private boolean WaiterId =false;		//Whether to use hospitality service to validate waiterId or not

	/**
	 * When no home directory is configured, "." is used, so paths built from melviroHome resolve
	 * against the working directory.
	 */
	public HospitalityRequestDispatcher(int instance)
	{
		melviroHome=CommonUtil.getYesPayhome();
		if(melviroHome==null)
		{
			melviroHome=".";
		}
		this.instance=instance;
	}

	/* (non-Javadoc)
	 * @see yes.yeseft.server.plugins.interfaces.RequestDispatcher#setTransactionHandler(yes.yeseft.server.TransactionRequestHandler)
	 */
	@Override
	public void setTransactionHandler(TransactionRequestHandler txnHandler)
	{
		this.txnHandler = txnHandler;
	}

	/* (non-Javadoc)
	 * @see yes.yeseft.server.plugins.interfaces.RequestDispatcher#startListeningForRequest()
	 */
	@Override
	public void startListeningForRequest()
	{
		logger.trace("Start of startListeningForRequest");
		// Set before the thread starts, so the worker's first loop check passes.
		keepListening = true;
		// Need to start a new thread
		Thread requestProcessor = new Thread(new RequestProcessorThread(),
				"RequestProcessorInstance-"+this.instance);
		// run blocks on terminal menus for the life of the instance, so it gets its own named
		// thread.
		requestProcessor.start();
		logger.trace("End of startListeningForRequest");
	}

	/* (non-Javadoc)
	 * @see yes.yeseft.server.plugins.interfaces.RequestDispatcher#stopListeningForRequest()
	 */
	@Override
	public void stopListeningForRequest()
	{
		logger.trace("Inside stopListeningForRequest");
		// Only clears the flag. Blocking calls such as menu waits and socket accept are not
		// interrupted, so each loop ends after its current call returns.
		keepListening = false;
	}

	/* (non-Javadoc)
	 * @see yes.yeseft.server.plugins.interfaces.RequestDispatcher#setYeseftContext(yes.yeseft.server.YeseftContext)
	 */
	@Override
	public void setYeseftContext(YeseftContext yeseftContext)
	{
		this.yeseftContext = yeseftContext;
		// The logger is taken from the context's EVT manager; every other method in this class
		// depends on this assignment.
		logger = yeseftContext.getYeseft().getEVTManager().getLogger();
	}

	/**
	 * Required by the interface; this dispatcher takes no action on it.
	 */
	@Override
	public void setFlag(boolean condition)
	{
	}

	/**
	 * Main worker. Field initialisers call yeseftContext.getYeseft() when the object is built, so
	 * it must be constructed after setYeseftContext.
	 */
	class RequestProcessorThread implements Runnable
	{
		RegistryKey regKey;
		RequestResponseParser requestParser;
		ResourceBundle rb;
		Socket server;
		String host;
		int port;
		File outFile = new File(melviroHome+"\\Output.txt");
		YESEFT yeseft = yeseftContext.getYeseft();
		String currencyName=yeseft.getCurrencyAbbr();
		/**
		 * Transaction states passed between processRequestAndResponse, askCloseTxn and
		 * parseResponse. CONTINUE_LATER flags the last response to continue, CANCELLED flags it
		 * cancelled, and CLOSE_TXN leaves both flags unset.
		 */
		int CONTINUE_TXN = 0, CLOSE_TXN=1, CONTINUE_LATER=2, CANCELLED=3;
		/**
		 * Main menu timeout in milliseconds. When it expires the menu returns 0, which run treats
		 * as idle.
		 */
		int timeOut = 60000;
		String smartCardReader = null;
		boolean resetFlag = false;
		ReceiptDetails receipt=yeseft.getDuplicatePrintReceipt();
		private boolean printBillFlag = false;

		public RequestProcessorThread()
		{
			logger.trace("Start of RequestProcessorThread....");
			host = yeseftContext.getConfig().getEVTHost("127.0.0.1");
			port = yeseftContext.getConfig().getEVTPort(9000);
			// Assigns the outer classFactory and config fields; run later builds its own local
			// copies.
			classFactory=new HospitalityClassFactory(instance);			
			config=classFactory.getConfiguration();
			eposReceiptMode=config.getReadReceipt(false);			
			// The receipt port is read from configuration only in socket mode; otherwise
			// eposReceiptPort keeps its current value.
			if(eposReceiptMode)
			{
				eposReceiptPort=config.getReadReceiptPort(6000);
			}
			eposReceiptDir=config.getReadReceiptFile("C://YESEFT//ReceiptBackup//");
			eposReceiptFlag=config.getCheckReadReceipt(false);
			tableClosureFlag = config.getRemoteTableClosure(false);
			OptWaiterId =config.getOptWaiterId(false);
			WaiterId =config.getWaiterId(false);
			
			
			requestParser = new RequestResponseParser();
			try {
				// If binding fails, only an error is logged and no receipt thread starts, so
				// eposReceiptData stays empty and printSocketData reports that no data exists.
				eposlistener = new ServerSocket(eposReceiptPort);
				Thread t = new Thread(new EposReceiptThread());
				t.start();
			} catch (Exception e) 
			{
				logger.error("connection not created :(");
			}
			presetnoFlag=config.getPresetNoFlag(false);
			// The first properties file, under the config directory, supplies the preset prefix
			// used by the preset list menus.
			String FilePath=yeseft.getConfigDir()+COMMON_PROPERTIES_DIR+COMMON_PROPERTIES_FILE;
			Properties props=new Properties();
			try {
				if(FilePath!=null && !FilePath.equals(""))
				{
					try (FileInputStream in = new FileInputStream(FilePath)) {
						props.load(in);
					}
					presetno=props.getProperty("preceedenumber");
				}
			} catch (IOException ioException) {
				logger.error("Unable to load Terminal.property file",ioException);
			}
			// Duplicate receipts are written to these two files, and each print overwrites the
			// file.
			receiptDir = config.getReceiptDir(receiptDir);
			merchantReceipt = new File(receiptDir+"/MerchantReceipt.txt");
			customerReceipt = new File(receiptDir+"/CustomerReceipt.txt");
			String terminalPropertyFilePath = melviroHome+COMMON_PROPERTIES_DIR+COMMON_PROPERTIES_FILE;
			// The second file, under the home directory, is loaded into the same Properties
			// object. Keys from the first file remain, and matching keys are overwritten.
			try (FileInputStream fileInputStream=new FileInputStream(terminalPropertyFilePath))
			{
				props.load(fileInputStream);
				// Defaults to MAX_WAITING_TIME when the key is absent. A non-numeric value
				// triggers the NumberFormatException handler, which also falls back to 30.
				waitingPaymentCounter=Integer.parseInt(props.getProperty("waitPaymentReqTimeOut",String.valueOf(MAX_WAITING_TIME)));
			} catch (IOException ioException) {
				logger.error("Exception occurred while load terminal.properties",ioException);
			}catch(NumberFormatException n) {
				waitingPaymentCounter=MAX_WAITING_TIME;
				logger.error("Exception occurred while converting string to integer",n);
			}
			logger.trace("End of RequestProcessorThread....");
		}

		/**
		 * Blocks, polling every 500 ms, until the offline-upload daemon reports status 0. There is
		 * no time limit, and interrupts are swallowed so the wait continues.
		 */
		private void checkUploadingOfflineTxnThreadStatus()
		{
			logger.trace("Start of checkUploadingOfflineTxnThreadStatus");
			// a non-zero status means the offline upload daemon is still busy
			while (yeseft.getUploadingTxnDaemonStatus()!=0)
			{
				try
				{
					logger.info("Daemon status BUSY...."+yeseft.getUploadingTxnDaemonStatus());
					Thread.sleep(500);
				}
				catch (InterruptedException ie)
				{
				}
			}
			logger.trace("End of checkUploadingOfflineTxnThreadStatus");
		}
		/**
		 * Shows a three-line confirmation box and returns the user's answer; true means go ahead.
		 * When the confirm screen is turned off it returns true without asking, unless
		 * printBillFlag is set, which forces the prompt after a bill print.
		 */
		private boolean askCancel(String txnReference, int totalAmount, TransactionRequest request)
		{

			logger.trace("Start of askCancel");
			
			if(!printBillFlag)
			{
				if (!yeseftContext.getConfig().getShowConfirmTxnScreen(true)){			
					return true;
				}
			}
			String msg1 = "";
			String msg2 = "";
			String msg3 = "";
			String targetRefNo="";
			String Sign="";
			DecimalFormat df = new DecimalFormat( "#0.00" );
			String txnTypeString = "";
			// Maps the request's type code to the label shown on line one. Any code not listed
			// here is shown as "Sale".
			if (request.getTxnType() == 20  || request.getTxnType() == 13){
				txnTypeString = "Refund";
			}
			else if (request.getTxnType() == 1 ){
				txnTypeString = "Preauth";
			}
			else if (request.getTxnType() == 8){
				txnTypeString = "VAT Voucher";
			}else if (request.getTxnType() == 36){
				txnTypeString = "X-Report";
			}
			else if (request.getTxnType() == 37){
				txnTypeString = "Z-Report";
			}else if (request.getTxnType() == 2){
				txnTypeString = "Compl";
			}else if (request.getTxnType() == 3){
				txnTypeString = "Cancel";
			}
			else
			{
				txnTypeString = "Sale";
			}
			// Report types 36 and 37 show only the centred label, with no amount.
			if(request.getTxnType() == 36 || request.getTxnType() == 37 ){
				msg1=TextUtil.centerAlign(txnTypeString,16);
			}
			else{
				// A currency sign is chosen only for GBP and EUR; for any other currency the
				// amount is shown without a sign.
				if (currencyName != null && !currencyName.equals("") && currencyName.equals("GBP")) {
					Sign = "\u00a3";
				} 
				else if (currencyName != null && !currencyName.equals("") && currencyName.equals("EUR")) {
					Sign =  "\u0080";
				}
				if (totalAmount == 0) {
					msg1 = TextUtil.fitToWidth(txnTypeString, "", 16);
				}else{
					// The amount is in minor units. For example, GBP and 1250 give "Sale" and
					// "£12.50" fitted into one 16-character line.
					msg1=TextUtil.fitToWidth(txnTypeString,Sign+df.format( totalAmount/100.0 ) ,16);
				}
			}
			msg2=TextUtil.centerAlign(rb.getString("T_ContinuewithTxn"),16);			
			msg3=TextUtil.centerAlign(rb.getString("T_No")+txnReference+"?",16);
			yeseftContext.getYeseft().getEVTManager().getTerminalTxnCommandsiPP350().displayEMVL2CharSet = true;
			logger.trace("End of askCancel");
			// Waits up to 60 seconds for the answer.
			return yeseft.displayMessageBoxOnTerminal(msg1, msg2, msg3, 60000);
		}
		/**
		 * Shows the per-bill menu with the table reference as header. The options are 1 Process
		 * and 2 Print Bill or Cancel, with 3 Cancel only when an invoice is present. It returns 0
		 * on timeout or JposException because i keeps its initial value.
		 */
		private int askMenuProcessor(TransactionRequest txnRequest)
		{
			logger.trace("Start of askMenuProcessor");
			int i=0;
			String invoice=txnRequest.getInvoice();
			yeseft.setPrepareHeader("TABLE NO."+(txnRequest.getTargetReference()));
			if(invoice!=null && !invoice.equals(""))
			{
				try
				{
					i=yeseft.displayMenuOnTerminal(rb.getString("Process_Txn")+";"+rb.getString("Print_Bill")+";"+rb.getString("Cancel_Txn")+";", timeOut);
				}
				catch (JposException e)
				{
					logger.error("Exeption in askMenuProcessor", e);
				}
			}
			else
			{
				try
				{
					i=yeseft.displayMenuOnTerminal(rb.getString("Process_Txn")+";"+rb.getString("Cancel_Txn")+";", timeOut);
				}
				catch (JposException e)
				{
					logger.error("Exeption in askMenuProcessor", e);
				}
			}
			// Clears the table header so later screens do not inherit it.
			yeseft.setPrepareHeader(null);
			logger.trace("End of askMenuProcessor");
			return i;
		}
		
		/**
		 * Menu loop for this instance. Each pass shows the main menu laid out for the environment
		 * and flags, records whether the instance is idle or busy, and resolves the chosen item to
		 * a bill, a receipt print, a report or a table closure. Any fetched bill is then processed
		 * and answered.
		 */
		@Override
		public void run()
		{
			JVTClassFactory classFactory;
			Configuration config;

			String newFolder="";
			// rb is first assigned here, and every prompt in this class reads it, so the prompts
			// only work once run has started.
			rb = yeseftContext.getResourceBundle();
			// Zero-pads single-digit instances: 3 gives "INSTANCE_03" and 12 gives "INSTANCE_12".
			if(instance<10)
				newFolder="INSTANCE_0"+instance;
			else newFolder="INSTANCE_"+instance;
			// These locals shadow the outer classFactory and config fields for the rest of run.
			classFactory=new HospitalityClassFactory(instance);			
			config=classFactory.getConfiguration();
			String lng=config.getLanguage("en");
			String basePropertiesDir=config.getBaseDirectory("");
			String FilePath=basePropertiesDir+"/"+newFolder+COMMON_PROPERTIES_DIR+COMMON_PROPERTIES_FILE;
			// This dispatcher is created once and registered with YESEFT. It serves the standalone
			// items and is reused by printReports.
			requestDispatcher = new TerminalRequestDispatcher(instance,classFactory, config);			
			requestDispatcher.setYeseftContext(yeseftContext);
			requestDispatcher.setTransactionHandler(txnHandler);
			yeseft.setStandAloneFlag(false);
			yeseft.setTerminalRequestDispatcher(requestDispatcher);
			
		    receiptFormatter=new SimpleReceiptFormatter(yeseftContext.getResourceBundle());
			receiptFormatter.setWidth(40);
			receiptFormatter.setEndOfLineChar("^r");
			// Every continue in this loop skips the bill-processing stage and the 100 ms pause,
			// and goes straight back to the main menu.
			while (keepListening)
			{
				try
				{	
					
					
					yeseft.setPrepareHeader("HOSP-V" + Version.getEVTVersion() + " INST" + yeseft.getinstanceId());
					
					// Falls back to environment 2. Environment 2 and every value other than 6 get
					// a menu; environment 6 skips it.
					int environment = config.getEnvironment(2);
					
					//enforce to p2pe
					if(yeseft.getEVTManager().p2pedao!=null && yeseft.getEVTManager().p2pedao.isP2PE_Flag())
					{
						boolean isVerifone=(yeseft.isVerifoneContactLessPed()||yeseft.isVerifonePed());
						boolean isIngenico=(yeseft.getEVTManager().iPP350 || yeseft.getEVTManager().iPP350_CTLS|| yeseft.getEVTManager().iWL250IP_Hosp || yeseft.getEVTManager().iWL250IP_CTLS_Hosp);
						// Under P2PE, the PED serial number is checked on every pass, using flags
						// that describe the attached PED model. A serial-change exception ends the
						// loop in the catch below.
						CheckSerialNumber checkserialNo=new  CheckSerialNumber(yeseft.getEVTManager(),isIngenico,isVerifone,logger);
						checkserialNo.setInstance(instance);
						checkserialNo.checkSerialNumberOfPEDHospitality();
					}
					
					// counter records which close-table layout was shown. It is 5, 6, 7 or 8,
					// which equals the item count, so close table is always the last item; it
					// stays 0 otherwise. The later branches act as close table only when counter
					// matches.
					int i=0, counter=0;
					
					switch(environment){
						case 2 :if(eposReceiptFlag){
									if(presetno!=null && presetnoFlag){
										if(tableClosureFlag){
											// For example, with receipts, a preset and table
											// closure, the six items are pay, preset list,
											// receipt, duplicate, reports and close table, so i ==
											// 6 means close table.
											i=yeseft.displayMenuOnTerminal(rb.getString("pay_now")+";"+ rb.getString("listprecede_T")+";"+rb.getString("getreceipt")+";"+rb.getString("getDuplicateReceipt")+";"+rb.getString("T_Reports")+";"+rb.getString("closeTable_T")+";", timeOut);	
											counter=6;
										}else{
											i=yeseft.displayMenuOnTerminal(rb.getString("pay_now")+";"+rb.getString("listprecede_T")+";"+rb.getString("getreceipt")+";"+rb.getString("getDuplicateReceipt")+";"+rb.getString("T_Reports")+";", timeOut);		
										}
										
									}else{
										if(tableClosureFlag){
											i=yeseft.displayMenuOnTerminal(rb.getString("pay_now")+";"+rb.getString("enterTxnNo_T")+";"+rb.getString("getTxnList_T")+";"+rb.getString("listprecede_T")+";"+rb.getString("getreceipt")+";"+rb.getString("getDuplicateReceipt")+";"+rb.getString("T_Reports")+";"+rb.getString("closeTable_T")+";", timeOut);
											counter=8;
										}else{
											i=yeseft.displayMenuOnTerminal(rb.getString("pay_now")+";"+rb.getString("enterTxnNo_T")+";"+rb.getString("getTxnList_T")+";"+rb.getString("listprecede_T")+";"+rb.getString("getreceipt")+";"+rb.getString("getDuplicateReceipt")+";"+rb.getString("T_Reports")+";", timeOut);
										}
										
									}
								}
									else{
										if(presetno!=null && presetnoFlag){
											if(tableClosureFlag){
												i=yeseft.displayMenuOnTerminal(rb.getString("pay_now")+";"+	rb.getString("listprecede_T")+";"+rb.getString("getDuplicateReceipt")+";"+rb.getString("T_Reports")+";"+rb.getString("closeTable_T")+";", timeOut);	
												counter=5;
											}else{
												i=yeseft.displayMenuOnTerminal(rb.getString("pay_now")+";"+	rb.getString("listprecede_T")+";"+rb.getString("getDuplicateReceipt")+";"+rb.getString("T_Reports")+";", timeOut);
											}
											
										}else{
											if(tableClosureFlag){
												i=yeseft.displayMenuOnTerminal(rb.getString("pay_now")+";"+rb.getString("enterTxnNo_T")+";"+rb.getString("getTxnList_T")+";"+rb.getString("listprecede_T")+";"+rb.getString("getDuplicateReceipt")+";"+rb.getString("T_Reports")+";"+rb.getString("closeTable_T")+";", timeOut);	
												counter=7;
											}else{
												i=yeseft.displayMenuOnTerminal(rb.getString("pay_now")+";"+rb.getString("enterTxnNo_T")+";"+rb.getString("getTxnList_T")+";"+rb.getString("listprecede_T")+";"+rb.getString("getDuplicateReceipt")+";"+rb.getString("T_Reports")+";", timeOut);														
											}
											
										}
									}
						break;
						// No menu is shown. i is forced to 1, which the standalone branch below
						// handles by starting the terminal dispatcher.
						case 6:i=1;
						break;
						default :if(eposReceiptFlag){
									if(presetno!=null && presetnoFlag){
										i=yeseft.displayMenuOnTerminal(	rb.getString("pay_now")+";"+rb.getString("listprecede_T")+";"+ rb.getString("getStandAlone")+";"+rb.getString("getreceipt")+";"+rb.getString("getDuplicateReceipt")+";", timeOut);	
									}else
									i=yeseft.displayListMenuOnTerminal (	rb.getString("pay_now")+";"+rb.getString("enterTxnNo_T")+";"+rb.getString("getTxnList_T")+";"+rb.getString("listprecede_T")+";"+ rb.getString("getStandAlone")+";"+rb.getString("getreceipt")+";"+rb.getString("getDuplicateReceipt")+";", timeOut);
								}else{
									if(presetno!=null && presetnoFlag){
										i=yeseft.displayMenuOnTerminal(	rb.getString("pay_now")+";"+rb.getString("listprecede_T")+";"+ rb.getString("getStandAlone")+";"+rb.getString("getDuplicateReceipt")+";", timeOut);	
									}
									else
									i=yeseft.displayMenuOnTerminal(	rb.getString("pay_now")+";"+rb.getString("enterTxnNo_T")+";"+rb.getString("getTxnList_T")+";"+rb.getString("listprecede_T")+";"+ rb.getString("getStandAlone")+";"+rb.getString("getDuplicateReceipt")+";", timeOut);
								}
						break;
					}
					
					// A result of 0 means the menu timed out or was dismissed. The instance is
					// marked idle, and the loop holds on an "Updating Configuration" screen while
					// an automatic download runs.
					if( i == 0)
					{
						CheckInstanceStatus.setinstanceStatus(instance,CheckInstanceStatus.INSTANCE_IDLE);
						while(yeseft.getEVTManager().configUpdate.isAutoDownloadInProgress()){
							yeseft.getEVTManager().getTerminalTxnCommandsiPP350().displayText("","Updating","Configuration","");
							yeseft.setTimeout(true);
						}
					}else{
						CheckInstanceStatus.setinstanceStatus(instance,CheckInstanceStatus.INSTANCE_RUNNING);		
					}	
					
					TransactionRequest txnRequest = null;
					String waiterId = null;
					String txnReference="";
					
					// Pay Now fetches the bill queued for this instance by its "INST" id.
					if((environment==2 && i==1)||(environment==7 && i==1))
					{
						logger.info("======================== Pay Now =================================");	
						txnRequest=getTxnByInstanceId("INST"+yeseft.getinstanceId());	
					}else if((environment==2 && i==2)||(environment==7 && i==2)){
						if(presetno!=null && presetnoFlag)
						{ 
							logger.info("PreSet list selected");
							//------------------------ID Verification----------------------------
							
							if(OptWaiterId && WaiterId  )
							{
								waiterId = yeseft.getWaiterIdFromTerminal();
								if(waiterId == null){
									logger.error("Waiter Id is not entered ,returning without fetching txn request");									
									continue;
								}								
							}
							if(waiterId!=null){
								yeseft.displayMessageOnTerminal(TextUtil.centerAlign("Validating", 16),TextUtil.centerAlign("Waiter ID", 16), waiterId, "");
							}
							
							boolean isValidWaiterId = false;
							// With no waiter id this returns false without contacting the host.
							// The rejection below also needs a non-null id, so only an entered id
							// that fails validation blocks the flow.
							isValidWaiterId = processWaiterIdValidationRequestResponse(null,waiterId);
							
							 if(!isValidWaiterId && waiterId!=null){
								 yeseft.displayMessageOnTerminal(TextUtil.centerAlign("Invalid", 16),TextUtil.centerAlign("Waiter ID", 16), waiterId, "");
								logger.error("Waiter Id is not valid ,returning without fetching txn request");
								continue;
							}
							//------------------------ID Verification----------------------------
							txnRequest=getTxnRefFromList(true,"");  //preset list
							if (txnRequest==null)
							{				
								continue;
							}
							txnReference=txnRequest.getTargetReference();					  
						}
						else{
							//---------------------------ID Verification-----------------------------
							logger.error("Processing Enter table No.  menu selection");								
							String tableNumber = null;
							// Returns both values. The table number is only asked for when no
							// waiter id is needed, or once one has been entered.
							HashMap<String, String> result = getWaiterIdTableNumber(lng,(OptWaiterId && WaiterId));
							tableNumber = result.get("tableNumber");
							waiterId = result.get("waiterId");
							if((OptWaiterId && WaiterId) && waiterId == null){
								logger.error("Waiter Id is not entered ,returning without fetching txn request");									
								continue;
							}									
							
							//Enter Table no.------------------
							
							if (tableNumber!=null && !"".equals(tableNumber)) {		
								txnReference=tableNumber;		      
								noTransactionMsgFlag = false;	
								
								if(OptWaiterId && WaiterId){							
									yeseft.displayMessageOnTerminal(TextUtil.centerAlign("Validating", 16),TextUtil.centerAlign("Waiter ID", 16), waiterId, "");
								}							
								
								boolean isValidWaiterId = false;
								/*if required to verify table no.is valid then  send WaiterId with TableNo.
								else  send only WaiterId 
								 */
								if(tableClosureFlag){
									// With table closure on, the table reference is sent with the
									// waiter id, so the reply also carries the table status and
									// may set tableAlreadyCloseFlag.
									isValidWaiterId = processWaiterIdValidationRequestResponse(txnReference,waiterId);
								}else{ 
									isValidWaiterId = processWaiterIdValidationRequestResponse(null,waiterId);
								}
								
								 if(!isValidWaiterId && (OptWaiterId && WaiterId)){
									 yeseft.displayMessageOnTerminal(TextUtil.centerAlign("Invalid", 16),TextUtil.centerAlign("Waiter ID", 16), waiterId, "");
									logger.error("Waiter Id is not valid ,returning without fetching txn request");
									continue;
								}
								
								//----------------------------ID verification-----------------------------------------------
								//---------------------------TableNo. verification-----------------------------------------
								//Fetch details of table no. service  1st time to check validity of table no.
								txnRequest=getTxnRefFromList(false,txnReference);
								if (txnRequest!=null)
								{
									txnReference=txnRequest.getTargetReference();
								}
								else if(tableClosureFlag)
								{
									if(tableAlreadyCloseFlag){
										displayTransactionInProgress();
										tableAlreadyCloseFlag =false;
										continue;
									}

									// For example, a configured 90 becomes 30 and -1 becomes 30,
									// while 0 is kept and allows a single fetch attempt.
									if (waitingPaymentCounter <= -1 || waitingPaymentCounter > MAX_WAITING_TIME){
										waitingPaymentCounter = MAX_WAITING_TIME;
									}
									// poll the POS until it sends a request for this table or the wait time runs out
									waitForPosRequest:
									{
										// Each attempt fetches the table's list and sleeps one
										// second. The loop ends on a match, when the attempt count
										// exceeds the limit, or when elapsed whole seconds exceed
										// it; with a limit of 30 that is about 31 attempts.
										int waitingCounter = 0;
										long startTime = System.currentTimeMillis()/1000;
										do{
											if(waitingCounter > waitingPaymentCounter){
												break waitForPosRequest;
											}
											txnRequest=getTxnRefFromList(false,txnReference);
											if(txnRequest!=null){
												txnReference=txnRequest.getTargetReference();	
												break waitForPosRequest;
											}
											displayLoadingMsgForWaitTransaction(tableNumber);
											waitingCounter++;
											try{ Thread.sleep(1000);}catch(Exception e){logger.error("Exception occurred while thread sleep for getting transaction");}

										}while((System.currentTimeMillis()/1000 - startTime) <= waitingPaymentCounter);
										// Reached only when the loop ends without a labelled
										// break, meaning no request arrived.
										logger.error("No request sent by POS in specific time period , going to main menu");
									}
								}
								// Restored so that later list fetches show their own loading and
								// empty messages again.
								noTransactionMsgFlag = true;
								if (txnRequest==null)
								{
									/*if no request from table service then show error message*/

									displayMsgForNoTransactionFound(tableNumber);
									try{Thread.sleep(1000);}catch (Exception e) {logger.error("Exception occurred while no transaction for table");}
									continue;
								} 
							}
						}	


					}else if((environment==2 && i==3)||(environment==7 && i==3))
					{
						logger.info("if i=33333           "+i);
						if((presetno!=null && presetnoFlag)){
							if((environment==2 && i==3)){
								logger.info("if i=33333 ============================================   "+i);
								if(eposReceiptFlag)
								{
									if(eposReceiptMode)
									{
										// Socket mode prints the buffered POS text and restarts
										// the menu. File mode lists the receipt folder and falls
										// through with no bill.
										printSocketData();
										continue;
									}
									else
									{
										listFiles(eposReceiptDir);
									}
								}
								else
								{

									printDuplicateReceipt();
								}
							}
							if((environment==7 && i==3)){
							requestDispatcher.startListeningForRequest();
							}
						}
						else
						{
							logger.info("List selected");
							//---------------------------------------ID Verification---------------------					
							
							if(OptWaiterId && WaiterId  )
							{
								waiterId = yeseft.getWaiterIdFromTerminal();
								if(waiterId == null){
									logger.error("Waiter Id is not entered ,returning without fetching txn request");									
									continue;
								}								
							}
							if(waiterId!=null){
								yeseft.displayMessageOnTerminal(TextUtil.centerAlign("Validating", 16),TextUtil.centerAlign("Waiter ID", 16), waiterId, "");
							}
							
							boolean isValidWaiterId = false;
							isValidWaiterId = processWaiterIdValidationRequestResponse(null,waiterId);
							
							 if(!isValidWaiterId && waiterId!=null){
								 yeseft.displayMessageOnTerminal(TextUtil.centerAlign("Invalid", 16),TextUtil.centerAlign("Waiter ID", 16), waiterId, "");
								logger.error("Waiter Id is not valid ,returning without fetching txn request");
								continue;
							}
							
							//---------------------------------------ID Verification---------------------
							txnRequest=getTxnRefFromList(false,"");//inst list										
							
							if (txnRequest==null)
							{
								continue;
							}
							txnReference=txnRequest.getTargetReference();
						}
					}else if((environment==2 && i==4)||(environment==7 && i==4))
					{
						if((presetno!=null && presetnoFlag)){
							if((environment==7 && i==4)){
								if(eposReceiptFlag)
								{
									if(eposReceiptMode)
									{
										printSocketData();
										continue;
									}
									else
									{
										listFiles(eposReceiptDir);
									}
								}
								else
									printDuplicateReceipt();
							}
							if((environment==2 && i==4)){
							if(eposReceiptFlag){
								printDuplicateReceipt();
							}else{//terminal report						
								//--------------------Terminal Report  ID ---------------------------
								boolean  isNotEnteredOrInvalid = getWaiterId(yeseft, OptWaiterId, WaiterId);
								if(isNotEnteredOrInvalid ){
									continue;
								}
								//-------------------Terminal Report  ID -------------------------------									
								printReports();
								
							}
							}
						}
						else
						{
							logger.info("PreSet list selected");
							//--------------------------ID Verification------------------------------
							
							if(OptWaiterId  && WaiterId )
							{
								waiterId = yeseft.getWaiterIdFromTerminal();
								if(waiterId == null){
									logger.error("Waiter Id is not entered ,returning without fetching txn request");									
									continue;
								}								
							}
							if(waiterId!=null){
								yeseft.displayMessageOnTerminal(TextUtil.centerAlign("Validating", 16),TextUtil.centerAlign("Waiter ID", 16), waiterId, "");
							}
							boolean isValidWaiterId = false;
							isValidWaiterId = processWaiterIdValidationRequestResponse(null,waiterId);
							
							 if(!isValidWaiterId && waiterId!=null){
								 yeseft.displayMessageOnTerminal(TextUtil.centerAlign("Invalid", 16),TextUtil.centerAlign("Waiter ID", 16), waiterId, "");
								logger.error("Waiter Id is not valid ,returning without fetching txn request");
								continue;
							}
							//--------------------------------ID VERIFICATION-----------------------------
							txnRequest=getTxnRefFromList(true,"");							
							if (txnRequest==null)
							{
								continue;
							}
							txnReference=txnRequest.getTargetReference();
						}
					}
					else if((environment==6 && i==1)||(environment==7 && i==4))		// for standalone
					{
						if((presetno!=null && presetnoFlag) && (environment==7 && i==4)){
							printDuplicateReceipt();
						}else{
							requestDispatcher.startListeningForRequest();
						}
					}
					else if((environment==2 && i==5)){
						if((presetno!=null && presetnoFlag)){
							if(eposReceiptFlag){
								//--------------------Terminal Report  ID ---------------------------
								boolean  isNotEnteredOrInvalid = getWaiterId(yeseft, OptWaiterId, WaiterId);
								if(isNotEnteredOrInvalid ){
									continue;
								}
								//-------------------Terminal Report  ID -------------------------------		
								printReports();

							}else if(tableClosureFlag && counter==5){
								logger.info("=============== for close table for 555555555 ============"+i);
								String tableNumber = null;	
								HashMap<String, String> result = getWaiterIdTableNumber(lng,false);
								tableNumber = result.get("tableNumber");
								waiterId = result.get("waiterId");
								
								if (tableNumber!=null && !"".equals(tableNumber)) {		
									txnReference=tableNumber;
									// Sends the close request with the display flag on, so the
									// table status appears on the terminal. It then resets counter
									// and returns to the menu.
									tableClosureWaiter(txnReference, null,true);
									counter=0;	
									continue;
								}	
							}else{
								logger.info("No option");
							}
						}else{
						if(eposReceiptFlag)
						{
							if(eposReceiptMode)
							{
								printSocketData();
								continue;
							}
							else
							{
								if(tableClosureFlag && counter==5){
									logger.info("=============== for close table for 5 else============"+i);
									String tableNumber = null;	
									HashMap<String, String> result = getWaiterIdTableNumber(lng,false);
									tableNumber = result.get("tableNumber");
									waiterId = result.get("waiterId");
									
									if (tableNumber!=null && !"".equals(tableNumber)) {		
										txnReference=tableNumber;
										tableClosureWaiter(txnReference, null,true);
										counter=0;	
										continue;
									}	
								}else{
								listFiles(eposReceiptDir);
								}
							}
						}  
						else
						{
							if(tableClosureFlag && counter==5){
								logger.info("=============== for close table for 5 second else ============"+i);
								String tableNumber = null;	
								HashMap<String, String> result = getWaiterIdTableNumber(lng,false);
								tableNumber = result.get("tableNumber");
								waiterId = result.get("waiterId");
								
								if (tableNumber!=null && !"".equals(tableNumber)) {		
									txnReference=tableNumber;
									tableClosureWaiter(txnReference, null,true);
									counter=0;	
									continue;
								}	
							}else{
							printDuplicateReceipt();
							}
							
							}
						}
					}
					else if((environment==7 && i==5)){
						if(eposReceiptFlag)
						{
							if(eposReceiptMode)
							{
								printSocketData();
								continue;
							}
							else
							{
								listFiles(eposReceiptDir);
							}
						}  
						else
							printDuplicateReceipt();
					}
					else if((environment==2 && i==6)){
						if(tableClosureFlag && counter==6){
							logger.info("=============== for close table for 6  ============"+i);
							String tableNumber = null;	
							HashMap<String, String> result = getWaiterIdTableNumber(lng,false);
							tableNumber = result.get("tableNumber");
							waiterId = result.get("waiterId");
							
							if (tableNumber!=null && !"".equals(tableNumber)) {		
								txnReference=tableNumber;
								tableClosureWaiter(txnReference, null,true);
								counter=0;	
								continue;
							}	
						}else
						if(eposReceiptFlag)
							printDuplicateReceipt();
						else
						{
							//--------------------------------Terminal Report  ID ---------------------------
							
							boolean  isNotEnteredOrInvalid = getWaiterId(yeseft, OptWaiterId, WaiterId);
							if(isNotEnteredOrInvalid ){
								continue;
							}
							//-------------------Terminal Report  ID -------------------------------
							printReports();
						}
					}
					else if((environment==7 && i==6))
						printDuplicateReceipt();
					else if((environment==2 && i==7)){
						if(tableClosureFlag && counter==7){
							logger.info("=============== for close table for 7 ============"+i);
							String tableNumber = null;	
							HashMap<String, String> result = getWaiterIdTableNumber(lng,false);
							tableNumber = result.get("tableNumber");
							waiterId = result.get("waiterId");
							
							if (tableNumber!=null && !"".equals(tableNumber)) {		
								txnReference=tableNumber;
								tableClosureWaiter(txnReference, null,true);
								counter=0;	
								continue;
							   }	
						}
						else{  
							//--------------------------------Terminal Report  ID ---------------------------
							
							boolean  isNotEnteredOrInvalid = getWaiterId(yeseft, OptWaiterId, WaiterId);
							if(isNotEnteredOrInvalid ){
								continue;
							}
							//-------------------Terminal Report  ID -------------------------------
							printReports();
						}
					}
					else if((environment==2 && tableClosureFlag && i==8)){		
						logger.info("=============== for close table  for 8============"+i);
						String tableNumber = null;	
						HashMap<String, String> result = getWaiterIdTableNumber(lng,false);
						tableNumber = result.get("tableNumber");
						waiterId = result.get("waiterId");
						
						if (tableNumber!=null && !"".equals(tableNumber)) {		
							txnReference=tableNumber;
							tableClosureWaiter(txnReference, null,true);
							if (txnRequest!=null)
							{
								txnReference=txnRequest.getTargetReference();
								counter=0;
							}
							continue;
						}
					}

					// Bill-processing stage, reached only when a branch above produced a request
					// without continuing the loop.
					if (txnRequest!=null)
					{

						// The validated waiter id travels with the request, and
						// processRequestAndResponse copies it onto every response.
						if(waiterId !=null){
							txnRequest.setWaiterId(waiterId);
						}

						Vector v=new Vector();


						// Types other than 0, 3, 20, 12 and 13, requests without an instance id,
						// and requests carrying a status all take the interactive path.
						// Instance-bound requests of those five types with an empty status are run
						// once and closed directly.
						if((txnRequest.getTxnType()!=0
								&& txnRequest.getTxnType()!=3
								&& txnRequest.getTxnType()!=20
								&& txnRequest.getTxnType()!=12
								&& txnRequest.getTxnType()!=13)
								|| txnRequest.getInstanceID() ==null
								|| (txnRequest.getStatus() !=null && !txnRequest.getStatus().equals("")))
						{
							int txnType=txnRequest.getTxnType();
							// A plain type-0 bill with no status gets the Process, Print Bill or
							// Cancel menu first; every other request goes straight to payment.
							if( txnType==0 && (txnRequest.getStatus() ==null || txnRequest.getStatus().equals(""))){
								int options=askMenuProcessor(txnRequest);
								int txnContinue=CONTINUE_TXN;
								if( options == 1)
									processRequestAndResponse(txnHandler,txnReference,txnRequest,v,txnContinue);
								else if( (txnRequest.getInvoice()!=null && !txnRequest.getInvoice().equals(""))&& options== 2){//print invoice
									yeseft.setEvtStatus(true);
									String invoice=txnRequest.getInvoice();
									printInvoice(invoice);
									txnContinue=CONTINUE_TXN;
									printBillFlag=true;
									processRequestAndResponse(txnHandler,txnReference,txnRequest,v,txnContinue);
								}
								else if( options== 3 || options== 2)
								{
									// Cancelling builds the response from the request's own data
									// through the EVT manager and sends it flagged as cancelled.
									yeseft.setEvtStatus(true);
									yeseft.getEVTManager().setResponseData(txnRequest);
									TransactionResponse response =yeseft.getEVTManager().prepareTransactionResponse();
									v.add(response);
									txnContinue=CANCELLED;
									parseResponse(txnHandler,txnReference,txnRequest,v,txnContinue);	
								}
								else if (options==0)
								{
									yeseft.setEvtStatus(true);
									TransactionResponse response = new TransactionResponse();
									response.setTargetReference(txnReference);
									v.add(response);
									txnContinue = CONTINUE_LATER;
									parseResponse(txnHandler,txnReference,txnRequest,v,txnContinue);
								}
							}
							else {
								processRequestAndResponse(txnHandler, txnReference, txnRequest, v, CONTINUE_TXN);			
							}	
						}
						else
						{
							yeseft.setStandAloneFlag(false);
							TransactionResponse txnResponse =txnHandler.handleTransactionRequest(txnRequest);
							txnResponse.getTxnResult();
							// Polls once a second until the card is removed, then posts the
							// response.
							while(yeseft.getCardPresentFlag())
							{
								yeseft.displayMessage(rb.getString("RMOVE_CARD"));
								try{ Thread.sleep(1000); }catch(Exception e){}
							}
							v.add(txnResponse);
							parseResponse(txnHandler,txnReference,txnRequest,v,CLOSE_TXN);
						}
					}
				}
				catch(Exception e)
				{
					// Any error in a pass is logged and the loop carries on. Only a P2PE
					// serial-number change closes the instance and leaves the loop.
					logger.error("Exeption in run", e);
					yeseft.setEvtStatus(false);
					if(yeseft.getEVTManager().p2pedao!=null && yeseft.getEVTManager().p2pedao.isP2PE_Flag() && e.getMessage()!=null && e.getMessage().equals(CheckInstanceStatus.Serial_NumberChange))
					{
						CheckInstanceStatus.setinstanceStatus(instance,CheckInstanceStatus.Instance_Close);
						logger.error("Close Hospitality Instance"+instance);
						stopListeningForRequest();
						break;
					}
				}
				// Runs after every pass that did not continue or break, followed by a 100 ms pause
				// before the menu is redrawn.
				yeseft.getEVTManager().setCheckTxnStatus(false);
				try{
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					logger.error("Exeption in run", ie);
				}
			}
			// After the loop ends under P2PE, the instance keys are sorted. If
			// CheckPinpadstatusAtSwapping reports true for that count, the code waits for offline
			// uploads, shuts both servers down and exits the JVM.
			if(yeseft.getEVTManager().p2pedao!=null && yeseft.getEVTManager().p2pedao.isP2PE_Flag())
			{

				Object[] instances=yeseft.getEVTManager().getHospitalityServer().tmMap.keySet().toArray();
				Arrays.sort(instances);

				if(CheckInstanceStatus.CheckPinpadstatusAtSwapping(instances.length))
				{
					logger.error("Need to Close Hospitality Application");

					while(!CheckInstanceStatus.handlingOfflineStoredTransaction(instances.length))
					{
						try {
							logger.error("Wait while uploading offline transactions ");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							logger.error("Exeption in run", e);
						}
					}
					yeseft.getEVTManager().getHospitalityServer().closeHospitalityAndEvtServer();	
					System.exit(0);

				}

			}
		}

		/**
		 * Returns true only for a "valid" reply. "pending" triggers a 3 second wait and a second
		 * query with the waiter id alone, which must then answer "valid". Null input for both
		 * arguments returns false without contacting the host.
		 */
		private boolean processWaiterIdValidationRequestResponse(
				String targetRef, String waiterId) {
			boolean result=false;
			if(targetRef==null && waiterId==null){ 
				return result;
			}
			String response = tableClosureWaiter(targetRef, waiterId, false);
			logger.error("Response after first waiterId validation call ="+response);
			if(response != null && "pending".equals(response)){
				try{ Thread.sleep(3000);}catch(InterruptedException e){}
				// again send msg for waiterId verification to get the response according to waiterId 
				response = tableClosureWaiter(null, waiterId, false);
				logger.error("Response after final waiterId validation call ="+response);
				if(response != null && "valid".equals(response)){
					result = true;
				}else if(response != null && "invalid".equals(response)){					
					logger.error("Response after final waiterId validation call = "+response+" for waiter id = "+ waiterId);
				}
				
			}else if(response != null && "valid".equals(response)){
				result = true;
			}
			return result;
		}

		/**
		 * Asks the host for the bill queued under an instance id. It writes one message, waits 500
		 * ms, and reads once into a 4096-byte buffer with a 5 second read timeout, so the reply is
		 * expected in one read. Any miss shows "no transaction" and returns null.
		 */
		private TransactionRequest getTxnByInstanceId(String instanceId) {
			logger.trace("Inside getTxnByInstanceId");
			TransactionRequest request;
			yeseft.displayMessageOnTerminal(rb.getString("pleaseWait_T"), rb.getString("fetchingTxnFor_T") ,"" , "");
			// Messages are newline-separated tag=value pairs, and each one built here ends with
			// "99=0".
			String requestMsg = "2=900\n101="+instanceId+"\n99=0\n";

			try
			{
				server = new Socket(host, port);
				server.setSoTimeout(5000);

				OutputStream ostream = server.getOutputStream();
				InputStream instream = server.getInputStream();
				
				ostream.write(requestMsg.getBytes(),0, requestMsg.getBytes().length);

				try { Thread.sleep(500); } catch (Exception e) { }

				byte[] inBuff = new byte[4096];
				int len = instream.read(inBuff, 0, inBuff.length);
				server.close();
				
				if (len > 0) 
				{
					String strRequest = new String(inBuff,0,len);

					request = requestParser.parseRequest(strRequest);
					// Only a parsed request with a transaction reference is returned; every other
					// result falls through to the no-transaction message.
					if (request != null && request.getTxnReference() != null)
						return request;
				}
				else if(len == -1)
				{
					logger.info("len == -1, Closing socket");
					server.close();
				}
			}
			catch (Exception e) 
			{
				logger.error("Exception in getRequestForReference: "+e.getMessage());	
				closeServer();
			}		
			yeseft.displayMessageOnTerminal(TextUtil.centerAlign(rb.getString("noTransaction_T"), 16),TextUtil.centerAlign(rb.getString("notexist1"), 16), "", "");
			return null;
		}

		/**
		 * Prints the bill text found between the first "{" and the first "}". For example,
		 * "X{A\nB}" prints "A\nB\n". If "}" is missing, substring throws, the catch logs it, and
		 * nothing prints.
		 */
		private void printInvoice(String invoiceText) {
			logger.trace("Start of printInvoice");
			if(invoiceText!=null && !invoiceText.equals(""))
			{
				try {

					String invoiceContent=invoiceText.substring(invoiceText.indexOf("{")+1,invoiceText.indexOf("}"));
					BufferedReader br = new BufferedReader(new StringReader(invoiceContent));
					String inputData="";
					String inputData1="";
					// Rebuilding line by line normalises line endings to "\n" and adds a trailing
					// newline.
					while((inputData1 = br.readLine()) != null)
					{
						inputData=inputData+inputData1+"\n";
					}
					yeseft.displayMessageOnTerminal(TextUtil.centerAlign(rb.getString("Printing"), 16),TextUtil.centerAlign(rb.getString("Bill"), 16), TextUtil.centerAlign("", 16), "");

					yeseftContext.getYeseft().getEVTManager().printerCommand.printData(inputData);
				} catch (Exception e) {
					logger.error("Exeption in printInvoice", e);
				}
			}
			logger.trace("End of printInvoice");
		}

		/**
		 * Copies the collected responses into an array, marks the last one according to
		 * txnContinue, sends them to the host and resets the handler's hospitality data. Setting a
		 * flag needs v to be non-empty, because it indexes the last element.
		 */
		private void parseResponse(TransactionRequestHandler txnHandler,
				String reference, TransactionRequest txnRequest, Vector v,
				int txnContinue) {
			logger.trace("Start of parseResponse");
			TransactionResponse []responses = new TransactionResponse[v.size()];
			for (int respCount=0; respCount < responses.length; respCount++)
			{
				responses[respCount] = (TransactionResponse) v.get(respCount);
			}
			if(txnContinue == CONTINUE_LATER)
			{
				// For reports, the request's type is copied onto the continue-later response.
				if(txnRequest.getTxnType() == 36 || txnRequest.getTxnType() == 37)
				{						
					responses[responses.length-1].setTxnType(txnRequest.getTxnType());

				}
				responses[responses.length-1].setContinueTxnFlag(true);
			}
			else
				if(txnContinue == CANCELLED)
				{						
					responses[responses.length-1].setCancelTxnFlag(true);

				}
			sendResponseForReference(reference, responses);
			txnHandler.resetHospitalityData();
			logger.trace("End of parseResponse");
		}

		/**
		 * Confirms the bill and then takes payments until it is covered. The customer can
		 * continue, close or defer between payments. Every response, including the
		 * confirm-declined one, is collected in v and sent to the host in one message.
		 */
		private void processRequestAndResponse(TransactionRequestHandler txnHandler,
				String reference, TransactionRequest txnRequest, Vector v,
				int txnContinue)
		{
			try
			{
				int amountPaid = 0;
				int totalAmount=txnRequest.getAmount();
				TransactionResponse txnResponse;
				boolean flag = askCancel(reference,totalAmount, txnRequest);	
				// When confirmation is declined, a continue-later response carrying the waiter,
				// reference and type is queued, and the payment loop is skipped.
				if(!flag)
				{
					txnContinue = CONTINUE_LATER;
					TransactionResponse response = new TransactionResponse();
					response.setWaiterId(txnRequest.getWaiterId());
					response.setTargetReference(reference);
					response.setTxnType(txnRequest.getTxnType());
					v.add(response);
				}
				//Continue loop only when txnContinue = continue_txn
				while(txnContinue == CONTINUE_TXN)
				{
					yeseft.setStandAloneFlag(false);
					txnResponse = txnHandler.handleTransactionRequest(txnRequest);
					txnResponse.setWaiterId(txnRequest.getWaiterId());
					txnResponse.getTxnResult();
					// Reports have their total set to 0, so paid (0) is not below total and the
					// loop closes after one pass.
					if(txnResponse.getTxnType() == 36 || txnResponse.getTxnType() == 37)
					{						
						txnResponse.setTargetReference(reference);
						totalAmount=0;
					}
					else if(txnResponse.getTxnType() == 8 )
					{						
						txnResponse.setTargetReference(reference);
					}
					while(yeseft.getCardPresentFlag())
					{
						yeseft.displayMessage(rb.getString("RMOVE_CARD"));
						try{ Thread.sleep(1000); }catch(Exception e){}
					}
					v.add(txnResponse);
					// Only approved results (1, 2, 3 and 20) count. The net amount leaves out
					// gratuity, and the donation is converted from major units, for example "1.50"
					// gives 150.
					if(txnResponse.getTxnResult() == 1 || txnResponse.getTxnResult() == 2 ||
							txnResponse.getTxnResult() == 3||txnResponse.getTxnResult() == 20)
					{
						amountPaid +=txnResponse.getTotalAmount() - txnResponse.getGratuityAmount()-(int)Math.round(Double.valueOf(txnResponse.getDonationAmt())*100);
					}
					// For example, with a total of 5000 and a first approval of 3500 that includes
					// 500 gratuity, 3000 is paid and the request is lowered to 2000 before
					// askCloseTxn. A later approval of 2000 reaches 5000 and closes.
					if (amountPaid < totalAmount ) 
					{
						// Reports and VAT vouchers close after one pass even when the amount is
						// not covered.
						if(txnResponse.getTxnType() == 36 || txnResponse.getTxnType() == 37 || txnResponse.getTxnType() == 8 )
						{
							txnContinue=CLOSE_TXN;

						}
						else
						{
							txnRequest.setAmount(totalAmount - amountPaid);
							txnRequest.setOriginalAmount(txnRequest.getAmount());
						}
					}
					else
					{
						txnContinue = CLOSE_TXN;
					}
					if(txnContinue == CONTINUE_TXN)
					{
						txnContinue = askCloseTxn();
					}
				}

				logger.trace("Start of parseResponse");
				TransactionResponse []responses = new TransactionResponse[v.size()];
				for (int respCount=0; respCount < responses.length; respCount++)
				{
					responses[respCount] = (TransactionResponse) v.get(respCount);
				}
				// This repeats parseResponse inline but clears printBillFlag before sending.
				if(txnContinue == CONTINUE_LATER)
				{
					if(txnRequest.getTxnType() == 36 || txnRequest.getTxnType() == 37)
					{						
						responses[responses.length-1].setTxnType(txnRequest.getTxnType());

					}
					responses[responses.length-1].setContinueTxnFlag(true);
				}
				else
					if(txnContinue == CANCELLED)
					{						
						responses[responses.length-1].setCancelTxnFlag(true);

					}
				printBillFlag=false;
				sendResponseForReference(reference, responses);
				txnHandler.resetHospitalityData();
				logger.trace("End of parseResponse");
			}
			catch(Exception e) 
			{
				// Responses already collected are still sent, so completed payments reach the POS
				// even when a later step fails.
				logger.error("Exception in processRequestAndResponse", e);
				// What was already processed still goes to the EPOS.
				if (!v.isEmpty())
					parseResponse(txnHandler, reference, txnRequest, v, txnContinue);
				return;
			}
			finally {
				printBillFlag=false;
			}

		}

		/**
		 * Maps the 30 second menu: 1 continues, 2 closes, and anything else, including timeout or
		 * an exception, defers.
		 */
		private int askCloseTxn() {
			logger.trace("Inside askCloseTxn");
			int i=0;
			try
			{
				yeseft.setEvtStatus(false);
				i=yeseft.displayMenuOnTerminal(rb.getString("ContinueTxn_T")+";"+rb.getString("CloseTxn_T")+";"+rb.getString("ContinueLater_T"), 30000);
				if (i == 1) 
				{
					return CONTINUE_TXN;
				}
				else if (i == 2) 
				{
					return CLOSE_TXN;
				}
				else 
				{
					return CONTINUE_LATER;
				}
			}
			catch (Exception e)
			{
				yeseft.setEvtStatus(false);
				logger.error("Exception in askCloseTxn(), EVTStatus....."+yeseft.getEvtStatus());
				return CONTINUE_LATER;
			}
		}

		/**
		 * Maps a result code to its display text, shows it and holds it for 2 seconds. Codes 1 and
		 * 20 share the online-approved text, and unlisted codes show declined.
		 */
		private void displayResponseMessage(TransactionResponse response) {
			logger.trace("Start of displayResponseMessage");
			int txnResult=response.getTxnResult();
			String responseMessage="";

			switch(txnResult)
			{
			case 1:
				responseMessage=rb.getString("approvedOnline_T");
				break;
			case 2:
				responseMessage=rb.getString("approvedOffline_T");
				break;
			case 3:
				responseMessage=rb.getString("approvedManual_T");
				break;
			case 4:
				responseMessage=rb.getString("declinedOnline_T");
				break;
			case 5:
				responseMessage=rb.getString("declinedOffline_T");
				break;
			case 9:
				responseMessage=rb.getString("cancelled_T");
				break;
			case 20:
				responseMessage=rb.getString("approvedOnline_T");
				break;
			default:
				responseMessage=rb.getString("declined_T");
			}
			yeseft.displayMessage(responseMessage);
			try{Thread.sleep(2000);}catch (Exception e) { }
			logger.trace("End of displayResponseMessage");
		}

		/** Closes the socket to the EVT after an error. */
		private void closeServer() {
			try {
				server.close();
			} catch (Exception e) {
			}
		}

		/**
		 * Fetches the full open-bill list and keeps only the entries matching the preset prefix.
		 * It shows them with the prefix removed and fetches the chosen bill by its full reference.
		 * Cancel or an empty filter result returns null.
		 */
		private TransactionRequest getInstanceWiseList() {
			logger.trace("Inside getInstanceWiseList");
			try
			{

				String list = "";
				String requestMsg="2=901\n99=0\n";  

				server = new Socket(host, port);
				server.setSoTimeout(5000);

				OutputStream ostream = server.getOutputStream();
				InputStream instream = server.getInputStream();
				
				ostream.write(requestMsg.getBytes());

				try { Thread.sleep(500); } catch (Exception e) { }

				byte[] inBuff = new byte[4096];
				int len = instream.read(inBuff, 0, inBuff.length);
				server.close();
				
				if (len > 0) 
				{
					String input = new String(inBuff,0,len);
					// Filters the raw reply and rebuilds it as a message the parser accepts; null
					// means there is no preset or the reply was malformed.
					input = searching(input);
					logger.info("Input string: " + input);
					if(input==null || input.equals(""))
					{
						return null;
					}
					TransactionRequest request = requestParser.parseRequest(input);
					if (request == null || request.getTxnList() == null)
					{
						return null;
					}

					list = request.getTxnList();
				}

				TxnInfo[] txnInfoList = parseTxnList(list);
				String menu = "";
				DecimalFormat df = new DecimalFormat( "#0.00" );
				int returnIndex = 0;
				for (int i=0; i<txnInfoList.length; i++) 
				{
					if (txnInfoList[i].amount == 0) {
						// For example, with preset "T" and entry "T3" at 0, the entry shows as "3
						// - Cancel". The padding counts the full reference, so "T12" at 2500 shows
						// as "12  - GBP25.00".
						menu = menu +
								txnInfoList[i].reference.substring(getSearchValue().length())+
								TextUtil.repeatString(" " ,5-txnInfoList[i].reference.length())+
								"- " +"Cancel"+
								";";
					}else{
						menu = menu +
								txnInfoList[i].reference.substring(getSearchValue().length())+
								TextUtil.repeatString(" " , 5 - txnInfoList[i].reference.length())+
								"- " +currencyName+
								df.format(txnInfoList[i].amount/100.0) +
								";";
					}
				}
				returnIndex = yeseft.displayListMenuOnTerminal(menu,  60000);
				if(returnIndex==0)
				{
					return null;
				}
				// The menu index is 1-based, so the selection maps to entry index minus one.
				return getRequestForReference(txnInfoList[returnIndex-1].reference);
			}
			catch(Exception e)
			{
				logger.error("Exeption in getInstanceWiseList", e);
				closeServer();
				return null;
			}
		}
		/**
		 * Preset prefix set by searching. getInstanceWiseList strips this many leading characters
		 * from each reference it displays.
		 */
		String searchValue="";
		void setSearchValue(String searchValue){
			this.searchValue=searchValue;
		}
		String getSearchValue(){
			return searchValue;
		}		
		/**
		 * Reloads the preset from terminal.properties, finds the first "96=" line, splits it on
		 * "|" and ";" into reference and amount pairs, and keeps pairs whose reference starts with
		 * the preset. For example, preset "T" and "96=T1;100|A2;200|" give
		 * "2=911\n96=T1;100|\n99=0".
		 */
		public String searching(String input){
			logger.trace("Start of searching");
			try{
				String residual = "";
				String RECORD_SEPARATOR = "\n";
				String lastChar = input.endsWith("\n") ? "\n" : "";
				String[] txnvalues=new String[56];
				String[] amountvalues=new String[56];
				String inputString="";
				String parmvalue="";
				String FilePath=yeseft.getConfigDir()+COMMON_PROPERTIES_DIR+COMMON_PROPERTIES_FILE;
				Properties props=new Properties();
				try {
					if(FilePath!=null && !FilePath.equals(""))
					{
						try (FileInputStream in = new FileInputStream(FilePath)) {
							props.load(in);
						}
						parmvalue=props.getProperty("preceedenumber");
					}
				} catch (IOException ioException) {
				}
				// Without a preset, a message is shown and null is returned, so the caller shows
				// no list.
				if(parmvalue == null || parmvalue.equals("")){
					yeseft.displayMessageOnTerminal(TextUtil.centerAlign(rb.getString("PreSetnotSet"), 16), "", "","");
					try {
						Thread.sleep(1000);
					} catch (Exception e) {

					}
					return null;
				}						
				setSearchValue(parmvalue);
				StringTokenizer inputTokenizer = new StringTokenizer(residual + input, RECORD_SEPARATOR);
				while (inputTokenizer.hasMoreElements()) {
					line = inputTokenizer.nextToken();
					if (line.startsWith("96=")) {
						line = line.substring(3, line.length());
						break;
					}
				}
				StringTokenizer inputtoken = new StringTokenizer(line, "|");
				int i = 0;
				while (inputtoken.hasMoreElements()) {
					line = inputtoken.nextToken();
					StringTokenizer inputtoken2 = new StringTokenizer(line, ";");

					// Each pass takes two tokens. A reference without an amount makes nextToken
					// throw, and the catch returns null. The arrays hold 56 pairs.
					while (inputtoken2.hasMoreElements()) {
						line = inputtoken2.nextToken();
						String temp = inputtoken2.nextToken();
						txnvalues[i] = line;
						amountvalues[i] = temp;
						i++; 
					}
				}
				for(int j=0;j<txnvalues.length;j++)
				{

					if(txnvalues[j]!=null && !txnvalues[j].equals("") && txnvalues[j].startsWith(parmvalue))
					{
						inputString=inputString+txnvalues[j]+";"+amountvalues[j]+"|";
					}
				}
				// When nothing matches, the user is told but the message is still returned, with
				// an empty 96 field.
				if(inputString.length() <= 0){
					yeseft.displayMessageOnTerminal(TextUtil.centerAlign(rb.getString("noTransaction_T"), 16), TextUtil.centerAlign(rb.getString("for_T")+"'"+parmvalue+"'", 16), "","");
					Thread.sleep(2000);
				}
				line="2=911\n"+"96="+inputString+"\n"+"99=0";
			}catch (Exception ex) 
			{
				logger.error("Exeption in searching", ex);
				return null;
			}
			logger.trace("End of searching");
			return line;
		}

		/**
		 * Fetches one bill by reference. It returns the parsed request only when it has a
		 * transaction reference; otherwise, and on any socket error, it returns null.
		 */
		private TransactionRequest getRequestForReference(String reference) {
			logger.trace("Inside getRequestForReference");
			if( noTransactionMsgFlag ){
				displayLoadingMsgForWaitTransaction(reference);
			}
			String requestMsg = "2=900\n97="+reference+"\n99=0\n";

			try
			{
				server = new Socket(host, port);
				server.setSoTimeout(5000);

				OutputStream ostream = server.getOutputStream();
				InputStream instream = server.getInputStream();
				
				ostream.write(requestMsg.getBytes(),0, requestMsg.getBytes().length);

				try { Thread.sleep(500); } catch (Exception e) { }

				byte[] inBuff = new byte[4096];
				int len = instream.read(inBuff, 0, inBuff.length);
				server.close();
				
				if (len > 0) 
				{
					String input = new String(inBuff,0,len);

					TransactionRequest request = requestParser.parseRequest(input);
					if (request == null || request.getTxnReference() == null)
						return null;

					return request;
				}
				else if(len == -1)
				{
					logger.info("len == -1, Closing socket");
					server.close();
					return null;
				}
			}
			catch (Exception e) 
			{
				logger.error("Exception in getRequestForReference: "+e.getMessage());	
				closeServer();
				return null;
			}
			return null;
		}

		/**
		 * Sends a table-status and waiter-validation query containing only the fields given. The
		 * reply's list field is read as "status:waiterResult". For example, "CLOSED:valid" logs
		 * the closed table and, when a waiter id was sent, returns "valid". It returns null in
		 * every other case.
		 */
		private String tableClosureWaiter(String ref,String waiterId,boolean displayTxnStatusFlag) {
			logger.trace("Start of tableClosure");
			try
			{
				String responseStatus ="";
				String requestMsg = "2=902";
				if(ref != null){
				requestMsg +=  "\n97="+ref;
				}
				if(waiterId!=null){					
					requestMsg += "\n104="+waiterId;
					}
				requestMsg += "\n99=0\n";

				server = new Socket(host, port);
				server.setSoTimeout(5000);

				OutputStream ostream = server.getOutputStream();
				InputStream instream = server.getInputStream();
				
				logger.error("requestMsg from JVT to EVT "+requestMsg);
				logger.info("Writing request on socket");
				ostream.write(requestMsg.getBytes());
				logger.info("Written. Sleeping for a while now");

				try { Thread.sleep(500); } catch (Exception e) { }

				byte[] inBuff = new byte[4096];
				logger.info("Reading response on socket");
				int len = instream.read(inBuff, 0, inBuff.length);
				server.close();
				logger.info("Received response on socket");
				if (len > 0) 
				{
					String input = new String(inBuff,0,len);

					TransactionRequest request = requestParser.parseRequest(input);
					if (request != null && request.getTxnList() != null)
					{
						responseStatus = request.getTxnList();
					}
					// With an empty or missing list field, split gives one empty element, so both
					// the status check and the waiter check are skipped.
					String [] response = responseStatus.split(":"); 
					
					// to check table status
					if(ref != null && !"".equals(ref)){						
						if(response.length >=1 && response[0] != null && !"".equals(response[0].trim())){
							if(response[0].trim().equals("CLOSED")){
								logger.error("Table::"+ref+"::CLOSED");
							}
							else if(response[0].trim().equals("Auth in Progress")){								
								// Records that the table is already being paid, for run to report;
								// the message appears here only when the display flag is set.
								tableAlreadyCloseFlag= true;
								if(displayTxnStatusFlag){
									displayTransactionInProgress();	
								}								
								logger.error("Transaction for Table::"+ref+"::Already in Progress");
							}else{
								if(displayTxnStatusFlag){
									yeseft.displayMessageOnTerminal(TextUtil.centerAlign(rb.getString("table_Status_T1")+"'"+ref+"'", 16),
											TextUtil.centerAlign(rb.getString("table_Status_T2"), 16), 
											TextUtil.centerAlign(rb.getString("table_Status_T3"), 16), "");

									try { Thread.sleep(1000); } catch (Exception e) { }
								}
							}
						}	
					}
					//To get waiterId verification
					
					if(waiterId!=null){
						if(response.length >= 2 && response[1] != null && !"".equals(response[1].trim())){						
							return response[1].trim();
						}
					}
					
				}
			}
			catch (Exception e) 
			{
				logger.error("Exeption in tableClosure", e);	
				closeServer();
			}
			logger.trace("End of tableClosure");
			return null;
		}
		
		
		
		/**
		 * The boolean parameter shadows the field. true takes the preset path through
		 * getInstanceWiseList and keeps the result in presetTxnRequest. false fetches the full
		 * list, narrowed to exact reference matches when ref is given.
		 */
		private TransactionRequest getTxnRefFromList(boolean searchingFlag,String ref) {
			logger.trace("Inside getTxnRefFromList");
			try
			{
				boolean enterTableNoFlag = false;
				if (!searchingFlag){
					String list = "";
					String requestMsg = "2=901\n99=0\n";

					server = new Socket(host, port);
					server.setSoTimeout(5000);
					OutputStream ostream = server.getOutputStream();
					InputStream instream = server.getInputStream();
					
					logger.info("Writing request on socket");
					ostream.write(requestMsg.getBytes());
					logger.info("Written. Sleeping for a while now");

					try { 
						
						// The loading message is shown during the 500 ms pause only for
						// table-number lookups with table closure on.
						if(ref != null && !ref.equals("") && tableClosureFlag){
							displayLoadingMsgForWaitTransaction(ref);
						}
						Thread.sleep(500);						
					} catch (Exception e) { }
					
					byte[] inBuff = new byte[4096];
					logger.info("Reading response on socket");
					int len = instream.read(inBuff, 0, inBuff.length);
					server.close();
					
					logger.info("Received response on socket");
					if (len > 0)
					{
						String input = new String(inBuff, 0, len);
						logger.info("Input string: " + input);

						TransactionRequest request = requestParser.parseRequest(input);
						if (request == null || request.getTxnList() == null)
						{
							return null;
						}
						list = request.getTxnList();
					}
					TxnInfo[] txnInfoList ;
					// Matching uses exact string equality, so "12" does not match "012".
					if(ref != null && !ref.equals("")){
						enterTableNoFlag = true;
						txnInfoList = parseTxnListForReference(list,ref);
					}else{
						txnInfoList = parseTxnList(list);
					}

					String menu = "";
					DecimalFormat df = new DecimalFormat("#0.00");
					int returnIndex = 0;
					for (int i = 0; i < txnInfoList.length; i++)
					{
						if (txnInfoList[i].amount == 0)
						{
							menu = menu +
								txnInfoList[i].reference +
								TextUtil.repeatString(" ", 5 - txnInfoList[i].reference.length())+
								"- " + "Cancel"+
								";";
						}
						else
						{
							menu = menu +
								txnInfoList[i].reference +
								TextUtil.repeatString(" " , 5 - txnInfoList[i].reference.length())+
								"- " + currencyName +
								df.format(txnInfoList[i].amount/100.0) +
								";";
						}
					}
					
					if (  noTransactionMsgFlag  && ( menu.equals("") || menu == null ) && ref!=null && !ref.equals("") )
					{
						displayMsgForNoTransactionFound(ref);
						try{Thread.sleep(1000);}catch (Exception e){}
					}
					// A table-number lookup with exactly one match is selected without asking;
					// otherwise the user picks from the list, and 0 means cancel.
					if( txnInfoList.length == 1 && enterTableNoFlag){
						returnIndex = 1;
					}else{
						returnIndex = yeseft.displayListMenuOnTerminal(menu, 60000);
					}

					logger.info(" Index is returnIndex : " + returnIndex);
					if (returnIndex == 0)
					{
						return null;
					}
					return getRequestForReference(txnInfoList[returnIndex - 1].reference);
				}else{
					try
					{
						presetTxnRequest = getInstanceWiseList();
						if (presetTxnRequest==null || presetTxnRequest.getTxnReference()==null)
						{
							return null;
						}
					} catch (Exception e1) {
						return null;
					}
					return presetTxnRequest;
				}
			}
			catch (Exception e)
			{
				logger.error("Exeption in getTxnRefFromList", e);
				closeServer();
				return null;
			}
		}

		/**
		 * Serialises the responses and sends them on a fresh connection without reading any reply.
		 * Closing the socket's output stream also closes the socket. Errors are only logged.
		 */
		private void sendResponseForReference(String reference, TransactionResponse[] responses)
		{
			logger.trace("Start of sendResponseForReference");
			try
			{
				logger.info("SendResponse for reference: " + reference);

				RequestResponseParser requestResponseParser = new RequestResponseParser();
				String responseMsg = requestResponseParser.prepareResponse(responses);
				
				String token=(String)yeseft.terminal.terminalData.get("CardAccSubScripId");
				// When a card-account token is present, it is masked in the logged copy; the
				// message sent over the socket is not changed.
				if(token!=null && !token.equals("")){
					logger.error("Response for reference : "+reference+"::"+responseMsg.replaceAll("\n"," ").replaceAll("/r", " ").replaceAll("/n", " ")
							.replaceAll("\r"," ").replaceAll("\n"," ").replace(token,"" +TextUtil.getMaskedToken(token)));	
				}else	
					logger.error("Response for reference : "+reference+"::"+responseMsg.replaceAll("\n"," ").replaceAll("/r", " ").replaceAll("/n", " ")
							.replaceAll("\r"," ").replaceAll("\n"," "));
				server = new Socket(host, port);
				OutputStream ostream = server.getOutputStream();
				ostream.write(responseMsg.getBytes(),0, responseMsg.getBytes().length);

				ostream.close();
			} catch (Exception e) {
				logger.error("Exception in sendResponseForReference"+e);	
			}
			logger.trace("End of sendResponseForReference");
		}
		
		    /**
		     * Prints the POS receipt text collected by the receipt threads. While the POS
		     * connection is still open, the same text is written back to it. Afterwards the buffer
		     * and the closed flag are reset, so each receipt prints once.
		     */
		    public void printSocketData()
		    {
		        logger.trace("Start of printSocketData");
		        String printSuccMsg = null;
		        ReceiptPrinterCommand printerCommand = yeseft.getReceiptPrinterCommand();
		        logger.error("EPOS Receipt data :: "+eposReceiptData);
		        try
		        {    
		            if ( eposReceiptData!=null && !eposReceiptData.equals("")) 
		            {
		               logger.info("Printing EPOSReceipt using socket mode::");
		               String msg = rb.getString("pleaseWait");
		               yeseft.displayMessage(msg);
		               BufferedReader br = new BufferedReader(new StringReader(eposReceiptData));
		               String inputData="";
		               String inputData1;
		               while((inputData1 = br.readLine()) != null)
		               {
		                  inputData=inputData+inputData1+"\n";
		               }
		               printerCommand.printData(inputData);                
		               if (!eposServerFlag)
		               {
		                  PrintStream out = new PrintStream(eposServer.getOutputStream());
		                  out.write(eposReceiptData.getBytes());
		                  out.flush();
		               }
		               eposReceiptData = "";
		               eposServerFlag = false;                
		            }
		            else
		            {
		               logger.info("No Data available for EPOSReceipt");
		               String str = rb.getString("notexist2")+"\n"+rb.getString("notexist1");
		               yeseft.displayMessage(str);
		               try{Thread.sleep(3000);}catch (InterruptedException e1) {}
		            }                
		        }
		        catch (Exception ioe)
		        {
		        	logger.error("Exeption in printSocketData", ioe);
		        	eposReceiptData = "";
		        	logger.trace("End of printSocketData");
		        }
		    }

		
		
		/**
		 * Offers Merchant (1) or Customer (2) receipt. It prints the last stored copy with a
		 * "duplicate copy" banner, then saves it to the matching file with receipt line markers
		 * turned into CRLF. Exit or timeout does nothing.
		 */
		public void printDuplicateReceipt()
		{
			logger.error("printDuplicateReceipt::");
			ReceiptPrinterCommand printerCommand=yeseft.getReceiptPrinterCommand();
			FileOutputStream fos=null;
			try
			{
				int rec=yeseft.displayMenuOnTerminal("Merchant Receipt;"+"Customer Receipt;"+rb.getString("T_Exit"), 65535);
				String msg1="";
				String infoMessage1="";
				String infoMessage2="";
				String infoMessage3="";
				
				// Re-read on every call; this local shadows the field and supplies the transaction
				// result for the status line.
				ReceiptDetails receipt=yeseft.getDuplicatePrintReceipt();
				File receiptFile = null;
				infoMessage1=rb.getString("R_Printing");
				infoMessage3=rb.getString("Receipt_T");
				if(rec==1)
				{
					logger.error("printDuplicateReceipt Merchant::");
					String msg = rb.getString("pleaseWait");
					yeseft.displayMessage(msg);
					if(receipt == null)
					{
						logger.info("No Data available for Receipt, receipt == null");
						String str = rb.getString("notexist2")+"\n"+rb.getString("notexist1");
						yeseft.displayMessage(str);
						try{Thread.sleep(3000);}catch (InterruptedException e1) {}
					}
					else
					{
						String receiptData=null;				
						receiptData = yeseft.getDuplicatePrintReceiptMerchant();
						if(receiptData==null)
						{
							logger.info("No Data available for Receipt ,receiptData == null");
							String str = rb.getString("notexist2")+"\n"+rb.getString("notexist1");
							yeseft.displayMessage(str);
							try{Thread.sleep(3000);}catch (InterruptedException e1) {}
						}
						else
						{
							receiptFile=merchantReceipt;
							String infoMessage0 = "("+getTxnResultMessage(receipt.getTxnResult())+")";
							msg1 =yeseftContext.getResourceBundle().getString("PrintMerchant_T");
							infoMessage2=rb.getString("R_PrintingMerchant");
							yeseft.displayMessageOnTerminal(TextUtil.centerAlign(infoMessage0, 16),TextUtil.centerAlign(infoMessage1, 16), TextUtil.centerAlign(infoMessage2, 16), TextUtil.centerAlign(infoMessage3, 16));	
							try
							{	
									String finalMerchReceiptData = "          "+rb.getString("R_duplicateCopy").toUpperCase()+"\n"+receiptData;
									// Long receipts are split by the printer command into chunks,
									// and each chunk is printed before the final paper feed.
									ArrayList<String> result=printerCommand.receiptChunk(finalMerchReceiptData);
									for(String s:result)
									{
										printerCommand.printReceipt(s);
									}
									printerCommand.paperFeed();
									try{
										// "^R" and "^r" are the formatter's line endings; they are
										// converted so the saved file reads as plain text.
										finalMerchReceiptData=finalMerchReceiptData.replaceAll("\\^R|\\^r","\r\n");
										fos = new FileOutputStream(receiptFile);
										fos.write(finalMerchReceiptData.getBytes(), 0, finalMerchReceiptData.getBytes().length);
										fos.close();
									}catch(Exception e){
									}
							}catch(Exception e)
							{
							logger.error("Exeption in printDuplicateReceipt", e);
							}
						}
					}
				}else  if (rec==2) {

					logger.error("printDuplicateReceipt Customer::");
					String msg = rb.getString("pleaseWait");
					yeseft.displayMessage(msg);
					msg1 =yeseftContext.getResourceBundle().getString("PrintCustomer_T");
					infoMessage2=rb.getString("R_PrintingCustomer");
					if(receipt == null)
					{
						logger.info("No Data available for Receipt");
						String str = rb.getString("notexist2")+"\n"+rb.getString("notexist1");
						yeseft.displayMessage(str);
						try{Thread.sleep(3000);}catch (InterruptedException e1) {}
					}
					else
					{
						String receiptData=null;				
						receiptData = yeseft.getDuplicatePrintReceiptCustmr();		//  get the data which printed for receipt   
						if(receiptData==null)
						{
							logger.info("No Data available for Receipt ,receiptData == null");
							String str = rb.getString("notexist2")+"\n"+rb.getString("notexist1");
							yeseft.displayMessage(str);
							try{Thread.sleep(3000);}catch (InterruptedException e1) {}
						}
						else
						{
							receiptFile=customerReceipt;
							String infoMessage0 = "("+getTxnResultMessage(receipt.getTxnResult())+")";
							yeseft.displayMessageOnTerminal(TextUtil.centerAlign(infoMessage0, 16),
									TextUtil.centerAlign(infoMessage1, 16),
									TextUtil.centerAlign(infoMessage2, 16),
									TextUtil.centerAlign(infoMessage3, 16));


							try
							{	
								String finalCustReceiptData = "          "+rb.getString("R_duplicateCopy").toUpperCase()+"\n"+receiptData;	
								ArrayList<String> result = printerCommand.receiptChunk(finalCustReceiptData);
								for(String s:result) {
									printerCommand.printReceipt(s);
								}
								printerCommand.paperFeed();
								try{
									finalCustReceiptData = finalCustReceiptData.replaceAll("\\^R|\\^r","\r\n");
									fos = new FileOutputStream(receiptFile);
									fos.write(finalCustReceiptData.getBytes(), 0, finalCustReceiptData.getBytes().length);}catch(Exception e)
									{
									}finally
									{
										fos.close();
									}
							}catch(Exception e)
							{
							logger.error("Exeption in printDuplicateReceipt", e);
							}
						}
					}
				}
			}

			catch(JposException ex)
			{
				logger.error("Exeption in printDuplicateReceipt", ex);
			}
			logger.trace("End of printDuplicateReceipt");
		}

		//------------------------- ID Verification ------------------------------------------------
		private boolean getWaiterId( YESEFT yeseft, boolean optWaiterId, boolean waiterId) {
			boolean isNotEnteredOrInvalid = false;
			
			String waiterID=null;
			
			if(optWaiterId && waiterId )
			{
				waiterID = yeseft.getWaiterIdFromTerminal();
				if(waiterID == null){
					logger.error("Waiter Id is not entered ,returning without fetching txn request");									
					 isNotEnteredOrInvalid = true;
				}
			}
			

			if(waiterID!=null){
				yeseft.displayMessageOnTerminal(TextUtil.centerAlign("Validating", 16),TextUtil.centerAlign("Waiter ID", 16), waiterID, "");
			}
			
			boolean isValidWaiterId = false;
			isValidWaiterId = processWaiterIdValidationRequestResponse(null,waiterID);
			
			 if(!isValidWaiterId && waiterID!=null){
				 yeseft.displayMessageOnTerminal(TextUtil.centerAlign("Invalid", 16),TextUtil.centerAlign("Waiter ID", 16), waiterID, "");
				logger.error("Waiter Id is not valid ,returning without fetching txn request");
				 isNotEnteredOrInvalid = true;
			}
			return isNotEnteredOrInvalid;
		}
		//------------------------ ID Verification ------------------------------------------------- 		
		public void printReports()
		{
			logger.trace("Start of printReports");
			logger.error("printReports(X or Z)::");
			yeseft.setEvtStatus(true);
			try
			{
				terminalRequestDispatcher =(TerminalRequestDispatcher)requestDispatcher;
				terminalRequestDispatcher.initializeReport();
				int report=yeseft.displayMenuOnTerminal( rb.getString("R_X-Report")+";"+ rb.getString("R_Z-Report")+";"+ rb.getString("T_Exit"), 65535);
				checkUploadingOfflineTxnThreadStatus();
				if (report==1)
				{
					logger.info("Printing X Report");
					logger.error("Request for X-Report");
					yeseft.displayMessageOnTerminal(TextUtil.centerAlign(rb.getString("pleaseWait"), 16), "", "", "");
					terminalRequestDispatcher.handleReport(36);
				}

				else if (report==2)
				{
					logger.info("Printing Z report");

					logger.error("Request for Z-Report");
					yeseft.displayMessageOnTerminal(TextUtil.centerAlign(rb.getString("pleaseWait"), 16), "", "", "");
					terminalRequestDispatcher.handleReport(37);


				}
				yeseft.setEvtStatus(false);
			}
			catch(Exception e)
			{
				logger.error("Exeption in printReports", e);   
				yeseft.setEvtStatus(false);
			}

			logger.trace("End of printReports");
		}

		/**
		 * Maps a result code to the status shown above a duplicate receipt: 1 to 3 are approved,
		 * 6, 8 and 20 use a second approved text, 9 is cancelled, 37 is not allowed, and any other
		 * code is declined.
		 */
		private String getTxnResultMessage(int txnResult)
		{
			logger.trace("Inside getTxnResultMessage");
			String responseMessage="";
			ResourceBundle rb = yeseftContext.getResourceBundle();
			switch(txnResult)
			{
			case 1:
				responseMessage=rb.getString("R_approved");
				break;
			case 2:
				responseMessage=rb.getString("R_approved");
				break;
			case 3:
				responseMessage=rb.getString("R_approved");
				break;
			case 4:
				responseMessage=rb.getString("declined_T");
				break;
			case 5:
				responseMessage=rb.getString("declined_T");
				break;
			case 9:
				responseMessage=rb.getString("cancelled_T");
				break;
			case 6:
			case 8:
			case 20:
				responseMessage=rb.getString("Approved_T");
				break;
			case 37:
				responseMessage=rb.getString("transactionNotAllowed_T");
				break;
			default:
				responseMessage=rb.getString("declined_T");
			}
			return responseMessage;
		}

		/**
		 * Lists EPOS receipt files in the folder for the user to pick, then prints the chosen
		 * file. Cancel gives index 0, so filenames[-1] throws and the empty catch drops it, and
		 * nothing is printed.
		 */
		public void listFiles(String dir)
		{
			logger.trace("Start of listFiles");
			File directory = new File(dir);
			if(!directory.isDirectory())
			{
				String str = rb.getString("notexist")+"\n"+rb.getString("notexist1");
				yeseft.displayMessage(str);
				try{Thread.sleep(1000);}catch (InterruptedException e1) {}
				return;
			}
			// The separator is appended before file names are joined to it, for example
			// "C:/YESEFT/Receipts" becomes "C:/YESEFT/Receipts//".
			if(!dir.endsWith("''") && !dir.endsWith("//"))
				dir=dir+"//";
			FilenameFilter filefilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					String rname = name.toUpperCase();
					// The prefix test ignores case but the suffix test does not: "epos_1.txt" is
					// accepted and "EPOS_1.TXT" is rejected.
					if(rname.startsWith("EPOS")&& name.endsWith(".txt")){
						return true;
					}
					return false;
				}
			};
			try
			{
				String[] filenames = directory.list(filefilter);
				if(filenames.length==0)
				{
					logger.info("No File available for EPOSReceipt");
					String msg = rb.getString("notexist")+"\n"+rb.getString("notexist1");
					yeseft.displayMessage(msg);
					try{Thread.sleep(1000);}catch (InterruptedException e1) {}
				}
				String str="";
				for(int x=0;x<filenames.length;x++)
				{
					str=str+filenames[x]+";";
				}
				int list_val=yeseft.displayListMenuOnTerminal(str, 60000);
				String s=filenames[list_val-1];
				File file = new File(dir+s);
				printReceiptFile(file);
			}
			catch(Exception e){}
			logger.trace("End of listFiles");
		}
		/**
		 * Prints a receipt file and deletes it only after a successful print, so a file that
		 * failed to print stays for another attempt. A missing file shows a message and waits 3
		 * seconds.
		 */
		private void printReceiptFile(File file) throws Exception
		{
			logger.trace("Start of printReceiptFile");
			FileReader reader = null;
			boolean printed = false;
			ReceiptPrinterCommand printerCommand=yeseft.getReceiptPrinterCommand();
			try
			{
				if(file.exists())
				{
					logger.error("Printing EPOSReceipt using file mode::");
					reader = new FileReader(file);
					BufferedReader br = new BufferedReader(reader);
					String inputData="";
					String inputData1="";
					while((inputData1 = br.readLine()) != null)
					{
						inputData=inputData+inputData1+"\n";
					}
					printerCommand.printData(inputData);
					printed = true;
				}
				else
				{
					String str = rb.getString("notexist")+"\n"+rb.getString("notexist1");
					yeseft.displayMessage(str+"5");
					Thread.sleep(3000);
				}
			}
			catch (Exception e1) 
			{
				logger.error("Exception in printReceiptFile", e1);
			}
			finally
			{
				if(reader != null)
				{
					try
					{
						reader.close();
						if (printed)
							file.delete();
					}
					catch(IOException e)
					{

					}
				}
			}
			logger.trace("End of printReceiptFile");
		}
		/**
		 * Four-line terminal notice: please wait, fetching, and the quoted table number.
		 */
		private void displayLoadingMsgForWaitTransaction(String tableNumber){
			yeseft.displayMessageOnTerminal(rb.getString("pleaseWait_T"), rb.getString("fetchingTxnFor_T") ," "+rb.getString("forTableNo_T") , "'"+tableNumber+"'");
		}
		private void displayMsgForNoTransactionFound(String tableNumber){
			yeseft.displayMessageOnTerminal(rb.getString("noTransaction_T"), rb.getString("forTableNo_T") ,"'"+tableNumber+"'" , "");
		}
		private void displayTransactionInProgress(){
			yeseft.displayMessageOnTerminal(rb.getString("TRANSACTION"), rb.getString("ALREADY_IN") ," "+rb.getString("PROGRESS") , "");
			 try{ 
			Thread.sleep(500);
			 }catch (Exception e) {
				 logger.error("Exception occurred while thread sleep for getting transaction");
			 }
		}
		
		
		/**
		 * Collects the waiter id (when asked) and then the table number, which is read only if a
		 * waiter id was entered or none was needed. For Spanish, a prompt box is shown first, but
		 * both answers lead to the same reads. On JposException the map is empty, so both gets
		 * return null.
		 */
		private HashMap<String, String> getWaiterIdTableNumber(String lng, boolean askWaiterId){
			HashMap<String, String> result = new HashMap<String, String>();
			String tableNumber = null;
			String waiterId = null;
			try{ 
				if(lng!=null && lng.equals("es")){
					boolean accept10 = yeseft.displayMessageBoxOnTerminal( TextUtil.centerAlign(rb.getString("enterTxnNo_T"), 21), "","", 30000);
					if(accept10){							
						if((askWaiterId)){
							waiterId = yeseft.getWaiterIdFromTerminal();
						}
						if((waiterId != null) ||(!askWaiterId)){
							tableNumber = yeseft.getTableNumberInStringFromTerminal();
						}
						
					}else{
						if((askWaiterId)){
							waiterId = yeseft.getWaiterIdFromTerminal();
						}
						if((waiterId != null) ||(!askWaiterId)){
							tableNumber = yeseft.getTableNumberInStringFromTerminal();
						}
					}
				}else{
					if((askWaiterId)){
						waiterId = yeseft.getWaiterIdFromTerminal();
					}
					if((waiterId!=null) ||(!askWaiterId)){						
						tableNumber = yeseft.getTableNumberInStringFromTerminal(); 
					}
				}
				
				logger.error("tableNumber , waiter Id from PED ="+tableNumber+" , "+waiterId);				
				 result.put("tableNumber", tableNumber);
				 result.put("waiterId", waiterId);
			}
			catch(JposException e){
				logger.error("Exception in getWaiterIdTableNumber "+e.getMessage());
			}
			return result;
		}
	}

    /**
     * Parses "ref;amount|ref;amount". Entries with fewer than two tokens or a non-numeric amount
     * are skipped, extra tokens are ignored, and order is kept. For example, "12;2500|13;x|14"
     * gives one entry, 12 at 2500.
     */
    TxnInfo[] parseTxnList(String txnList)
    {
        Vector txns=new Vector();
        StringTokenizer st=new StringTokenizer(txnList,"|");
        while (st.hasMoreTokens())
        {
            String txnInfoString=st.nextToken();
            StringTokenizer st2=new StringTokenizer(txnInfoString, ";");
            if (st2.countTokens()>=2)
            {
                try
                {
                    TxnInfo txnInfo=new TxnInfo();
                    txnInfo.reference=st2.nextToken();
                    txnInfo.amount=Integer.parseInt(st2.nextToken());

                    txns.add(txnInfo);
                }
                catch (NumberFormatException e)
                {
                    continue;
                }
            }
        }
        TxnInfo[] txnInfoArray=new TxnInfo[txns.size()];

        for (int i=0; i<txnInfoArray.length; i++)
            txnInfoArray[i]=(TxnInfo)txns.elementAt(i);
        return txnInfoArray;
    }
    
    /**
     * Same parsing as parseTxnList, but keeps only entries whose reference equals ref exactly.
     */
    private TxnInfo[] parseTxnListForReference(String txnList,String ref)
    {
       logger.trace("Start of parseTxnListForReference");
       Vector txns=new Vector();
       StringTokenizer st=new StringTokenizer(txnList,"|");
       while (st.hasMoreTokens())
       {
          String txnInfoString=st.nextToken();
          StringTokenizer st2=new StringTokenizer(txnInfoString, ";");
          if (st2.countTokens()>=2)
          {
             try
             {
                TxnInfo txnInfo=new TxnInfo();
                txnInfo.reference=st2.nextToken();
                txnInfo.amount=Integer.parseInt(st2.nextToken());
                if(txnInfo.reference.equals(ref))
                   txns.add(txnInfo);
             }
             catch (NumberFormatException e)
             {
                continue;
             }
          }
       }
       TxnInfo[] txnInfoArray=new TxnInfo[txns.size()];

       for (int i=0; i<txnInfoArray.length; i++)
         txnInfoArray[i]=(TxnInfo)txns.elementAt(i);
       logger.trace("End of parseTxnListForReference");
       return txnInfoArray;
    }
	
	
	/**
	 * One open bill from the host's list. The amount is in minor units and is displayed divided by
	 * 100.
	 */
	class TxnInfo
	{
		String reference;
		int amount;
	}
	private PinPadMenuItem rootMenu=new PinPadMenuItem();
	private PinPadMenuItem getTableMenu=new PinPadMenuItem("Enter Table");
	private PinPadMenuItem menuStartTrans=new PinPadMenuItem("Start Trans.");
	private PinPadMenuItem menuSale=new PinPadMenuItem("Sale");
	private PinPadMenuItem menuRefund=new PinPadMenuItem("Refund");
	/**
	 * Simpler loop with a one-item menu. Choosing it reads a numeric table number, fetches the
	 * bill through HospitalityPosIntegrator, runs it, and overwrites Output.txt under the home
	 * directory with the response.
	 */
	class RequestProcesserThread2 implements Runnable
	{
		File outFile = new File(melviroHome+"\\Output.txt");
		YESEFT yeseft = yeseftContext.getYeseft();
		HospitalityPosIntegrator hospitalityPosIntegrator=HospitalityPosIntegrator.getInstance();

		@Override
		public void run()
		{
			logger.trace("Inside RequestProcesserThread2");
			while (keepListening)
			{
				try
				{
					int i=yeseft.displayMenuOnTerminal("Enter Transaction number", 30000);
					if (i==1)
					{
						long tableNumber=yeseft.getTableNumberFromTerminal();
						// A table number of 0 is treated as no entry, and the menu is shown again.
						if (tableNumber!=0)
						{
							TransactionRequest txnRequest=hospitalityPosIntegrator.getRequestForReference(""+tableNumber);
							if (txnRequest!=null)
							{
								yeseft.setStandAloneFlag(false);
								TransactionResponse txnResponse=txnHandler.handleTransactionRequest(txnRequest);
								RequestResponseParser requestResponseParser=new RequestResponseParser();
								String responseMsg=requestResponseParser.prepareResponse(txnResponse);
								FileOutputStream fos=new FileOutputStream(outFile);
								fos.write(responseMsg.getBytes(), 0, responseMsg.getBytes().length);
								fos.close();
							}
							else
							{
								yeseft.displayMessage("No Request");
								Thread.sleep(1000);
							}
						}
					}
				}
				catch(Exception e)
				{
					logger.error("Exeption in RequestProcesserThread2", e);
				}
			}
		}
	}

		/**
		 * Listener whose selection callback takes no action.
		 */
		class PinPadMenuListenerImpl implements  PinPadMenuListener
		{
			@Override
			public void menuSelected(PinPadMenuEvent event)
			{


			}

		}
	/**
	 * Reads one POS receipt connection in reads of up to 8 KB. Each chunk is appended after a
	 * blank-line separator: chunks "A" then "B" give "\n \n \nA\n \n \nB". At end of stream it
	 * waits 2 seconds, sets eposServerFlag and closes the socket.
	 */
	class EposReceiptDataThread implements Runnable
	{
		private Socket eposReceiptServer=null;
		EposReceiptDataThread(Socket eposServer)
		{
			eposReceiptServer=eposServer;
		}
		@Override
		public void run()
		{
			logger.trace("Inside EposReceiptDataThread");
			boolean done = false;
			int len=0;
			byte[] inBuff=new byte[8192];
			InputStream instream;
			// After the socket closes, the next pass's getInputStream raises SocketException, and
			// its handler returns, so the thread ends once its connection is done.
			while(keepListening)
			{
				try
				{
					done = false;
					instream = new BufferedInputStream(eposReceiptServer.getInputStream());
					while(!done)
					{
						inBuff=new byte[8192];
						len = instream.read(inBuff, 0, inBuff.length);
						if (len > 0)
						{
							eposServerFlag=false;
							done = false;
							String input="";
							input = new String(inBuff,0,len);
							eposReceiptData=eposReceiptData + newline +" " + newline + " " + newline + input;
						}
						else if(len == -1)
						{
							try{
								Thread.sleep(2000);
							}catch(InterruptedException e){}
							done = true;
							//In case of multiple Kernel is connected then change serverFlag at the closing time .
							eposServerFlag=true;
							eposReceiptServer.close();
						}
					}

				}
				catch(SocketException socExp)
				{
					try
					{
						eposServerFlag=true;
						eposReceiptServer.close();
					}
					catch(IOException ioe){}
					return;
				}
				catch (IOException ioe)
				{
					logger.error("Exeption in EposReceiptDataThread", ioe);
				}
			}
		}
	}

	/**
	 * Accepts POS receipt connections until listening stops. Each connection gets its own reader
	 * thread, and eposServer is overwritten with the newest one. Accept errors are logged and the
	 * loop tries again.
	 */
	class EposReceiptThread implements Runnable
	{
		@Override
		public void run()
		{
			logger.trace("Inside EposReceiptThread");
			while(keepListening)
			{
				try
				{
					eposServer = eposlistener.accept();
					Thread t=new Thread(new EposReceiptDataThread(eposServer));
					t.start();
				}
				catch (IOException e)
				{
					logger.error("Exeption in EposReceiptThread", e);
				}
			}
		}
	}

}
