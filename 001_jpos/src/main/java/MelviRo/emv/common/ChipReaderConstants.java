/*
 * Holds the shared constant values for talking to a chip card reader: table and request codes,
 * frame delimiters, field widths, card scheme identifiers, EMV tag names and tag bytes, and
 * command class and parameter values. Every member is static. Besides the field initializers, the
 * only code that runs is two static blocks that fill tagMap and priorityMap when the class is
 * first loaded. Values come in three forms that callers must not mix: hex digit text such as "1C",
 * one-character strings built from a char code such as (char)0xCA+"", and raw byte arrays for
 * tags. Several names share one value, for example TEMPLATE_E1 and E1_TAG.
 */
package MelviRo.emv.common;

import java.util.HashMap;

/*
 * ChipReaderConstants.java
 * 
 *  This class is used for Storing all the constants that are required in Chip Reader Interface.
 * 
 */
public class ChipReaderConstants {
	
	//this is the table request constants
	public final static String TABLE_EST = "01";
    /**
     * TABLE_EST through TABLE_EMVT number the four tables as two-digit text, 01 to 04.
     */
    public final static String TABLE_MVT = "02";
    public final static String TABLE_EEST = "03";
    public final static String TABLE_EMVT = "04";
    
    //These constants are used for the Unpack Functionality
    public final static String STX="02";
    /**
     * STX, ETX and FIELD_SEPARATOR are the ASCII control bytes 0x02, 0x03 and 0x1C written as two
     * hex digits. They therefore match hex-encoded frame text, not the raw bytes.
     */
    public final static String ETX="03";
    public final static String FIELD_SEPARATOR = "1C";
    
    
    /**
     * These widths are plain ints and are not checked against anything in this class.
     * CSN_LIST_LENGTH and CSN_LIST_FILE_LENGTH differ by one (32 against 31), so the two are not
     * interchangeable.
     */
    public final static int SCHEME_LABEL_LENGTH = 36;
    public final static int RID_LENGTH = 11;
    public final static int CSN_LIST_LENGTH = 32;
    public final static int CSN_LIST_FILE_LENGTH = 31;
    public final static int AID_LENGTH = 32;
    public final static int CVM_LENGTH = 12;
    public final static int GROUP_LENGTH = 20;
    public final static int PART_NAME_FLAG_LENGTH = 4;
    public final static int EMV_TABLE_RECORD_LENGTH = 4;
    public final static int TERM_AVN_LENGTH = 6;
    public final static int AID_NAME_LENGTH = 16;
    
    //these constants are used for actually request and response
    public final static String ACTIVATE_REQUEST ="E";
    /**
     * Request codes are a class letter followed by two digits, except ACTIVATE_REQUEST, which is
     * the single letter E. The D codes are not listed in numeric order, and CHANGE_PROMPT_MESSAGE
     * further down (D30) belongs to the same series, so check the whole class before reusing a
     * code.
     */
    public final static String CARD_REMOVE_REQUEST ="I02";
    public final static String CARD_PRESENT_REQUEST ="I05";
    public final static String UPDATE_AID_REQUEST ="D13";
    public final static String UPDATE_EST_TABLE_REQUEST ="D15";
    public final static String UPDATE_EEST_TABLE_REQUEST ="D17";
    public final static String UPDATE_EMVT_TABLE_REQUEST ="D19";
    public final static String INITIALIZE_CTLS_READER = "D18";
    public final static String INITIALIZE_CTLS_READER_INTERAC = "D20";
    public final static String CLEAR_CAPK_FILE_REQUEST = "D12";
    public final static String CREATE_EST_AND_MVT_TEMPLATE_REQUEST = "D16";
    public final static String UPDATE_MVT_TABLE_REQUEST = "D14";
    public final static String CREATE_CAPK_FILE_REQUEST = "D11";
    public static final String GET_TABLE_FIELD_VALUE_REQUEST = "D10";
    public static final String SET_EMV_TAG_INFO_REQUEST = "C19";
    public static final String GET_EMV_TAG_INFO_REQUEST = "C20";
    public static final String GET_EMV_TAGS_INFO_REQUEST = "C36";
    public static final String UPDATE_EMV_TAG_INFO_REQUEST = "C21";
    public static final String WRITE_TO_SCRIPT_FILE_REQUEST = "C25";
    public static final String CARD_INSERTION_REQUEST = "C30";
    public static final String CHIP_TRANSACTION_REQUEST = "C32";
    public static final String CHIP_ONLINE_TRANSACTION_REQUEST = "C34";
    
