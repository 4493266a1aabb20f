/*
 * Calls a SOAP service for EFT datasets, hot card lists, EMV configuration, software and key
 * operations, using either a primary or a standby endpoint. When the class loads, a static block
 * fills a string table, reads a configuration file under the home directory for the namespace and
 * both URLs, may set JVM-wide trust store properties, and registers every request and response
 * bean in one shared mapping registry. Each instance hands the primary URL, namespace and registry
 * to SOAPClient. Each public method calls callForResponse or callForValue, passing standbyUrl only
 * when the instance's standbyMode flag is set. Several methods retry on the standby endpoint after
 * a SOAPClientException, and the key status and key change methods update two static failure
 * counters that gate each other.
 */
package yes.api.client.eftdataset;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.security.Security;
import java.text.DecimalFormat;
import java.util.Properties;

import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.BeanSerializer;
import org.apache.soap.util.xml.QName;

import yes.api.client.SOAPClient;
import yes.api.client.SOAPClientException;
import yes.api.parameters.APIRequestParameter;
import yes.api.parameters.APIResponseParameter;
import yes.api.parameters.request.AttendantPINResetRequest;
import yes.api.parameters.request.CtlsEMVConfigurationRequest;
import yes.api.parameters.request.EFTDatasetRequest;
import yes.api.parameters.request.EFTDatasetStatusExRequest;
import yes.api.parameters.request.EFTDatasetStatusKeyRequest;
import yes.api.parameters.request.EFTDatasetStatusRequest;
import yes.api.parameters.request.EFTGetLocationRequest;
import yes.api.parameters.request.EFTGetSoftwareVerRequest;
import yes.api.parameters.request.EFTKeyChangeRequest;
import yes.api.parameters.request.EFTKeyChangeRequestEx;
import yes.api.parameters.request.EFTKeyStatusRequest;
import yes.api.parameters.request.EMVConfigurationRequest;
import yes.api.parameters.request.EMVConfigurationRequestEx;
import yes.api.parameters.request.PEDSoftwareRequest;
import yes.api.parameters.request.TerminalSoftwareRequest;
import yes.api.parameters.response.CtlsEMVConfigurationResponse;
import yes.api.parameters.response.EFTDatasetResponse;
import yes.api.parameters.response.EFTDatasetStatusExResponse;
import yes.api.parameters.response.EFTDatasetStatusKeyResponse;
import yes.api.parameters.response.EFTDatasetStatusResponse;
import yes.api.parameters.response.EFTGetLocationResponse;
import yes.api.parameters.response.EFTGetSoftwareVerResponse;
import yes.api.parameters.response.EFTKeyChangeResponse;
import yes.api.parameters.response.EFTKeyStatusResponse;
import yes.api.parameters.response.EMVConfigurationResponse;
import yes.api.parameters.response.EMVConfigurationResponseEx;
import yes.api.parameters.response.HotCardListResponse;
import yes.api.parameters.response.PEDSoftwareResponse;
import yes.api.parameters.response.TerminalSoftwareResponse;
import yes.yeseft.server.TrustStrorePwd;
import yes.yeseft.util.CommonUtil;

/**
 * Instances hold only the standby flag; endpoints, namespace, registry and serializer are static
 * and set once at class load, so every instance shares them.
 */
public class EFTDatasetClient extends SOAPClient
{
        /**
         * Passed to every instance through the constructor, so the mappings registered by
         * initialiseMapping apply to all calls.
         */
        private static SOAPMappingRegistry mappingRegistry;
        /**
         * The same BeanSerializer instance serves as both serializer and deserializer for every
         * mapped type.
         */
        private static BeanSerializer serializer;
        
        /**
         * Begins as an empty string in the static block; loadProperties overwrites it with a
         * config value, which is null if the config file could not be read.
         */
        private static String namespace;
        /**
         * Replaced by a config value only when the key store directory exists; otherwise it stays
         * empty.
         */
        private static String primaryUrl;
        /**
         * Used only by the standby branches, which pass it as the extra last argument.
         */
        private static String standbyUrl;
        
        /**
         * Per instance. Set by setStandbyMode and by the failover paths; only the key status,
         * status key and key change methods clear it after a standby call succeeds, so other
         * methods keep using standby afterwards.
         */
        private boolean standbyMode = false;
        
        /**
         * Shared by all instances. Raised only by getKeyStatus after both endpoints fail while
         * SOAPClient.keyChangeFailureCount is nonzero; a nonzero value lets getKeyChange raise
         * that other counter.
         */
        public		static		int				failureCount = 0;

