/*
 * Asks the cardholder for a tip on the terminal and returns it in minor units.
 * getGratuityListOptions reads the tip options from a comma-separated percentage setting and
 * returns them as a sorted set. preDefinedGratuitySelection shows those options with the amount
 * and a currency sign, then maps a key press of 31, 32 or 33 back to a percentage through
 * preConfigGratuityOptions, or falls back to a typed amount. A prompt that comes within 30 seconds
 * of the previous one first waits out the rest of that window; the previous call time is kept in
 * seconds on the shared YESEFT object.
 */
package jpos;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import yes.yeseft.server.MessageResource;

/******************************************************************************
 * DESCRIPTION : This class is used for getting the pre-defined Gratuity from end user.
 *              
 *****************************************************************************/

public class PreConfiguredGratuity {
	
	private YESEFT yeseft;
	private Logger logger;

    public PreConfiguredGratuity(YESEFT yeseft)
    {
    	this.yeseft = yeseft;
    	this.logger = yeseft.getEVTManager().getLogger();
    }
    
    /**
     * Prompts for a tip and returns it in minor units. If gratuitySet is null, it returns 0
     * without prompting. The loop repeats while selectionDone stays false, which happens only when a
     * function key is pressed.
     */
    public int preDefinedGratuitySelection(Set gratuitySet,double amount) throws Exception
    {
    	logger.error("Inside preDefinedGratuitySelection");
    	boolean        selectionDone = false;
	    String ConfirmResponse = null;
    	int tipAmnt = 0;
    	String Sign="";
    	
    	// 826 and 978 are the ISO 4217 numeric codes for pound sterling and euro. Any other
    	// currency gets an empty sign.
    	if(yeseft.getCurrencyCode() == 826)
		{
			Sign="£";
		}
		else if(yeseft.getCurrencyCode() == 978)
		{
			Sign="\u0080";
		}
    	
    	if(gratuitySet !=null)
    	{
    		do {
    			try{
    					long timeOfcall = yeseft.getGratuityCallTime();
    					long timeMillis = System.currentTimeMillis(); 
    					// Times are whole seconds. If the last prompt ended 12 s ago, the wait is
    					// (30 - 12 + 1) s = 19 s. An elapsed time of 0, or of 30 or more, does not
    					// wait.
    					long currentTime=  TimeUnit.MILLISECONDS.toSeconds(timeMillis);
    					
    					if((currentTime - timeOfcall) < 30 && (currentTime - timeOfcall) > 0)
    					{
    						yeseft.displayMessage("0E"); 
    						Thread.sleep((30 - (currentTime - timeOfcall)+1) * 1000);
    					}
    					ConfirmResponse = yeseft.getEVTManager().getTerminalTxnCommandsiPP350().displayTextWithNumericKey(60000,Sign,amount,gratuitySet);
    					timeMillis = System.currentTimeMillis(); 
    					// Stamped after the prompt returns, so the next window starts when the
    					// cardholder answered, not when the prompt opened.
    					yeseft.setGratuityCallTime(TimeUnit.MILLISECONDS.toSeconds(timeMillis));
    	   
    					// The size of the set decides which keys are accepted: 31 up to 30 plus
    					// the size each select a percentage. FF marks a timeout and leaves the tip
    					// at 0. Any other answer, including null, asks for a typed amount. For a
    					// set of size 0 or more than 3, the answer is ignored and the tip is 0.
    					switch(gratuitySet.size())
    					{
    						case 1:
    	    						if(ConfirmResponse!=null && (functionalKeyParser(ConfirmResponse)||ConfirmResponse.equals("31")))
    	    						{
    	    							if(functionalKeyParser(ConfirmResponse))
    	    							{ 
											// Leaves the switch with selectionDone still false, so the
											// prompt is shown again.
											break;
    	    							}
    	    							else
    	    							{					
							    			selectionDone=true;
											int percentage = preConfigGratuityOptions(ConfirmResponse);		    	            		
											// For example, amount 12.34 with option 10 gives
											// 1.234; times 100 is 123.4, which rounds to 123.
											tipAmnt = (int)Math.round(gratuityPercentageCalculator(percentage,amount)*100);
    	    							}
    	    						}
    	    						else
    	    						{ 
    	    							if(ConfirmResponse!= null && ConfirmResponse.equals("FF"))
    	    							{
				    	    				yeseft.setGratuityTimeout(true);
				    	    				selectionDone=true;
				    	    				break;
    	    							}
    	    							else
    	    							{
											selectionDone=true;
											yeseft.getEVTManager().displayUserMessage(MessageResource.getMessage("enteramount", "Enter Amount"));
											tipAmnt = yeseft.getEVTManager().getTerminalTxnCommandsiPP350().readAmount();
    	    							} 
    	    						}
    	    						break;
	    		
    						case 2:
    								if(ConfirmResponse!=null && (functionalKeyParser(ConfirmResponse)||ConfirmResponse.equals("31")||ConfirmResponse.equals("32")))
    								{
    									if(functionalKeyParser(ConfirmResponse))
    									{ 
    										// As in case 1, a function key repeats the prompt.
    										break;
    									}
    									else
    									{
    										selectionDone=true;
    										int percentage = preConfigGratuityOptions(ConfirmResponse);		    	            		
    										tipAmnt = (int)Math.round(gratuityPercentageCalculator(percentage,amount)*100);
    									}
    								}
    								else
    								{
    	    							if(ConfirmResponse!= null && ConfirmResponse.equals("FF"))
    	    							{
				    	    				yeseft.setGratuityTimeout(true);
				    	    				selectionDone=true;
				    	    				break;
    	    							}
    	    							else
    	    							{
											selectionDone=true;
											yeseft.getEVTManager().displayUserMessage(MessageResource.getMessage("enteramount", "Enter Amount"));
											tipAmnt = yeseft.getEVTManager().getTerminalTxnCommandsiPP350().readAmount();
    	    							}
    								}
    								break;

    						case 3:
    								if(ConfirmResponse!=null && (functionalKeyParser(ConfirmResponse)||ConfirmResponse.equals("31")||ConfirmResponse.equals("32")||ConfirmResponse.equals("33")))
    								{
    									if(functionalKeyParser(ConfirmResponse))
    									{ 
    										break;
    									}
    									else
    									{
    										selectionDone=true;
											int percentage = preConfigGratuityOptions(ConfirmResponse);		    	            		
											tipAmnt = (int)Math.round(gratuityPercentageCalculator(percentage,amount)*100);
    									}
    								}
    								else
    								{
    	    							if(ConfirmResponse!= null && ConfirmResponse.equals("FF"))
    	    							{
				    	    				yeseft.setGratuityTimeout(true);
				    	    				selectionDone=true;
				    	    				break;
    	    							}
    	    							else
    	    							{
											selectionDone=true;
        									yeseft.getEVTManager().displayUserMessage(MessageResource.getMessage("enteramount", "Enter Amount"));
											tipAmnt = yeseft.getEVTManager().getTerminalTxnCommandsiPP350().readAmount();
    	    							}
    								}
    								break;

    						default: 
	           				 tipAmnt = 0;
	           				 selectionDone=true;
	           				 break;
	           				    
    					}
        
    				}
    				catch(Exception e)
    				{
    					// The exception is rethrown, so these assignments never reach a caller and
    					// no tip is returned.
    					tipAmnt = 0;
    					selectionDone = true;
    					logger.error("Inside Exception while selecting Preconfigured gratuity ...");
    					throw e;
    				}
    	} while (!selectionDone);
    	}
    	return tipAmnt;
    }
    