    /**
     * A tag count written as two-digit text, here one.
     */
    public static final String NUM_OF_TAGS = "01";
    
    /**
     * Response codes are compared as text, so "00" and "0" are different values.
     */
    public static final String RESPONSE_SUCCESSFUL = "00";
    public static final String RESPONSE_CARD_SWIPED = "21";
    
    public static final String C1_TAG ="C1";
    public static final String E1_TAG ="E1";
    public static final String SCRIPT_CMD1 ="9F18";
    public static final String SCRIPT_CMD2 ="86";
    /**
     * CLEAR_FLAG is a single character, unlike the two-character codes around it.
     */
    public static final String CLEAR_FLAG ="0";
    
    //constants - change payment prompt
    public static final String CHANGE_PROMPT_MESSAGE = "D30";
    
    //constants used in both hashmap and capk file
    public static final String RID_VISA = "A000000003";
    /**
     * Each scheme RID is ten hex digits (five bytes). The same strings key both tagMap and
     * priorityMap, and String keys match case-sensitively, so callers must supply upper-case hex.
     */
    public static final String RID_MASTERCARD = "A000000004";
    public static final String RID_INTERAC = "A000000277";
    
    public static final String TAG_EXT_VISA = ".V";
    public static final String TAG_EXT_MASTERCARD = ".M";
    public static final String TAG_EXT_INTERAC = ".I";
    /**
     * Raw HashMap from RID to a two-character suffix such as ".V". Values come back as Object and
     * must be cast. get returns null for RID_UK_Maestro, which has no entry.
     */
    public static final HashMap tagMap = new HashMap();
    static {
        // The AMEX, JCB, Laser and Dinners constants are declared further down. Referring to them
        // here still yields their values because each is a compile-time constant String, which the
        // compiler inlines. If any of them were given a non-constant initializer, this block would
        // run before it and put null into the map.
        tagMap.put(RID_VISA, TAG_EXT_VISA);
        tagMap.put(RID_MASTERCARD, TAG_EXT_MASTERCARD);
        tagMap.put(RID_INTERAC, TAG_EXT_INTERAC);
        tagMap.put(ChipReaderConstants.RID_AMEX, ChipReaderConstants.TAG_EXT_AMEX);
        tagMap.put(ChipReaderConstants.RID_JCB, ChipReaderConstants.TAG_EXT_JCB);
        tagMap.put(ChipReaderConstants.RID_Laser, ChipReaderConstants.TAG_EXT_Laser);
        tagMap.put(ChipReaderConstants.RID_Dinners, ChipReaderConstants.TAG_EXT_Dinners);
    }
    /**
     * Raw HashMap from RID to an Integer rank, from 0 for Visa to 4 for JCB. Laser, Dinners and UK
     * Maestro have no rank, so get returns null for them.
     */
    public static final HashMap priorityMap = new HashMap();
    static {
        priorityMap.put(RID_VISA, new Integer(0));
        priorityMap.put(RID_MASTERCARD, new Integer(1));
        priorityMap.put(RID_INTERAC, new Integer(2));
        priorityMap.put(ChipReaderConstants.RID_AMEX, new Integer(3));
        priorityMap.put(ChipReaderConstants.RID_JCB, new Integer(4));
    }
    