        // Decoded string table, filled once when the class is loaded
        private static final String[] strings;
        
        /**
         * Reads the namespace and the two endpoint URLs from a properties file in the key store
         * directory, and prepares the trust store and JSSE provider when the primary URL passes
         * the scheme check. It returns early, keeping the empty defaults, if the directory is
         * missing.
         */
        private static synchronized void loadProperties()
        {
            try
            {
                Properties config = new Properties();
                String		yesPayhome;
                // The pattern comes from table entry 97; it only formats the number 1 used in the
                // directory path below.
                DecimalFormat numberFormat = new DecimalFormat(strings[97]);
                yesPayhome = CommonUtil.getYesPayhome();
                // A null home becomes empty, so the path below is built relative to the working
                // directory rather than failing on null.
                yesPayhome = yesPayhome == null ? "" : yesPayhome;
                
                // Path is home, then table entry 43, then the formatted number 1.
                String keyStoreLocation = yesPayhome + strings[43] + numberFormat.format(1);
                File keyStoreDirectory = new File(keyStoreLocation);
                // Returning here leaves namespace and both URLs at the empty defaults set by the
                // static block, and skips the trust store setup.
                if(!keyStoreDirectory.exists() || !keyStoreDirectory.isDirectory()) return;
                try{
                	keyStoreLocation = keyStoreLocation + strings[91];
                	String configFileName;
					if(keyStoreLocation == null || keyStoreLocation.equals(""))
					{
						keyStoreLocation = strings[26];
						configFileName = keyStoreLocation + strings[58];
					}
					else
					{
						configFileName = keyStoreLocation + strings[68];
					}
					File configFile = new File(configFileName);
					// The stream is closed in the finally block even when load throws.
					FileInputStream configStream = new FileInputStream(configFile);
					try
					{
						config.load(configStream);
					}
					finally
					{
						configStream.close();
					}
			
				}catch (Exception e) 
				{
					// Any failure while reading is only reported on stderr. Processing goes on
					// with an empty Properties, so every lookup below returns null.
					System.err.println(strings[25]);
				}
                namespace = config.getProperty(strings[24]);
                primaryUrl = config.getProperty(strings[57]);
                // This value is replaced by the lookup of table entry 14 a few lines below.
                standbyUrl = config.getProperty(strings[3]);

                // String.replaceFirst treats its first argument as a regular expression, so the
                // pattern in table entry 69 is matched as a regex, not as plain text.
                if (primaryUrl != null && primaryUrl.length() > 0 && primaryUrl.indexOf(strings[51]) < 0)
                {
                    primaryUrl = primaryUrl.replaceFirst(strings[69], strings[45]);
                }
                // This second lookup decides the standby URL that instances actually use.
                standbyUrl = config.getProperty(strings[14]);
                if (standbyUrl != null && standbyUrl.length() > 0 && standbyUrl.indexOf(strings[45]) < 0)
                {
                    standbyUrl = standbyUrl.replaceFirst(strings[60], strings[45]);
                }
                // Only the primary URL decides whether the trust store setup runs; the standby URL
                // is not checked here.
                if(primaryUrl != null && primaryUrl.toLowerCase().startsWith(strings[45]))
				{
					System.out.println(strings[4] + keyStoreLocation);
					// The trust store password is derived from the key store location by
					// TrustStrorePwd.
					TrustStrorePwd trustStPwd = new TrustStrorePwd(keyStoreLocation);
					String password = "";
					password = trustStPwd.generateTrustStorePassword();
					String trustStFileName = keyStoreLocation + strings[16];
					File f = new File(trustStFileName);
					// The three system properties are JVM-wide, so they affect every SSL
					// connection in the process, not just this client. Nothing is set if the file
					// is absent.
					if(f.exists())
					{
						
						System.setProperty(strings[40], trustStFileName);
						System.setProperty(strings[15], strings[7]);
						System.setProperty(strings[41], password);
					} 
					String jsseProvider = keyStoreLocation + strings[98];
					// Security.addProvider does nothing and returns -1 if a provider with the same
					// name is already installed.
					Security.addProvider(new Provider());
				}
            }
        catch (Exception ex)
        {
        	// Anything thrown outside the inner file-reading block escapes unchanged. Because this
        	// runs from the static initializer, the JVM wraps it in ExceptionInInitializerError
        	// and the class cannot be used.
        	throw rethrow(ex);
        }
    }
    /**
     * Registers each bean class under a QName built from the current namespace, with the shared
     * serializer for both directions. It must run after loadProperties, because the QNames capture
     * namespace at this point and later changes to namespace do not update them.
     */
    private static synchronized void initialiseMapping()
    {
        QName		arrayOfAPIParameterQName;
        QName		eftDSReqQName;
        QName		eftDSStatusReqQName;
        QName		eftDSStatusKeyReqQName;
        QName 	  apiResponseParameterQName;
        QName 	  hotCardListResponseQName;
        QName  	  eftDatasetResponseQName;
        QName 	  eftDatasetStatusResponseQName;
        QName 	  eftDSStatusKeyResponseQName;
        QName     emvTableReqQName;
        QName     emvTableResponseQName;
        QName     attendantPINResetReqQName;
        QName tStatusResQName;
        QName tStatusReqQName;
        QName psResponseQName;
        QName psRequestQName;
        QName eftKeyStatusRequestQName;
        QName eftKeyStatusResponseQName;
        QName eftKeyChangeRequestQName;
        QName eftKeyChangeResponseQName;
        QName eftDatasetStatusExRequestQName;
        QName eftDatasetStatusExResponseQName;
        QName eftKeyChangeRequestExQName;
        QName emvConfigurationResponseExQName;
        QName emvConfigurationRequestExQName;
        QName eftGetLocationResponseQName;
        QName eftGetLocationRequestQName;
        QName eftGetSoftwareVerRequestQName;
        QName eftGetSoftwareVerResponseQName;
        QName ctlsEmvConfigRequestQName;
        QName ctlsEmvConfigResponseQName;
        
        // The first mapping uses the encoding from table entry 66; every later mapping uses table
        // entry 99.
        arrayOfAPIParameterQName = new QName( namespace, strings[72] );
        mappingRegistry.mapTypes( strings[66], arrayOfAPIParameterQName,
                                  APIRequestParameter.class, serializer, serializer);

        // Each pair of lines below follows the same pattern: a QName from namespace and a table
        // entry, then mapTypes binding that QName to one bean class.
        eftDSReqQName = new QName( namespace, strings[27] );
        mappingRegistry.mapTypes( strings[99], eftDSReqQName,
                                  EFTDatasetRequest.class, serializer, serializer);

        eftDSStatusReqQName = new QName( namespace, strings[46] );
        mappingRegistry.mapTypes( strings[99], eftDSStatusReqQName,
                                  EFTDatasetStatusRequest.class, serializer, serializer);

        eftDSStatusKeyReqQName = new QName( namespace, strings[59] );
        mappingRegistry.mapTypes( strings[99], eftDSStatusKeyReqQName,
                                  EFTDatasetStatusKeyRequest.class, serializer, serializer);

        apiResponseParameterQName = new QName( namespace, strings[47] );
        mappingRegistry.mapTypes( strings[99], apiResponseParameterQName,
                                  APIResponseParameter.class, serializer, serializer );

        hotCardListResponseQName = new QName( namespace, strings[54] );
        mappingRegistry.mapTypes( strings[99], hotCardListResponseQName,
                                  HotCardListResponse.class, serializer, serializer );

        eftDatasetResponseQName = new QName( namespace, strings[9] );
        mappingRegistry.mapTypes( strings[99], eftDatasetResponseQName,
                                  EFTDatasetResponse.class, serializer, serializer );
        
        eftDatasetStatusResponseQName = new QName( namespace, strings[55] );
        mappingRegistry.mapTypes( strings[99], eftDatasetStatusResponseQName,
                                  EFTDatasetStatusResponse.class, serializer, serializer);
        
        eftDSStatusKeyResponseQName = new QName( namespace, strings[11] );
        mappingRegistry.mapTypes( strings[99], eftDSStatusKeyResponseQName,
                                  EFTDatasetStatusKeyResponse.class, serializer, serializer);

        emvTableReqQName = new QName( namespace, strings[28] );
        mappingRegistry.mapTypes( strings[99], emvTableReqQName,
                                  EMVConfigurationRequest.class, serializer, serializer );    
    
        emvTableResponseQName = new QName( namespace, strings[42] );
        mappingRegistry.mapTypes( strings[99], emvTableResponseQName,
                                  EMVConfigurationResponse.class, serializer, serializer );    

       attendantPINResetReqQName = new QName( namespace, strings[38] );
       mappingRegistry.mapTypes( strings[99], attendantPINResetReqQName,
                                 AttendantPINResetRequest.class, serializer, serializer );    
       
       tStatusResQName = new QName( namespace, strings[20] );
       mappingRegistry.mapTypes( strings[99], tStatusResQName,
                                 TerminalSoftwareResponse.class, serializer, serializer );
       
       tStatusReqQName = new QName( namespace, strings[93] );
       mappingRegistry.mapTypes( strings[99], tStatusReqQName,
                                 TerminalSoftwareRequest.class, serializer, serializer );
       
       psResponseQName = new QName( namespace, strings[21] );
       mappingRegistry.mapTypes( strings[99], psResponseQName,
                                 PEDSoftwareResponse.class, serializer, serializer );
       
       psRequestQName = new QName( namespace, strings[88] );
       mappingRegistry.mapTypes( strings[99], psRequestQName,
                                 PEDSoftwareRequest.class, serializer, serializer );
       
       eftKeyStatusRequestQName = new QName( namespace, strings[100] );
       mappingRegistry.mapTypes( strings[99], eftKeyStatusRequestQName,
                                 EFTKeyStatusRequest.class, serializer, serializer );
       
       eftKeyStatusResponseQName = new QName( namespace, strings[78] );
       mappingRegistry.mapTypes( strings[99], eftKeyStatusResponseQName,
                                 EFTKeyStatusResponse.class, serializer, serializer );
       
       eftKeyChangeRequestQName = new QName( namespace, strings[85] );
       mappingRegistry.mapTypes( strings[99], eftKeyChangeRequestQName,
                                 EFTKeyChangeRequest.class, serializer, serializer );
       
       eftKeyChangeResponseQName = new QName( namespace, strings[32] );
       mappingRegistry.mapTypes( strings[99], eftKeyChangeResponseQName,
                                 EFTKeyChangeResponse.class, serializer, serializer );
       
       eftDatasetStatusExRequestQName = new QName( namespace, strings[77] );
	   mappingRegistry.mapTypes( strings[99], eftDatasetStatusExRequestQName,
								 EFTDatasetStatusExRequest.class, serializer, serializer );
	   
	   eftDatasetStatusExResponseQName = new QName( namespace, strings[73] );
	   mappingRegistry.mapTypes( strings[99], eftDatasetStatusExResponseQName,
								 EFTDatasetStatusExResponse.class, serializer, serializer );
	   
	   eftKeyChangeRequestExQName = new QName( namespace, strings[52] );
	   mappingRegistry.mapTypes( strings[99], eftKeyChangeRequestExQName,
								 EFTKeyChangeRequestEx.class, serializer, serializer );
	   
	   emvConfigurationRequestExQName = new QName( namespace, strings[13] );
	   mappingRegistry.mapTypes( strings[99], emvConfigurationRequestExQName,
								 EMVConfigurationRequestEx.class, serializer, serializer );	   
	   
	   emvConfigurationResponseExQName = new QName( namespace, strings[81] );
	   mappingRegistry.mapTypes( strings[99], emvConfigurationResponseExQName,
								 EMVConfigurationResponseEx.class, serializer, serializer );
	   
	   eftGetLocationResponseQName = new QName( namespace, strings[29] );
	   mappingRegistry.mapTypes( strings[99], eftGetLocationResponseQName,
								 EFTGetLocationResponse.class, serializer, serializer );
	   
       eftGetLocationRequestQName = new QName( namespace, strings[76] );
       mappingRegistry.mapTypes( strings[99], eftGetLocationRequestQName,
                                 EFTGetLocationRequest.class, serializer, serializer);
	   
       eftGetSoftwareVerRequestQName = new QName( namespace, strings[49] );
	   mappingRegistry.mapTypes( strings[99], eftGetSoftwareVerRequestQName,
								 EFTGetSoftwareVerRequest.class, serializer, serializer );
	
       eftGetSoftwareVerResponseQName = new QName( namespace, strings[89] );
	   mappingRegistry.mapTypes( strings[99], eftGetSoftwareVerResponseQName,
								 EFTGetSoftwareVerResponse.class, serializer, serializer );
		
   	   ctlsEmvConfigRequestQName = new QName( namespace, strings[96] );
   	   mappingRegistry.mapTypes( strings[99], ctlsEmvConfigRequestQName,
   								 CtlsEMVConfigurationRequest.class, serializer, serializer );
       
       ctlsEmvConfigResponseQName = new QName( namespace, strings[17] );
	   mappingRegistry.mapTypes( strings[99], ctlsEmvConfigResponseQName,
								 CtlsEMVConfigurationResponse.class, serializer, serializer );
			
	   }

