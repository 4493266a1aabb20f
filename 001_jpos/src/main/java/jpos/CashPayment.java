/*
 * Runs the cash branch of a payment on the terminal. askCashPayment offers a card or cash menu or
 * skips it, cashSelected reads the tendered amount and checks it against the request, and
 * handleCashPayment completes and reports the cash transaction or hands off to the error handler.
 * askCashPayment must run first, because it stores the request and resource bundle that the other
 * methods read. All terminal input and output goes through the YESEFT object held by the context.
 */
package jpos;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import yes.util.TextUtil;
import yes.yeseft.server.CashTransactionRequestBuilder;
import yes.yeseft.server.TransactionRequest;
import yes.yeseft.server.TransactionResponse;
import yes.yeseft.server.YeseftContext;

public class CashPayment {
	/**
	 * Copied from cashAtTable on each askCashPayment call; only that method reads it.
	 */
	private boolean cashPaymentFlag = false;
	private YeseftContext yeseftContext; 
	private Logger logger;
    private ResourceBundle rb;
    public TransactionRequest request;
    private static final String cash_txn_cancelled = "cash_txn_cancelled";
    private static final String T_InvalidAmount = "T_InvalidAmount";
    private static final String txnTimeout = "txnTimeout";
    
    public CashPayment(YeseftContext yeseftContext){
		this.yeseftContext = yeseftContext;
		logger = yeseftContext.getYeseft().getEVTManager().getLogger();
	}
    
	/**
	 * Returns the terminal's menu choice, waiting up to 60000 ms. Returns 3 when cashAtTable is
	 * false, in which case no menu is shown, and 0 if the menu call throws JposException. The menu
	 * text is the two localized labels, each ended by a semicolon.
	 */
	public int askCashPayment(TransactionRequest txnRequest, boolean cashAtTable) {
	    int menuChoice=0;
	    int timeOut = 60000;
	    cashPaymentFlag = cashAtTable;
	    this.request = txnRequest;
    	rb = yeseftContext.getResourceBundle();
	    logger.error("selecting menu for cashPayment");
	    try{
			if(cashPaymentFlag){
				menuChoice = yeseftContext.getYeseft().displayMenuOnTerminal(rb.getString("card_payment")+";"+rb.getString("cash_payment")+";",timeOut);
			}
			else{
				menuChoice=3;
			}
	    }
	    catch(JposException e)
	    {
	    	e.printStackTrace();
	    }
		return menuChoice;
    }

    /**
     * Checks run in order: timeout, zero, -11, then below the request amount. The first match
     * shows a message, waits two seconds and returns false. For example, a tender of 1000 against
     * an amount of 1500 fails the last check. Only a passing amount is stored on the request. Any
     * exception, including a null request when askCashPayment has not run, also gives false.
     */
    public boolean cashSelected()
    { 
    	try{
    		int cashTenderAmount = yeseftContext.getYeseft().getEVTManager().getTerminalTxnCommandsiPP350().readAmountForCashPayment();
    		boolean isTimeout    = yeseftContext.getYeseft().isCashAmountTimeout();
    		logger.error("Value of cashTenderAmount is :"+cashTenderAmount);
    		logger.error("Value of Original amount is :"+request.getAmount());
    		
    		if(isTimeout)
    		{
    			yeseftContext.getYeseft().displayMessage("0E");
    			logger.debug("transaction timeout ");
    			displayMessage(txnTimeout,cash_txn_cancelled);
				// Clears the timeout flag so the next cash prompt does not read a stale timeout.
				yeseftContext.getYeseft().setCashAmountTimeout(false);
				try{
					Thread.sleep(2000);
					} catch(InterruptedException e){};
    			return false;
    		}
    	    
    		if(cashTenderAmount == 0)
    		{
    			yeseftContext.getYeseft().displayMessage("0E");
				displayMessage(T_InvalidAmount,cash_txn_cancelled);
				try{
					Thread.sleep(2000);
					} catch(InterruptedException e){};
    			return false;
    		}
    		
    		else if(cashTenderAmount == -11)
    		{
    			displayMessage(T_InvalidAmount,cash_txn_cancelled);
    			try{
					Thread.sleep(2000);
					} catch(InterruptedException e){};
    			return false;
    		}
    		else if(cashTenderAmount < request.getAmount())
    		{
    			displayMessage(T_InvalidAmount,cash_txn_cancelled);
    			try{
					Thread.sleep(2000);
					} catch(InterruptedException e){};
    			return false;
    		}

			request.setCashTxnTenderAmount(cashTenderAmount);
			return true;
    		}
    	
    	catch(Exception e)	
    	{
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Shows the two keys' texts, each centred to 16 characters, with lines three and four left
     * empty. Does nothing when either key is null or blank.
     */
    private void displayMessage(String messageKey1,String messageKey2) 
    {
        if(messageKey1 != null && messageKey2 != null && !messageKey1.trim().equals("") && !messageKey2.trim().equals(""))
        { 
        	yeseftContext.getYeseft().displayMessageOnTerminal(TextUtil.centerAlign(rb.getString(messageKey1), 16), TextUtil.centerAlign(rb.getString(messageKey2), 16),"","" );
        }
    }     
       
    /**
     * When the amount is valid, the amount and entry type are set on the YESEFT object before the
     * request builder runs, and the builder is given that same object. The prepared request is
     * then completed, receipts are printed and the completion reason is sent. When the amount is
     * not valid, handleEVTError runs instead.
     */
    public void handleCashPayment() throws Exception
    {
    	logger.error("Inside handleCashPayment ");
    	boolean amountOK = cashSelected();
	    
    	if(amountOK)
	    {	
	    	yeseftContext.getYeseft().setAmount(request.getAmount());
	    	// 21 marks a cash payment entry
	    	yeseftContext.getYeseft().setChipStripeOrKeyed(21);
	    	String preparedCashRequest = CashTransactionRequestBuilder.prepareCashTransactionRequest(request,yeseftContext.getYeseft());
	    	yeseftContext.getYeseft().displayMessage("0E");
	    	yeseftContext.getYeseft().completeCashTransactionRequest(preparedCashRequest);
	    	yeseftContext.getYeseft().setTransactionType(request.getTxnType());
	    	
	    	yeseftContext.getYeseft().getEVTManager().cashPaymentReceipts();
	    	yeseftContext.getYeseft().getEVTManager().sendOutputMessage(TransactionResponse.REASON_CASH_TXN_COMPLETE); 
	    	yeseftContext.getYeseft().displayMessage("03");
	    	yeseftContext.getYeseft().setDeclineFlag(true);
	    	yeseftContext.getYeseft().getEVTManager().setDoingTransactionStatus();
   
	    }
	    else
    	{
    		yeseftContext.getYeseft().getEVTManager().handleEVTError();
    	}
	}
}