    /**
     * Returns amount times percentage over 100, or 0 when either input is 0. For example, 50.0 at
     * 20 gives 10.0.
     */
    private double gratuityPercentageCalculator(int percentage, double amount)
	{
    	double gratuityAmnt = 0.0D;
		if(percentage != 0 && amount != 0)
		{
			gratuityAmnt = (amount * percentage)/100; 
		}
		return gratuityAmnt;
	}
    
    /**
     * Returns true only for the listed key codes. 31 to 33 are not in the list, so an option key
     * is never taken as a function key.
     */
    private boolean functionalKeyParser(String funcKeyResponse)
	{
		boolean valid = false;
		if(funcKeyResponse!= null && (funcKeyResponse.equals("0D") ||funcKeyResponse.equals("1B") ||funcKeyResponse.equals("7F")||funcKeyResponse.equals("23") || funcKeyResponse.equals("2A") || funcKeyResponse.equals("81") ||funcKeyResponse.equals("82")||funcKeyResponse.equals("83") ||funcKeyResponse.equals("84") || funcKeyResponse.equals("85")|| funcKeyResponse.equals("86") || funcKeyResponse.equals("87")))
		{ 
			valid = true;
		}
		return valid;
	}
	//DECIDING THE GRATUITY PERCENTAGE ON THE BASIS OF SELECTED OPTION.
    private int preConfigGratuityOptions(String ConfirmResponse){
    	// Rebuilds the key map from the current setting on every call, assigning keys 31, 32 and
    	// 33 in ascending option order. With the setting "15,10,20" the set is {10, 15, 20}, so
    	// response "32" yields 15. The setting must be unchanged since the prompt, or a key can
    	// map to a different percentage.
    	int percentage = 0;
    	int optionKey=31;
		LinkedHashMap<Integer, Integer> percentageByKey = new LinkedHashMap<Integer, Integer>();
		// The keys follow the options as they are shown: sorted, without repeats.
		for(Integer option : getGratuityListOptions()){
			percentageByKey.put(optionKey, option);
			optionKey++;
			}

		if(ConfirmResponse!=null && !ConfirmResponse.equals("")){
				   // parseInt reads the key text as decimal, which matches the decimal map keys
				   // starting at 31.
				   percentage = percentageByKey.get(Integer.parseInt(ConfirmResponse));
			   }
    	return percentage;
    }
    
    /**
     * The setting needs at least three comma-separated integers, or parseInt or get(2) throws;
     * entries past the third are ignored. Zeros are dropped, and the TreeSet sorts the rest and
     * merges duplicates, so "10,0,10" gives {10}. Returns null when the setting is null or empty.
     */
    public Set<Integer> getGratuityListOptions()
    {
    	int option1=0;
    	int option2=0;
    	int option3=0;
    	Set<Integer> gratuitySet = null;
		String gratuityOption_g = yeseft.getEVTManager().getGratuityOptions();
	    if(gratuityOption_g !=null && !gratuityOption_g.equalsIgnoreCase(""))
	    {
    		List<String> gratuityListOption=Arrays.asList(gratuityOption_g.split(","));
	    	gratuitySet = new TreeSet<Integer>();
    		option1=Integer.parseInt(gratuityListOption.get(0)); 
    		option2=Integer.parseInt(gratuityListOption.get(1)); 
    		option3=Integer.parseInt(gratuityListOption.get(2)); 
	    }
		if(option1 !=0){gratuitySet.add(option1);}
		if(option2 !=0){gratuitySet.add(option2);}
		if(option3 !=0){gratuitySet.add(option3);}

		return gratuitySet;
		}
    
    
}