    public static final String RFU_SHORT="00";
    /**
     * RID_NUMBER_LEN through CHECK_SUM_LEN all equal 3, while RFU_SHORT is two-character text.
     */
    public static final int RID_NUMBER_LEN=3;
    public static final int PK_INDEX_LEN=3;
    public static final int MODULUS_LEN=3;
    public static final int EXPONENT_LEN=3;
    public static final int CHECK_SUM_LEN=3;
    
    public static final String GO_TO_ONLINE = "01";
    /**
     * ISSUER_AUTH_DATA and AUTH_RES_CODE are the text forms of the byte tags tag91 and tag8A
     * declared lower down.
     */
    public static final String ISSUER_AUTH_DATA ="91";
    public static final String ISSUER_SCRIPT_DATA ="FF01";
    public static final String AUTH_RES_CODE ="8A";
    
    public static final String RID_AMEX = "A000000025";
    public static final String TAG_EXT_AMEX = ".A";

    public static final String RID_JCB = "A000000065";
    public static final String TAG_EXT_JCB = ".J";
    
    /**
     * RID_UK_Maestro has no suffix constant and appears in neither map.
     */
    public static final String RID_UK_Maestro = "A000000005";   
    
    public static final String RID_Laser = "A000000225";
    public static final String TAG_EXT_Laser = ".L";
    
    public static final String RID_Dinners = "A000000152";
    public static final String TAG_EXT_Dinners = ".D";
    
    //Used for checking of XPI Version
    public static final int XPI_VERSION_NUMBER = 5;
    public static final int XPI_VERSION_NUMBER_WP = 6;
    
    //Used for differentitating between appflow
    public final static String APPFLOW_MASTERCARD="01";
    /**
     * App flow codes are two-digit text and are not in scheme order. Mastercard has a second code,
     * APPFLOW_MC_MSTRIPE, of 03.
     */
    public final static String APPFLOW_VISA="06";
    public final static String APPFLOW_INTERAC="00";
    public final static String APPFLOW_AMEX="02";
    public final static String APPFLOW_JCB="14";
    public final static String APPFLOW_MC_MSTRIPE="03";
    public final static String APPFLOW_DISCOVER="13";
    
    /**
     * The AID lengths are stored as text, so parse them before comparing numerically. A plain
     * String comparison orders them correctly only while both stay two digits.
     */
    public final static String MAXAIDLENGTH="16";
    public final static String MINAIDLENGTH="10";
    public final static String PARTIAL_NAMEFLAG="1";
    public static final String ACC_SEL_ENABLE =  "1";
    public static final String ACC_SEL_DISABLE = "0";
    public static final String CTLS_FLAG = "1";
    public static final String TRAS_SCHEME_MCARD = "193";
    public static final String TRAS_SCHEME_VISA = "192";
    public static final String TRAS_SCHEME_INTERAC = "128";
    public static final String TERMCAPA_BELOWFLOORLIMIT = "E008C8"; // VISA
    public static final String TERMCAPA_ABOVEFLOORLIMIT = "E020C8"; // VISA
    /**
     * Twelve characters, zero padded on the left.
     */
    public static final String FLOORLIMIT_D18 = "000000002500";
   
    
    //this is the CTLSs Commands
    public final static String _DFA20E = "DFA20E";
    /**
     * Tag names are hex text, with a leading underscore because a Java name cannot start with a
     * digit. _DFA204, _DFA206, _DFA207, _DFA208, _9F21, _9A, _9C, _9F02 and _9F06 also have
     * byte-array forms named tag plus the same hex further down.
     */
    public final static String _DFEC05 = "DFEC05";
    public final static String _DFA204 = "DFA204";
    public final static String _DFA213 = "DFA213";
    public final static String _DFA207 = "DFA207";
    public final static String _DFA206 = "DFA206";
    public final static String _DFA208 = "DFA208";
    public final static String _DF8305 = "DF8305";
    public final static String _9F17 = "9F17";
    public final static String _C5    = "C5";
    public final static String _9C    = "9C";
	public final static String _9F21  = "9F21";
	public final static String _9F41  = "9F41";
	public final static String _9A    = "9A";
	public final static String _9F02  = "9F02";
	public final static String _DF17  = "DF17";
	public final static String _5A    = "5A";
	public final static String _DFED04 = "DFED04";
	public final static String _DFED05 = "DFED05";
	public final static String _9F06  = "9F06";
	public final static String _9F03  = "9F03";
	
