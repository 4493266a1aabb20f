package yes.yeseft.server.plugins.objects;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The settings of an instance, read from properties files. Each getter returns the setting of
 * the same name (the getter's name without "get"), or the default it is given.
 */
public class Configuration {
	private final Properties properties;

	public Configuration(Properties properties) {
		this.properties = properties;
	}

	/** Reads the files in order; a setting in a later file overrides an earlier one. A missing file is skipped. */
	public static Configuration load(String... files) {
		Properties properties = new Properties();
		for (String file : files) {
			properties = new Properties(properties);
			try (FileInputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				// a missing file leaves the defaults
			}
		}
		return new Configuration(properties);
	}

	private String get(String name, String defaultValue) {
		String value = properties.getProperty(name);
		return value == null || value.trim().equals("") ? defaultValue : value.trim();
	}

	private int get(String name, int defaultValue) {
		try {
			return Integer.parseInt(get(name, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private boolean get(String name, boolean defaultValue) {
		return Boolean.parseBoolean(get(name, String.valueOf(defaultValue)));
	}

	public String getEVTHost(String defaultValue) { return get("EVTHost", defaultValue); }
	public int getEVTPort(int defaultValue) { return get("EVTPort", defaultValue); }
	/** EPOS interface of the EVT: "socket" or "file". */
	public String getEPOSInterface(String defaultValue) { return get("EPOSInterface", defaultValue); }
	public int getEPOSPort(int defaultValue) { return get("EPOSPort", defaultValue); }
	public String getEPOSInputDir(String defaultValue) { return get("EPOSInputDir", defaultValue); }
	public String getEPOSOutputDir(String defaultValue) { return get("EPOSOutputDir", defaultValue); }
	public int getInstances(int defaultValue) { return get("Instances", defaultValue); }
	/** 2 hospitality menu, 6 standalone, any other the hospitality menu with standalone. */
	public int getEnvironment(int defaultValue) { return get("Environment", defaultValue); }
	public String getLanguage(String defaultValue) { return get("Language", defaultValue); }
	public String getBaseDirectory(String defaultValue) { return get("BaseDirectory", defaultValue); }
	public String getCurrency(String defaultValue) { return get("Currency", defaultValue); }
	public String getPEDModel(String defaultValue) { return get("PEDModel", defaultValue); }
	public String getReceiptDir(String defaultValue) { return get("ReceiptDir", defaultValue); }
	public boolean getShowConfirmTxnScreen(boolean defaultValue) { return get("ShowConfirmTxnScreen", defaultValue); }
	public boolean getCheckReadReceipt(boolean defaultValue) { return get("CheckReadReceipt", defaultValue); }
	/** true: EPOS receipts come over a socket; false: from files. */
	public boolean getReadReceipt(boolean defaultValue) { return get("ReadReceipt", defaultValue); }
	public int getReadReceiptPort(int defaultValue) { return get("ReadReceiptPort", defaultValue); }
	public String getReadReceiptFile(String defaultValue) { return get("ReadReceiptFile", defaultValue); }
	public boolean getRemoteTableClosure(boolean defaultValue) { return get("RemoteTableClosure", defaultValue); }
	public boolean getOptWaiterId(boolean defaultValue) { return get("OptWaiterId", defaultValue); }
	public boolean getWaiterId(boolean defaultValue) { return get("WaiterId", defaultValue); }
	public boolean getPresetNoFlag(boolean defaultValue) { return get("PresetNoFlag", defaultValue); }
	public boolean getCashAtTable(boolean defaultValue) { return get("CashAtTable", defaultValue); }
	/** Three tip percentages, "10,15,20"; 0 leaves an option out. */
	public String getGratuityOptions(String defaultValue) { return get("GratuityOptions", defaultValue); }
	public boolean getP2PE(boolean defaultValue) { return get("P2PE", defaultValue); }
}