    // Each packed string holds length-prefixed parts; the first part's length is given separately
    private static int unpack(String packed, char firstLength, String[] target, int count)
    {
        // Parts are read one after another: take partLength chars, decode them into the next slot,
        // then read the next char as the following part's length. For example, with firstLength 3
        // and a 7-char input, chars 0 to 2 form part one, char 3 holding value 2 gives chars 4 and
        // 5 as part two, index reaches 6, and the char there starts a third part.
        int index = 0;
        char partLength = firstLength;
        while (true)
        {
            // count is post-incremented, so the returned value is the next free slot, which the
            // second unpack call uses as its start.
            target[count++] = decode(packed.substring(index, index + partLength));
            index += partLength;
            if (index >= packed.length())
            {
                return count;
            }
            // The length is the char's numeric value, not a digit, so a part can be up to 65535
            // chars long.
            partLength = packed.charAt(index);
            index++;
        }
    }

    private static String decode(String encoded)
    {
        // Each char is XORed with a key that repeats every seven positions. XOR with the same key
        // restores the input, so the same routine encodes and decodes.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key depends only on the position modulo 7; for example, index 8 uses the case 1
            // key because 8 % 7 is 1.
            switch (i % 7)
            {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 56;
                    break;
                case 4:
                    key = 78;
                    break;
                case 5:
                    key = 59;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * The order matters: the table must be filled before loadProperties and initialiseMapping
     * index into it, and the registry and serializer must exist before initialiseMapping uses
     * them.
     */
    static
    {
        // 101 slots, matching the highest index used in this class, 100.
        String[] decoded = new String[101];
        // The second unpack continues from the count returned by the first, so together they fill
        // the table in order.
        int count = unpack("", '\u0013', decoded, 0);
        unpack("", ')', decoded, count);
        strings = decoded;

        mappingRegistry = new SOAPMappingRegistry();
        serializer = new BeanSerializer();

        namespace = "";

        // These empty defaults remain only if loadProperties returns early because the key store
        // directory is missing.
        primaryUrl = "";
        standbyUrl = "";


        // Any exception here is rethrown unchanged and aborts class initialisation, so no instance
        // can be created.
        loadProperties();
        // Runs after loadProperties so the QNames pick up the configured namespace.
        initialiseMapping();
    }

    /**
     * The URL, namespace and registry are read when each instance is created, so every instance
     * receives the values set during class loading.
     */
    public EFTDatasetClient()
    {
        super(primaryUrl, namespace, mappingRegistry);
    }
    
    /**
     * The flag stays set; no method here clears it except the key status, status key and key
     * change methods after a standby call succeeds.
     */
    public void setStandbyMode()
    {
    	standbyMode = true;
    }

    public HotCardListResponse getHotList()
    {
        HotCardListResponse		response;

		try
		{
	        if ( !standbyMode )
	        {
	            // No request object is sent; the first three arguments are all null.
	            response = (HotCardListResponse) super.callForResponse( null,  null, null, strings[53] );
			}
	   	    else
			{
	            // The standby branch uses a different table entry and adds standbyUrl as a fifth
	            // argument.
	            response = (HotCardListResponse) super.callForResponse( null,  null, null, strings[2], standbyUrl );
	        }
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			// The exception is passed to logToFile and the method returns null, so callers must
			// check for null. Unlike the status methods, there is no failover to standby here.
			logToFile( "", ex );
			return null;
		}
	}
	
    public HotCardListResponse getHotListAdditionsDeletions(int date)
    {
        HotCardListResponse		response;

		try
		{
			Integer		intDate;

			// The int is boxed so it can be sent with Integer.class as its declared type.
			intDate = new Integer( date );
	        if ( !standbyMode )
	        {
	            response = (HotCardListResponse) super.callForResponse( intDate, strings[10],  Integer.class, strings[82] );
			}
	   	    else
			{
	            response = (HotCardListResponse) super.callForResponse( intDate, strings[50],  Integer.class, strings[1], standbyUrl );
	        }
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			logToFile( "", ex );
			return null;
		}
	}

    /**
     * Sends the request to one endpoint, chosen by standbyMode, and returns null on
     * SOAPClientException. getIssuerDataset and getAcquirerDataset follow the same pattern with
     * other table entries.
     */
    public EFTDatasetResponse getMerchantDataset(EFTDatasetRequest request)
    {
        EFTDatasetResponse		response;

		try
		{
	        if ( !standbyMode )
	        {
	            response = (EFTDatasetResponse) super.callForResponse( request, strings[31],  EFTDatasetRequest.class, strings[62] );
			}
	   	    else
			{
	            response = (EFTDatasetResponse) super.callForResponse( request, strings[31],  EFTDatasetRequest.class, strings[36], standbyUrl );
	        }
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			logToFile( "", ex );
			return null;
		}
	}


    public EFTDatasetResponse getIssuerDataset(EFTDatasetRequest request)
    {
        EFTDatasetResponse		response;

		try
		{
	        if ( !standbyMode )
	        {
	            response = (EFTDatasetResponse) super.callForResponse( request, strings[31],  EFTDatasetRequest.class, strings[67] );
			}
	   	    else
			{
	            response = (EFTDatasetResponse) super.callForResponse( request, strings[31],  EFTDatasetRequest.class, strings[75], standbyUrl );
	        }
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			logToFile( "", ex );
			return null;
		}
	}

    public EFTDatasetResponse getAcquirerDataset(EFTDatasetRequest request)
    {
        EFTDatasetResponse		response;

		try
		{
	        if ( !standbyMode )
	        {
	            response = (EFTDatasetResponse) super.callForResponse( request, strings[31],  EFTDatasetRequest.class, strings[37] );
			}
	   	    else
			{
	            response = (EFTDatasetResponse) super.callForResponse( request, strings[31],  EFTDatasetRequest.class, strings[80], standbyUrl );
	        }
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			logToFile( "", ex );
			return null;
		}
	}

    /**
     * Fails over once: if the primary call throws SOAPClientException, standbyMode is set and the
     * method calls itself to try standby. If standby also fails, it returns null.
     */
    public EFTDatasetStatusResponse getEFTDatasetStatus(EFTDatasetStatusRequest request)
    {
        EFTDatasetStatusResponse		response;

		try
		{
			try
			{
		        if ( !standbyMode )
		        {
		            response = (EFTDatasetStatusResponse) super.callForResponse( request, strings[94],  EFTDatasetStatusRequest.class, strings[18] );
				}
		   	    else
				{
		            response = (EFTDatasetStatusResponse) super.callForResponse( request, strings[94],  EFTDatasetStatusRequest.class, strings[0], standbyUrl );
		        }
			}
			catch ( yes.api.client.SOAPClientException ex )
			{
				logToFile( "", ex );

				if ( !standbyMode )
				{
					// The flag is set before the recursive call, so the recursion takes the
					// standby branch and cannot loop; the instance stays in standby mode
					// afterwards.
					standbyMode = true;
					return getEFTDatasetStatus( request );
				}
				else
				{
					return null;
				}
			}
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			// Any SOAPClientException raised outside the inner try block propagates unchanged.
			throw ex;
		}
	}

    /**
     * Same single failover as getEFTDatasetStatus, except that a standby call that succeeds
     * switches the instance back to the primary endpoint.
     */
    public EFTDatasetStatusKeyResponse getEFTDatasetStatusKey(EFTDatasetStatusKeyRequest request)
    {
        EFTDatasetStatusKeyResponse		response;

		try
		{
			try
			{
		        if ( !standbyMode )
		        {
		            response = (EFTDatasetStatusKeyResponse) super.callForResponse( request, strings[8],  EFTDatasetStatusKeyRequest.class, strings[70] );
				}
		   	    else
				{
		            response = (EFTDatasetStatusKeyResponse) super.callForResponse( request, strings[8],  EFTDatasetStatusKeyRequest.class, strings[5], standbyUrl );
		        	// Reached only when the standby call returned without throwing, so the next
		        	// call on this instance tries the primary endpoint again.
		        	standbyMode = false;
		        }
			}
			catch ( yes.api.client.SOAPClientException ex )
			{
				ex.printStackTrace();
				logToFile( "", ex );

				if ( !standbyMode )
				{
					standbyMode = true;
					return getEFTDatasetStatusKey( request );
				}
				else
				{
					return null;
				}
			}
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			throw ex;
		}
	}

    /**
     * No failover: a SOAPClientException on either endpoint yields null.
     */
    public EMVConfigurationResponse getEMVConfiguration(EMVConfigurationRequest request)
    {
        EMVConfigurationResponse		response;

		try
		{
	        if ( !standbyMode )
	        {
	            response = (EMVConfigurationResponse) super.callForResponse( request, strings[65],  EMVConfigurationRequest.class, strings[48] );
			}
	   	    else
			{
	            response = (EMVConfigurationResponse) super.callForResponse( request, strings[28],  EMVConfigurationRequest.class, strings[12] , standbyUrl );
	        }
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			logToFile( "", ex );
			return null;
		}

    }

    /**
     * Uses callForValue rather than callForResponse, and the result is cast to Boolean.
     */
    public Boolean doAttendantPINReset(AttendantPINResetRequest request)
    {
        Boolean		response;

		try
		{
	        if ( !standbyMode )
	        {
	            response = (Boolean) super.callForValue( request, strings[79],  AttendantPINResetRequest.class, strings[61] );
			}
	   	    else
			{
	            response = (Boolean) super.callForValue( request, strings[79],  AttendantPINResetRequest.class, strings[87], standbyUrl );
	        }
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			logToFile( "", ex );
			// A failure returns false, so callers cannot tell a failed call from a false reply.
			return new Boolean(false);
		}

    }

    
    public TerminalSoftwareResponse getTerminalSoftware(TerminalSoftwareRequest request)
    {
        TerminalSoftwareResponse		response;

		try
		{
	        if ( !standbyMode )
	        {
	            response = (TerminalSoftwareResponse) super.callForResponse( request, strings[86],  TerminalSoftwareRequest.class, strings[35] );
			}
	   	    else
			{
	            response = (TerminalSoftwareResponse) super.callForResponse( request, strings[86],  TerminalSoftwareRequest.class, strings[33], standbyUrl );
	        }
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			logToFile( "", ex );
			return null;
		}
	}
    
    public PEDSoftwareResponse getPEDSoftware(PEDSoftwareRequest request)
    {
        PEDSoftwareResponse		response;

		try
		{
			// The message is printed before every call, whichever endpoint is used.
			System.out.println( strings[39] );
	        if ( !standbyMode )
	        {
	            response = (PEDSoftwareResponse) super.callForResponse( request, strings[56],  PEDSoftwareRequest.class, strings[34] );
			}
	   	    else
			{
	            response = (PEDSoftwareResponse) super.callForResponse( request, strings[88],  PEDSoftwareRequest.class, strings[83], standbyUrl );
	        }
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			logToFile( "", ex );
			return null;
		}
	}
    
    /**
     * Fails over once like the status methods. After both endpoints fail, it raises failureCount
     * only when SOAPClient.keyChangeFailureCount is nonzero.
     */
    public EFTKeyStatusResponse getKeyStatus(EFTKeyStatusRequest request)
    {
        EFTKeyStatusResponse		response;

		try
		{
			int		failCount;

        	// The snapshot is taken at entry. The recursive standby call takes its own snapshot,
        	// so failureCount rises by exactly one when both endpoints fail.
        	failCount = failureCount;
			try
			{
		        if ( !standbyMode )
		        {
		            response = (EFTKeyStatusResponse) super.callForResponse( request, strings[6],  EFTKeyStatusRequest.class, strings[30] );
				}
		   	    else
				{
		            response = (EFTKeyStatusResponse) super.callForResponse( request, strings[6],  EFTKeyStatusRequest.class, strings[90], standbyUrl );
		        	// A successful standby call sends the next call on this instance back to the
		        	// primary endpoint.
		        	standbyMode = false;
		        }
			}
			catch ( yes.api.client.SOAPClientException ex )
			{
				ex.printStackTrace();
				logToFile( "", ex );

				if ( !standbyMode )
				{
					standbyMode = true;
					return getKeyStatus( request );
				}
				else
				{
					// For example, with failureCount 2 and keyChangeFailureCount 1, a failure on
					// both endpoints leaves failureCount at 3. With keyChangeFailureCount 0 it
					// stays at 2.
					if ( yes.api.client.SOAPClient.keyChangeFailureCount != 0)
					{
						failCount++;
						failureCount = failCount;
					}
					return null;
				}
			}
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			throw ex;
		}
	}
	
    /**
     * Fails over once. After both endpoints fail, it raises SOAPClient.keyChangeFailureCount, but
     * only if failureCount was nonzero at entry, so the two counters only advance once the other
     * has.
     */
    public EFTKeyChangeResponse getKeyChange(EFTKeyChangeRequest request)
    {
        EFTKeyChangeResponse		response;

		try
		{
			int		failCount;

        	// The snapshot from the standby recursion is the one checked, since that frame handles
        	// the final failure.
        	failCount = failureCount;
			try
			{
		        if ( !standbyMode )
		        {
		            response = (EFTKeyChangeResponse) super.callForResponse( request, strings[23],  EFTKeyChangeRequest.class, strings[95] );
				}
		   	    else
				{
		            response = (EFTKeyChangeResponse) super.callForResponse( request, strings[23],  EFTKeyChangeRequest.class, strings[95], standbyUrl );
		        	standbyMode = false;
		        }
			}
			catch ( yes.api.client.SOAPClientException ex )
			{
				ex.printStackTrace();
				logToFile( "", ex );

				if ( !standbyMode )
				{
					standbyMode = true;
					return getKeyChange( request );
				}
				else
				{
					// For example, with failureCount 0 a double failure leaves
					// keyChangeFailureCount unchanged; with failureCount 1 it rises by one.
					if ( failCount != 0 )
					{
						yes.api.client.SOAPClient.keyChangeFailureCount++;
					}
					return null;
				}
			}
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			throw ex;
		}
	}
     
    /**
     * Overload for the extended request, with the same single failover and reset to primary. It
     * does not touch either failure counter.
     */
    public EFTKeyChangeResponse getKeyChange(EFTKeyChangeRequestEx request)
    {
        EFTKeyChangeResponse		response;

		try
		{
			try
			{
		        if ( !standbyMode )
		        {
		            response = (EFTKeyChangeResponse) super.callForResponse( request, strings[71],  EFTKeyChangeRequestEx.class, strings[74] );
				}
		   	    else
				{
		            response = (EFTKeyChangeResponse) super.callForResponse( request, strings[71],  EFTKeyChangeRequestEx.class, strings[95], standbyUrl );
		        	standbyMode = false;
		        }
			}
			catch ( yes.api.client.SOAPClientException ex )
			{
				ex.printStackTrace();
				logToFile( "", ex );

				if ( !standbyMode )
				{
					standbyMode = true;
					return getKeyChange( request );
				}
				else
				{
					return null;
				}
			}
			catch ( java.lang.Exception ex )
			{
				ex.printStackTrace();

				return null;
			}
			catch ( java.lang.Throwable th )
			{
				th.printStackTrace();

				return null;
			}
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			throw ex;
		}
	}
 
    /**
     * No failover: both branches use the same operation entry and differ only by standbyUrl.
     * Failures are printed and return null.
     */
    public EMVConfigurationResponseEx getEMVConfiguration(EMVConfigurationRequestEx request)
    {
        EMVConfigurationResponseEx		response;

		try
		{
	        if ( !standbyMode )
	        {
	            response = (EMVConfigurationResponseEx) super.callForResponse( request, strings[44],  EMVConfigurationRequestEx.class, strings[12] );
			}
	   	    else
			{
	            response = (EMVConfigurationResponseEx) super.callForResponse( request, strings[44],  EMVConfigurationRequestEx.class, strings[12] , standbyUrl );
	        }
	
   	        return response;
 
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			ex.printStackTrace();
			logToFile( "", ex );
			return null;
		}
    }
     
    /**
     * Same single failover as getEFTDatasetStatus. standbyMode is not cleared after standby
     * succeeds, so later calls on this instance stay on standby.
     */
    public EFTDatasetStatusExResponse getEFTDatasetStatusEx(EFTDatasetStatusExRequest request)
    {
        EFTDatasetStatusExResponse		response;

		try
		{
			try
			{
		        if ( !standbyMode )
		        {
		            response = (EFTDatasetStatusExResponse) super.callForResponse( request, strings[64],  EFTDatasetStatusExRequest.class, strings[22] );
				}
		   	    else
				{
		            response = (EFTDatasetStatusExResponse) super.callForResponse( request, strings[64],  EFTDatasetStatusExRequest.class, strings[84], standbyUrl );
		        }
			}
			catch ( yes.api.client.SOAPClientException ex )
			{
				logToFile( "", ex );

				if ( !standbyMode )
				{
					standbyMode = true;
					return getEFTDatasetStatusEx( request );
				}
				else
				{
					return null;
				}
			}
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			throw ex;
		}
	}	
    /**
     * No failover; a SOAPClientException on either endpoint yields null.
     */
    public CtlsEMVConfigurationResponse getCtlsEMVConfiguration(CtlsEMVConfigurationRequest request)
    {
        CtlsEMVConfigurationResponse		response;

		try
		{
	        if ( !standbyMode )
	        {
	            response = (CtlsEMVConfigurationResponse) super.callForResponse( request, strings[63],  CtlsEMVConfigurationRequest.class, strings[19] );
			}
	   	    else
			{
	            response = (CtlsEMVConfigurationResponse) super.callForResponse( request, strings[96],  CtlsEMVConfigurationRequest.class, strings[92] , standbyUrl );
	        }
	
	        return response;
		}
		catch ( yes.api.client.SOAPClientException ex )
		{
			logToFile( "", ex );
			return null;
		}

    }
    private void logToFile( String title, Exception ex )
    {
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the
        // original throwable, checked or not, is thrown as is. The RuntimeException return type
        // only lets callers write throw rethrow(ex).
        throw (T) thrown;
    }

}