	//Pay Pass Composite Templates
	public final static String TEMPLATE_E0				= "E0";
	public final static String TEMPLATE_E1				= "E1";
	public final static String TEMPLATE_E2				= "E2";
	public final static String TEMPLATE_E3				= "E3";
	public final static String TEMPLATE_E4				= "E4";
	public final static String TEMPLATE_E5				= "E5";
	
	//ISO8859-1
	public final static String _INS00m = (char)0x0+"";
	public final static String _INSFFm = (char)0xFF+"";
	public final static String _INSCAm = (char)0xCA+"";
	public final static String _INS01m = (char)0x01+"";
	public final static String _INSD1m = "D1";
	public final static String _INSD2m = "D2";
	/**
	 * One-character counterpart of the two-character text in _INSD2m.
	 */
	public final static String _INSD2m1 = (char)0xD2+"";
	public static final String _INS60m = (char)0x60+"";
	public static final String _INS61m = (char)0x61+"";
	public static final String _INS04m = (char)0x04+"";
	public static final String _INS10m = (char)0x10+"";
	public static final String _INSB0m = (char)0xB0+"";
	public static final String _INSD6m = "D6";
	public static final String _INSDAm = (char)0xDA+"";
	public static final String _INSA4m = (char)0xA4 + "";
	public static final String _INSE0m = (char)0xE0 + "";
	public static final String _INSE1m = (char)0xE1 + "";
	public static final String _INSE2m = (char)0xE2 + "";
	public static final String _INSE3m = (char)0xE3 + "";
	public static final String _INSD7m = (char)0xD7 +"";
	//HEX
	public static final String _INS00mStr = "00";
	public static final String _INS60mStr = "60";
	
	//P1, P2 
	public final static String _P00m = (char)0x0+"";
	public final static String _P100m = "00";
	public final static String _P200m = "00";
	public final static String _P01m  = (char)0x01+"";
	public final static String _P0Bm  = (char)0x0B+"";
	public final static String _P84m  = (char)0x84+"";
	public final static String _P9Fm  = (char)0x9F+"";
	public final static String _P07m  = (char)0x07+""; //JCB START POC TAG DFA101
	public final static String _P9Bm  = (char)0x9B+""; //POS Data Code Byte 1-3
	
	//TAG VALUE
	public final static byte tag9A[] ={(byte)0x9A};
	public final static byte tag9C[] ={(byte)0x9C};//P1=00 ,P2=00  DATA=9C
	public final static byte tag9F1C[] ={(byte)0x9F,(byte)0x1C};
	public final static byte tag9F02[] ={(byte)0x9F,(byte)0x02};
	public final static byte tag9F21[] ={(byte)0x9F,(byte)0x21};
	public final static byte tagDFA203[] ={(byte)0xDF,(byte)0xA2,(byte)0x03};
	public final static byte tagDFA204[] ={(byte)0xDF,(byte)0xA2,(byte)0x04};
	public final static byte tag9F53[] ={(byte)0x9F,(byte)0x53};//P1=00 ,P2=00  DATA=9F53
	public final static byte tag9F06[] ={(byte)0x9F,(byte)0x06};//P1=00 ,P2=00  DATA=9F06
	public final static byte tagC0[] = {(byte)0xC0} ;//P1=00 ,P2=01  DATA=C0
	public final static byte tag8A[] = {(byte)0x8A} ;//Operation Element Data - Auth Code
	public final static byte tag71[] = {(byte)0x71} ;//Operation Element Data - Issuer Scripts
	public final static byte tag91[] = {(byte)0x91} ;//Operation Element Data - Issuer Auth Data
	public final static byte tag01[] = {(byte)0x01} ;//P1=00 ,P2=E1  DATA=01
	public final static byte tag72[] = {(byte)0x72} ;//Operation Element Data - Template 2
	public final static byte tagDFA206[] ={(byte)0xDF,(byte)0xA2,(byte)0x06};//DF A2 06 Terminal Floor Limit
	public final static byte tagDFA207[] ={(byte)0xDF,(byte)0xA2,(byte)0x07};//DF A2 07 Contactless Transaction Limit
	public final static byte tagDFA208[] ={(byte)0xDF,(byte)0xA2,(byte)0x08};//DF A2 08 Contactless Floor Limit
	 
