/*
 * Wraps a SOAP service behind typed methods that each send one request bean and cast the reply to
 * a response bean. The static initializer runs in a fixed order. It first rebuilds the class's
 * string table, then reads the namespace and the primary and standby addresses from a properties
 * file under the installation home, and may set trust-store system properties. Last, it registers
 * every request and response bean with one shared mapping registry and bean serializer. Instances
 * call the primary URL given to the superclass, or the standby URL once standbyMode is set.
 * Several methods set it themselves and retry once after a SOAPClientException. Other failures end
 * in null or false rather than an exception.
 */
package yes.api.client.eftdataset;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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

public class EFTDatasetClient extends SOAPClient {

	/**
	 * Shared by all instances. It is filled once by initialiseMapping and handed to every
	 * constructor call.
	 */
	private static SOAPMappingRegistry mappingRegistry;
	// Serializer
	private static BeanSerializer serializer;
	/**
	 * These start as empty strings in the static initializer and are replaced by loadProperties,
	 * which can also make them null when a key is missing from the file. serverUrl goes to the
	 * superclass constructor, while standbyUrl is only passed per call on the standby path.
	 */
	private static String namespaceUri, serverUrl, standbyUrl;
	/**
	 * This is per instance and true routes calls to standbyUrl. Some methods set it back to false
	 * after a successful standby call, while others leave it true for every later call on the same
	 * instance.
	 */
	private boolean standbyMode = false;
	/**
	 * Shared by all instances and updated without synchronization. In this class only getKeyStatus
	 * raises it, and only after its standby attempt has also failed.
	 */
	public static int failureCount = 0;
	/**
	 * Every property key, URL fragment, encoding style, SOAP method name and parameter name used
	 * below is looked up in this table by index.
	 */
	private static final String[] strings;

	static {
		// The table has 101 slots, and the highest index read anywhere in the class is 100.
		String[] table = new String[101];
		// The second call starts at the index returned by the first, so its entries are appended
		// after the first batch instead of overwriting it.
		int count = unpackStrings("", 2, table, 0);
		unpackStrings("", 19, table, count);
		strings = table;
		// loadProperties reads the strings table, so it must run after the table is built.
		// initialiseMapping builds its QNames from namespaceUri, so it must run after
		// loadProperties or every type would be registered under the empty default namespace.
		mappingRegistry = new SOAPMappingRegistry();
		serializer = new BeanSerializer();
		namespaceUri = "";
		serverUrl = "";
		standbyUrl = "";
		loadProperties();
		initialiseMapping();
	}