	/**
	 * Value bytes paired with tagDFA206 (six bytes) and tagDFA207 (two bytes).
	 */
	public final static byte[] tagDFA206Value = new byte[]{0x00,0x00,0x00,0x0D,0x00,0x00};
	public final static byte[] tagDFA207Value = new byte[]{0x04,0x00};
	public final static byte[] tagDFA301 = new byte[]{(byte)0xDF,(byte)0xA3,(byte)0x01};//DFA301 - Terminal ApplicationVersion Number for MasterCard
	public final static byte[] tagDFA302 = new byte[]{(byte)0xDF,(byte)0xA3,(byte)0x02};//DFA302 - Terminal Capabilities Visa
    public final static byte[] tagDFA303 = new byte[]{(byte)0xDF,(byte)0xA3,(byte)0x03};//DFA303 - Supported AIDs
    
	//Command Class
	public final static String BASE_CLASSm   = "00";
	/**
	 * Command class values are hex text, except P2PE_CLASSm, which is a one-character string.
	 * SYSTEM_CLASSm, ABORT_CLASS and RESET_CLASS all hold D0.
	 */
	public final static String SYSTEM_CLASSm = "D0";
	public final static String UI_CLASSm     = "D2";
	public final static String EMV_CLASSm    = "DE";
	public final static String P2PE_CLASSm    = (char)0xEE+"";
	
	public final static String P1_05m = "05";//Online Authorization
	public final static String P1_04m = "04";//Process CTLSs Common API
	public final static String P1_01m = "01";//start the ICC reading
	/**
	 * P1_80m, LCm and LEm are not final, so any code can assign them, and every later reader sees
	 * the new value.
	 */
	public static String P1_80m = (char)0x80+"";//ban card removal functions
	public static String LCm = (char)0x01+"";
	public static String LEm = (char)0xFC+""; 
	
	/**
	 * (byte)0x80 is -128; adding 1 gives -127, which as a byte is 0x81.
	 */
	public final static byte BER_TLV81 = (byte)0x80+1;
	
	//nad and PCB
	public final static String NADm = "01";
	public final static String PCBm = "00";
	
	//for all 
	public static final String ABORT_CLASS                      = "D0";
	public static final String RESET_CLASS                      = "D0";
	
	// for UI_CLASS 
	public static final String ENTER_KEY_PRESSED                = "0D";
	public static final String CANCEL_KEY_PRESSED               = "1B";
	public static final String NUM_KEY_PRESSED                  = "00";
	public static final String ARROW_KEY_PRESSED                = "82";
	
	//Contactless checking card class
	public static final String CONTACTLESS_TRANSACTION_TIMEOUT  = "FE";
	
	//BASE_CLASS
	public static final String _INSA0m             = "A0";
	//CTLS_CLASS
	public static final String CTLS_CLASSm                      = "C0";
	public static final String AUTH_CODE                        = "89";//get auth code
    
    //P1, P2, LE 
	public final static String _P20Dm = "0D";
	/**
	 * Same text as CTLS_CLASSm, so a comparison cannot tell the two apart.
	 */
	public final static String CTLS_HOST_DECISION = "C0";
}