	// Packed string table: the first entry has the given length, every
	// following entry is prefixed by a length character.
	private static int unpackStrings(String packed, int firstLength, String[] table, int count) {
		// For example, with chunks "ab", then a length character of code 3, then "cde", and
		// firstLength 2, the loop stores unmask("ab") and unmask("cde") and returns count + 2.
		int length = firstLength;
		int pos = 0;
		while (true) {
			table[count++] = unmask(packed.substring(pos, pos + length));
			pos += length;
			// The last chunk has no length character after it. The loop therefore stops as soon as
			// pos reaches the end, and the return value is the next free slot.
			if (pos >= packed.length()) {
				return count;
			}
			// The numeric code of this character is the length of the next chunk, so a character
			// with code 5 means five characters follow.
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Each character is XORed with a value picked from a cycle of seven by its position. Because
	 * XOR undoes itself, running the result through again restores the input. Interning makes
	 * equal table entries share one String instance.
	 */
	private static String unmask(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// Positions 7, 14 and so on reuse the mask of position 0, so the pattern repeats every
			// seven characters whatever the string length.
			switch (i % 7) {
			case 0:
				mask = 22;
				break;
			case 1:
				mask = 103;
				break;
			case 2:
				mask = 22;
				break;
			case 3:
				mask = 46;
				break;
			case 4:
				mask = 96;
				break;
			case 5:
				mask = 80;
				break;
			default:
				mask = 50;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * This runs once, from the static initializer, before any instance exists.
	 */
	private static synchronized void loadProperties() {
		try {
			Properties prop = new Properties();
			int profileId = 1;
			String melviroHome = CommonUtil.getYesPayhome();
			DecimalFormat df = new DecimalFormat(strings[0]);
			// The profile number is fixed at 1 and is formatted with the pattern in strings[0] to
			// form the last part of the configuration directory name.
			String profileIDFmt = df.format(profileId);
			// A null home is treated as empty, which makes the directory path relative to the
			// process's working directory.
			if (melviroHome == null) {
				melviroHome = "";
			}
			String propertyFileDirectory = melviroHome
					+ strings[44]
					+ profileIDFmt;
			File dirFile = null;
			try {
				dirFile = new File(propertyFileDirectory);
				// An early return here leaves the namespace and both URLs as the empty defaults
				// set in the static initializer, and no trust-store setup happens.
				if (!dirFile.exists() || !dirFile.isDirectory()) {
					return;
				}
			} catch (Exception ex) {
				try {
					throw ex;
				} finally {
					
				}
			}

			String propertyFilePath = "";

			try {
				// The extended directory built here is used both for the properties file and,
				// further down, for the trust store file and the TrustStrorePwd input.
				propertyFileDirectory = propertyFileDirectory + strings[72];
				if (propertyFileDirectory == null
						|| propertyFileDirectory.equals("")) {
					propertyFileDirectory = strings[96];
					propertyFilePath = propertyFileDirectory
							+ strings[84];
				} else {
					propertyFilePath = propertyFileDirectory
							+ strings[65];
				}

				File propertiesFile = new File(propertyFilePath);
				InputStream inputStream = new FileInputStream(
						propertiesFile);
				try {
					prop.load(inputStream);
				} finally {
					// The stream is closed in finally so it is released even when load throws.
					inputStream.close();
				}

			} catch (Exception ex) {
				System.err.println(strings[78]);
			}
			try {
				namespaceUri = prop.getProperty(strings[36]);
				serverUrl = prop.getProperty(strings[3]);
				standbyUrl = prop.getProperty(strings[59]);
				if(serverUrl != null && serverUrl.length() > 0)
				{
					// The rewrite happens only when serverUrl lacks strings[16]. replaceFirst
					// treats strings[17] as a regular expression and replaces just its first
					// match.
					if(serverUrl.indexOf(strings[16]) < 0){
						serverUrl = serverUrl.replaceFirst(strings[17],strings[77]);
					}
				}
				standbyUrl = prop.getProperty(strings[2]);
				if(standbyUrl != null && standbyUrl.length() > 0)
				{
					if(standbyUrl.indexOf(strings[77]) < 0){
						standbyUrl = standbyUrl.replaceFirst(strings[75], strings[77]);
					}
				}
				// Trust-store setup depends only on serverUrl beginning, in any letter case, with
				// strings[77]. A standby URL with that prefix does not trigger it on its own.
				if (serverUrl != null && serverUrl.toLowerCase().startsWith(strings[77])) {
					System.out.println(strings[60] + propertyFileDirectory);
					// The trust-store password is derived by TrustStrorePwd from the configuration
					// directory path.
					TrustStrorePwd trustStrorePwd = new TrustStrorePwd(propertyFileDirectory);
					String trustStorePassword = trustStrorePwd
							.generateTrustStorePassword();
					String keystorePath = propertyFileDirectory + strings[4];
					File keyStoreFile = new File(keystorePath);
					// These system properties apply to the whole JVM and are set only when the
					// file exists, so the password property is also skipped when the file is
					// absent.
					if (keyStoreFile.exists()) {
						System.setProperty(strings[88], keystorePath);
						System.setProperty(strings[67], strings[29]);
						System.setProperty(
								strings[41],
								trustStorePassword);
					}
					String wsKeyStore = propertyFileDirectory + strings[89];
					// Security.addProvider appends the provider to the JVM's list, and does
					// nothing and returns -1 if a provider with the same name is already
					// installed.
					Security.addProvider(new Provider());
				}
			} catch (Exception ex) {
				throw ex;
			}
		
		} catch (Exception e1) {
			try {
				throw e1;
			} finally {
				
			}
		}
	}

	/**
	 * Each bean class is registered with the same BeanSerializer for both serialization and
	 * deserialization, under a QName in the loaded namespace. The first mapping uses the encoding
	 * style in strings[28], and all the others use strings[49].
	 */
	private static synchronized void initialiseMapping() {

		// Initialiaze Mapping
		mappingRegistry.mapTypes(
				strings[28],
				new QName(namespaceUri, strings[56]),
				APIRequestParameter.class, serializer, serializer);
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[98]),
				EFTDatasetRequest.class, serializer, serializer);
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[18]),
				EFTDatasetStatusRequest.class, serializer, serializer);
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[86]),
				EFTDatasetStatusKeyRequest.class, serializer, serializer);

		// response serializer
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[97]),
				APIResponseParameter.class, serializer, serializer);
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[50]),
				HotCardListResponse.class, serializer, serializer);
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[71]),
				EFTDatasetResponse.class, serializer, serializer);
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[48]),
				EFTDatasetStatusResponse.class, serializer, serializer);
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[10]),
				EFTDatasetStatusKeyResponse.class, serializer, serializer);

		// EMV Configuration
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[91]),
				EMVConfigurationRequest.class, serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[54]),
				EMVConfigurationResponse.class, serializer, serializer);

		// Attendant PIN Reset
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[12]),
				AttendantPINResetRequest.class, serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[94]),
				TerminalSoftwareResponse.class,
				serializer, serializer);
		mappingRegistry
				.mapTypes(
						strings[49],
						new QName(namespaceUri, strings[21]),

						TerminalSoftwareRequest.class,
						serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[7]),
				PEDSoftwareResponse.class, serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[23]),
				PEDSoftwareRequest.class, serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[15]),
				EFTKeyStatusRequest.class, serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[19]),
				EFTKeyStatusResponse.class, serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[99]),
				EFTKeyChangeRequest.class, serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[5]),
				EFTKeyChangeResponse.class, serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[79]),
				EFTDatasetStatusExRequest.class, serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[62]),
				EFTDatasetStatusExResponse.class, serializer, serializer);

		// keychangerequestex
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[22]),
				EFTKeyChangeRequestEx.class, serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[40]),
				EMVConfigurationRequestEx.class,
				serializer, serializer);

		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[13]),
				EMVConfigurationResponseEx.class,
				serializer, serializer);
		// GetLocation
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[35]),
				EFTGetLocationResponse.class, serializer, serializer);
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[74]),
				EFTGetLocationRequest.class, serializer, serializer);
		// GetSoftwareVersion
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[55]),
				EFTGetSoftwareVerRequest.class,
				serializer, serializer);
		mappingRegistry.mapTypes(
				strings[49],
				new QName(namespaceUri, strings[45]),
				EFTGetSoftwareVerResponse.class,
				serializer, serializer);
		// Ctls EMV
		mappingRegistry
				.mapTypes(
						strings[49],
						new QName(namespaceUri, strings[32]),
						CtlsEMVConfigurationRequest.class,
						serializer, serializer);
		mappingRegistry
				.mapTypes(
						strings[49],
						new QName(namespaceUri, strings[47]),
						CtlsEMVConfigurationResponse.class,
						serializer, serializer);

	}

	/**
	 * The superclass receives the primary URL. The standby URL is never given to the constructor
	 * and is supplied per call instead.
	 */
	public EFTDatasetClient() {
		super(serverUrl, namespaceUri, mappingRegistry);
	}

	/**
	 * Nothing in this class resets the flag on request. Only the methods that clear it after a
	 * successful standby call move the instance back to the primary server.
	 */
	public void setStandbyMode() {
		this.standbyMode = true;
	}

	/**
	 * The call carries no argument, so value, parameter name and parameter class are all null.
	 */
	public HotCardListResponse getHotList() {
		try {
			if (standbyMode == false) {
				// The four-argument form targets the URL the superclass was built with. The
				// five-argument form on the standby path adds standbyUrl.
				return (HotCardListResponse) super.callForResponse(
						null, null,
						null, strings[38]);
			}
			return (HotCardListResponse) super.callForResponse(null,
					null, null,
					strings[70], standbyUrl);
		} catch (SOAPClientException e) {
			// This method makes no standby retry, so a failure simply returns null to the caller.
			logToFile("", e);
			return null;
		}
	}

	public HotCardListResponse getHotListAdditionsDeletions(int date) {
		try {
			// The date is boxed so it can be sent as an Integer-typed SOAP parameter.
			Integer dt = new Integer(date);
			if (standbyMode == false) {
				return (HotCardListResponse) super
						.callForResponse(dt, strings[92],
								Integer.class, strings[61]);

			}
			return (HotCardListResponse) super.callForResponse(dt,
					strings[1],
					Integer.class, strings[11], standbyUrl);
		} catch (SOAPClientException e) {
			logToFile("", e);
			return null;
		}
	}

	public EFTDatasetResponse getMerchantDataset(EFTDatasetRequest dataRequest) {
		try {
			if (standbyMode == false) {
				return (EFTDatasetResponse) super.callForResponse(dataRequest,
						strings[90],
						EFTDatasetRequest.class, strings[46]);
			}
			// The standby call uses parameter name strings[98], while the primary call uses
			// strings[90].
			return (EFTDatasetResponse) super.callForResponse(dataRequest,
					strings[98],
					EFTDatasetRequest.class, strings[87], standbyUrl);

		} catch (SOAPClientException e) {
			logToFile("", e);
			return null;
		}
	}

	public EFTDatasetResponse getIssuerDataset(EFTDatasetRequest dataRequest) {
		try {
			if (standbyMode == false) {

				return (EFTDatasetResponse) super.callForResponse(dataRequest,
						strings[98],
						EFTDatasetRequest.class, strings[20]);
			}
			return (EFTDatasetResponse) super.callForResponse(dataRequest,
					strings[98],
					EFTDatasetRequest.class, strings[100], standbyUrl);

		} catch (SOAPClientException e) {
			logToFile("", e);
			return null;
		}
	}

	public EFTDatasetResponse getAcquirerDataset(EFTDatasetRequest dataRequest) {
		try {
			if (standbyMode == false) {

				return (EFTDatasetResponse) super.callForResponse(dataRequest,
						strings[98],
						EFTDatasetRequest.class, strings[64]);
			}
			return (EFTDatasetResponse) super.callForResponse(dataRequest,
					strings[98],
					EFTDatasetRequest.class, strings[25], standbyUrl);

		} catch (SOAPClientException e) {
			logToFile("", e);
			return null;
		}
	}

	/**
	 * If the primary call throws, the method switches to standby and calls itself once. A second
	 * failure returns null.
	 */
	public EFTDatasetStatusResponse getEFTDatasetStatus(
			EFTDatasetStatusRequest keyRequest) {
		EFTDatasetStatusResponse response = null;
		try {
			if (standbyMode == false) {
				response = (EFTDatasetStatusResponse) super
						.callForResponse(keyRequest,
								strings[76],
								EFTDatasetStatusRequest.class, strings[52]);
			} else {
				response = (EFTDatasetStatusResponse) super.callForResponse(
						keyRequest, strings[76],
						EFTDatasetStatusRequest.class, strings[24], standbyUrl);
			}

		} catch (SOAPClientException e) {
			logToFile("", e);
			if (standbyMode == false) {
				// In the recursive call standbyMode is already true, so another failure is not
				// retried, which bounds the recursion at one level. The flag stays true
				// afterwards, so later calls on this instance go to standby.
				standbyMode = true;
				response = getEFTDatasetStatus(keyRequest);
			}
		}
		return response;
	}

	public EFTDatasetStatusKeyResponse getEFTDatasetStatusKey(
			EFTDatasetStatusKeyRequest keyRequest) {
		EFTDatasetStatusKeyResponse response = null;
		try {
			if (standbyMode == false) {
				response = (EFTDatasetStatusKeyResponse) super
						.callForResponse(keyRequest,
								strings[83],
								EFTDatasetStatusKeyRequest.class, strings[82]);

			} else {
				response = (EFTDatasetStatusKeyResponse) super.callForResponse(keyRequest,
						strings[83],
						EFTDatasetStatusKeyRequest.class, strings[58],
						standbyUrl);
				// A successful standby call switches the instance back to the primary server. A
				// failing standby call skips this line, so the flag stays true.
				standbyMode = false;
			}
		} catch (SOAPClientException e) {
			e.printStackTrace();
			logToFile("", e);
			if (standbyMode == false) {
				standbyMode = true;
				response = getEFTDatasetStatusKey(keyRequest);
			}
		}
		return response;
	}

	public EMVConfigurationResponse getEMVConfiguration(
			EMVConfigurationRequest emvRequest) {
		EMVConfigurationResponse response;
		try {
			if (standbyMode == false) {
				response = (EMVConfigurationResponse) super
						.callForResponse(emvRequest,
								strings[30],
								EMVConfigurationRequest.class, strings[95]);
			} else {
				// The primary and standby calls both use method name strings[95].
				response = (EMVConfigurationResponse) super.callForResponse(emvRequest,
						strings[30],
						EMVConfigurationRequest.class, strings[95], standbyUrl);
			}

			return response;
		} catch (SOAPClientException e) {
			logToFile("", e);
			return null;
		}
	}

	/**
	 * The reply is read as a plain value through callForValue rather than as a response bean. A
	 * failure yields Boolean false with no standby retry.
	 */
	public Boolean doAttendantPINReset(AttendantPINResetRequest resetRequest) {
		try {
			if (standbyMode == false) {
				return (Boolean) super.callForValue(resetRequest,
						strings[69],
						AttendantPINResetRequest.class,
						strings[34]);
			}
			return (Boolean) super.callForValue(resetRequest,
					strings[69],
					AttendantPINResetRequest.class, strings[31], standbyUrl);
		} catch (SOAPClientException e) {
			logToFile("", e);
			return new Boolean(false);
		}
	}

	public TerminalSoftwareResponse getTerminalSoftware(
			TerminalSoftwareRequest swRequest) {
		try {

			if (standbyMode == false) {
				return (TerminalSoftwareResponse) super
						.callForResponse(swRequest,
								strings[8],
								TerminalSoftwareRequest.class, strings[39]);
			} else {
				// The standby call uses parameter name strings[21], while the primary call uses
				// strings[8].
				return (TerminalSoftwareResponse) super.callForResponse(
						swRequest, strings[21],
						TerminalSoftwareRequest.class, strings[51], standbyUrl);
			}

		} catch (SOAPClientException e) {
			logToFile("", e);
			return null;
		}
	}

	public PEDSoftwareResponse getPEDSoftware(PEDSoftwareRequest swRequest) {
		try {
			
			System.out.println(strings[63]);
			if (standbyMode == false) {
				return (PEDSoftwareResponse) super.callForResponse(swRequest,
						strings[93],
						PEDSoftwareRequest.class, strings[6]);
			} else {
				return (PEDSoftwareResponse) super.callForResponse(swRequest,
						strings[23],
						PEDSoftwareRequest.class, strings[42], standbyUrl);
			}

		} catch (SOAPClientException e) {
			logToFile("", e);
			return null;
		}
	}

	public EFTKeyStatusResponse getKeyStatus(EFTKeyStatusRequest statusRequest) {
		// This snapshot is taken at entry. The counting below happens inside the recursive standby
		// call, so it uses that call's own snapshot.
		int tempFailureCount = failureCount;
		try {
			EFTKeyStatusResponse response;
			if (standbyMode == false) {
				response = (EFTKeyStatusResponse) super
						.callForResponse(statusRequest,
								strings[27],
								EFTKeyStatusRequest.class, strings[66]);
			} else {
				response = (EFTKeyStatusResponse) super.callForResponse(
						statusRequest, strings[27],
						EFTKeyStatusRequest.class, strings[80], standbyUrl);
				standbyMode = false;
			}
			return response;
		} catch (SOAPClientException e) {
			e.printStackTrace();
			logToFile("", e);
			if (standbyMode == false) {
				standbyMode = true;
				return getKeyStatus(statusRequest);
			}
			// For example, if failureCount is 2 at entry to the standby attempt, that attempt
			// fails and keyChangeFailureCount is non-zero, then failureCount becomes 3. It is
			// assigned from the snapshot rather than incremented in place.
			if (keyChangeFailureCount != 0) {
				tempFailureCount++;
				failureCount = tempFailureCount;
			}
			return null;
		}
	}

	public EFTKeyChangeResponse getKeyChange(EFTKeyChangeRequest changeRequest) {
		int tempFailureCount = failureCount;
		try {
			EFTKeyChangeResponse response;
			if (standbyMode == false) {

				response = (EFTKeyChangeResponse) super
						.callForResponse(changeRequest,
								strings[73],
								EFTKeyChangeRequest.class, strings[9]);
			} else {
				response = (EFTKeyChangeResponse) super.callForResponse(
						changeRequest, strings[73],
						EFTKeyChangeRequest.class, strings[81], standbyUrl);
				standbyMode = false;
			}
			return response;
		} catch (SOAPClientException e) {
			e.printStackTrace();
			logToFile("", e);
			if (standbyMode == false) {
				standbyMode = true;
				return getKeyChange(changeRequest);
			}

			// keyChangeFailureCount rises only when failureCount was non-zero at entry. Together
			// with the check in getKeyStatus, this means that within this class neither counter
			// starts rising while both are zero.
			if (tempFailureCount != 0) {
				keyChangeFailureCount++;
			}
			return null;
		}
	}

	private void logToFile(String line, Exception exception) {
	}

	/**
	 * The primary and standby calls both use method name strings[81]. Any other Exception or
	 * Throwable is only printed and produces null. If that happens during the standby call,
	 * standbyMode is left true.
	 */
	public EFTKeyChangeResponse getKeyChange(EFTKeyChangeRequestEx changeRequest) {
		EFTKeyChangeResponse response;

		try {
			if (standbyMode == false) {

				response = (EFTKeyChangeResponse) super
						.callForResponse(changeRequest,
								strings[85],
								EFTKeyChangeRequestEx.class, strings[81]);
			} else {
				response = (EFTKeyChangeResponse) super.callForResponse(
						changeRequest, strings[85],
						EFTKeyChangeRequestEx.class, strings[81], standbyUrl);
				standbyMode = false;
			}
			return response;
		} catch (SOAPClientException e) {
			e.printStackTrace();
			logToFile("", e);
			if (standbyMode == false) {
				standbyMode = true;
				return getKeyChange(changeRequest);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public EMVConfigurationResponseEx getEMVConfiguration(
			EMVConfigurationRequestEx emvRequest) {
		EMVConfigurationResponseEx response;
		try {
			if (standbyMode == false) {
				response = (EMVConfigurationResponseEx) super
						.callForResponse(emvRequest,
								strings[37],
								EMVConfigurationRequestEx.class,
								strings[14]);
			} else {
				// There is no retry here. The standby call reuses method name strings[95], the
				// same one both getEMVConfiguration calls use, while the primary call uses
				// strings[14].
				response = (EMVConfigurationResponseEx) super.callForResponse(emvRequest,
						strings[37],
						EMVConfigurationRequestEx.class, strings[95], standbyUrl);

			}

		} catch (SOAPClientException e) {
			e.printStackTrace();
			logToFile("", e);
			return null;
		}
		return response;
	}

	/**
	 * This follows the same single retry as getEFTDatasetStatus, and the flag stays true after a
	 * switch to standby.
	 */
	public EFTDatasetStatusExResponse getEFTDatasetStatusEx(
			EFTDatasetStatusExRequest keyRequest) {

		EFTDatasetStatusExResponse response = null;
		try {
			if (standbyMode == false) {
				response = (EFTDatasetStatusExResponse) super
						.callForResponse(keyRequest,
								strings[57],
								EFTDatasetStatusExRequest.class, strings[43]);
			} else {
				response = (EFTDatasetStatusExResponse) super.callForResponse(
						keyRequest, strings[57],
						EFTDatasetStatusExRequest.class, strings[53],
						standbyUrl);
			}
		} catch (SOAPClientException e) {
			logToFile("", e);
			if (standbyMode == false) {
				standbyMode = true;
				return getEFTDatasetStatusEx(keyRequest);
			}
			return null;
		}
		return response;
	}
	
	/**
	 * A failure on either server returns null without switching to standby.
	 */
	public CtlsEMVConfigurationResponse getCtlsEMVConfiguration(CtlsEMVConfigurationRequest request) {
	    try {
	    	CtlsEMVConfigurationResponse emvResponse = null;
			if (standbyMode == false) {
					emvResponse = (CtlsEMVConfigurationResponse)super.callForResponse(request, strings[26], CtlsEMVConfigurationRequest.class, strings[33]);	
			} else {
					emvResponse = (CtlsEMVConfigurationResponse)super.callForResponse(request, strings[26], CtlsEMVConfigurationRequest.class, strings[68], standbyUrl);
			}
	        return emvResponse;
	    }
	    catch (SOAPClientException ex)
	    {
	    	logToFile("", ex);
	    	return null;
	    }
	}

}
