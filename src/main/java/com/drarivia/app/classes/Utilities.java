/*
 * Static helpers shared across the app: lookup tables filled once in the static initializer, a
 * two-way currency rate cache, duration and money formatting, and Volley calls to the backend.
 * Each request goes through the one static RequestQueue, and results reach callers in one of two
 * ways: passed straight to a listener interface, or wrapped in an event and posted on the shared
 * event bus. Every request except the rate request sets a single-attempt policy with a 7-second
 * timeout. addToLocalRates and putRate fill the rate table that getRate reads. Duration strings
 * are ISO-8601 periods, parsed with Joda-Time for comparing, measuring and display.
 */
package com.drarivia.app.classes;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.drarivia.app.R;
import com.drarivia.app.classes.events.BrowseCategoriesEvent;
import com.drarivia.app.classes.events.EventBusFactory;
import com.drarivia.app.classes.events.ItemStatusesEvent;
import com.drarivia.app.classes.events.RoverSuffixesEvent;
import com.drarivia.app.classes.events.WatchItemEvent;
import com.drarivia.app.classes.websocket.WsMessage;
import com.drarivia.app.interfaces.IGetImagesListener;
import com.drarivia.app.interfaces.IGetItemDescriptionListener;
import com.drarivia.app.interfaces.IGetItemFeedbackListener;
import com.drarivia.app.interfaces.IGetRatesListener;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static state and methods live here; the first use of any member runs the initializer, which
 * needs an application context for the request queue.
 */
public class Utilities {

    /**
     * Prints days, hours, minutes and seconds. Fields that are zero are left out along with their
     * separator, except that an all-zero period still prints "0s", which durationToString relies
     * on. Example: 1 day, 2 hours and 5 seconds print as "1d 2h 5s".
     */
    public static PeriodFormatter DurationFormatter;

    /**
     * Cache of the server's rover-suffix list. It stays null until getRoverSuffixes gets its first
     * successful response; after that, that method answers from the cache without sending a
     * request. Nothing here clears it.
     */
    public static LocaleRoverSuffix[] localeRoverSuffixes;

    /**
     * The one Volley queue that every request method here adds to. Volley delivers response and
     * error callbacks on the main thread by default, so the listener calls and event posts below
     * run there.
     */
    public static RequestQueue volleyRequestQueue;

    /**
     * UTC timestamp pattern with millisecond precision. The quoted Z is matched as literal text,
     * so the zone comes only from setTimeZone, never from the string.
     */
    static SimpleDateFormat simpleDateFormat;

    /**
     * Maps a locale key to the ISO 4217 code of that site's currency. The same 21 keys are used in
     * LocaleToName, LocaleToSiteId and ProgramToRotationId, so a key found in one is found in all
     * four.
     */
    public static HashMap<String, String> LocaleCurrency;
    public static HashMap<String, String> LocaleToName;
    /**
     * Site identifier per locale key, kept as a string so getCategories can append it to its query
     * unchanged.
     */
    public static HashMap<String, String> LocaleToSiteId;
    /**
     * Rotation identifier per locale key; several keys share the same value.
     */
    public static HashMap<String, String> ProgramToRotationId;

    /**
     * Currency code to short symbol text. This map overlaps currencyToLocale, but neither contains
     * the other: NGN and JMD have a symbol but no locale, and BYN and TRY have a locale but no
     * symbol.
     */
    public static HashMap<String, String> currenciesWithSymbols;
    /**
     * Currency code to the locale whose number conventions apply to it. EUR uses German
     * formatting, so its grouping and decimal marks follow that locale for every euro amount.
     */
    public static HashMap<String, Locale> currencyToLocale;

    /**
     * Upper-case two-letter country code to currency code. Keys use the same upper-case form that
     * getUserCountry returns, so its result can be looked up directly. Many countries share a
     * currency; for example, both FR and DE map to EUR.
     */
    public static HashMap<String, String> countryToCurrency;

    static {
        // Locale.US keeps the digits and separators ASCII whatever the device language is, so
        // formatted and parsed text stays stable.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        LocaleCurrency = new HashMap<>();
        LocaleCurrency.put("EBAY-AT", "EUR");
        LocaleCurrency.put("EBAY-AU", "AUD");
        LocaleCurrency.put("EBAY-CH", "CHF");
        LocaleCurrency.put("EBAY-DE", "EUR");
        LocaleCurrency.put("EBAY-ENCA", "CAD");
        LocaleCurrency.put("EBAY-ES", "EUR");
        LocaleCurrency.put("EBAY-FR", "EUR");
        LocaleCurrency.put("EBAY-FRBE", "EUR");
        LocaleCurrency.put("EBAY-FRCA", "CAD");
        LocaleCurrency.put("EBAY-GB", "GBP");
        LocaleCurrency.put("EBAY-HK", "HKD");
        LocaleCurrency.put("EBAY-IE", "EUR");
        LocaleCurrency.put("EBAY-IT", "EUR");
        LocaleCurrency.put("EBAY-MOTOR", "USD");
        LocaleCurrency.put("EBAY-MY", "MYR");
        LocaleCurrency.put("EBAY-NL", "EUR");
        LocaleCurrency.put("EBAY-NLBE", "EUR");
        LocaleCurrency.put("EBAY-PH", "PHP");
        LocaleCurrency.put("EBAY-PL", "PLN");
        LocaleCurrency.put("EBAY-SG", "SGD");
        LocaleCurrency.put("EBAY-US", "USD");

        LocaleToName = new HashMap<>();
        LocaleToName.put("EBAY-AT", "eBay Austria");
        LocaleToName.put("EBAY-AU", "eBay Australia");
        LocaleToName.put("EBAY-CH", "eBay Switzerland");
        LocaleToName.put("EBAY-DE", "eBay Germany");
        LocaleToName.put("EBAY-ENCA", "eBay Canada (English)");
        LocaleToName.put("EBAY-ES", "eBay Spain");
        LocaleToName.put("EBAY-FR", "eBay France");
        LocaleToName.put("EBAY-FRBE", "eBay Belgium (French)");
        LocaleToName.put("EBAY-FRCA", "eBay Canada (French)");
        LocaleToName.put("EBAY-GB", "eBay UK");
        LocaleToName.put("EBAY-HK", "eBay Hong Kong");
        LocaleToName.put("EBAY-IE", "eBay Ireland");
        LocaleToName.put("EBAY-IT", "eBay Italy");
        LocaleToName.put("EBAY-MOTOR", "eBay Motors");
        LocaleToName.put("EBAY-MY", "eBay Malaysia");
        LocaleToName.put("EBAY-NL", "eBay Netherlands");
        LocaleToName.put("EBAY-NLBE", "eBay Belgium (Dutch)");
        LocaleToName.put("EBAY-PH", "eBay Philippines");
        LocaleToName.put("EBAY-PL", "eBay Poland");
        LocaleToName.put("EBAY-SG", "eBay Singapore");
        LocaleToName.put("EBAY-US", "eBay United States");

        LocaleToSiteId = new HashMap<>();
        LocaleToSiteId.put("EBAY-AT", "16");
        LocaleToSiteId.put("EBAY-AU", "15");
        LocaleToSiteId.put("EBAY-CH", "193");
        LocaleToSiteId.put("EBAY-DE", "77");
        LocaleToSiteId.put("EBAY-ENCA", "2");
        LocaleToSiteId.put("EBAY-ES", "186");
        LocaleToSiteId.put("EBAY-FR", "71");
        LocaleToSiteId.put("EBAY-FRBE", "23");
        LocaleToSiteId.put("EBAY-FRCA", "210");
        LocaleToSiteId.put("EBAY-GB", "3");
        LocaleToSiteId.put("EBAY-HK", "201");
        LocaleToSiteId.put("EBAY-IE", "205");
        LocaleToSiteId.put("EBAY-IT", "101");
        LocaleToSiteId.put("EBAY-MOTOR", "100");
        LocaleToSiteId.put("EBAY-MY", "207");
        LocaleToSiteId.put("EBAY-NL", "146");
        LocaleToSiteId.put("EBAY-NLBE", "123");
        LocaleToSiteId.put("EBAY-PH", "211");
        LocaleToSiteId.put("EBAY-PL", "212");
        LocaleToSiteId.put("EBAY-SG", "216");
        LocaleToSiteId.put("EBAY-US", "0");
    
        currenciesWithSymbols = new HashMap<>();
        currenciesWithSymbols.put("USD", "$");
        currenciesWithSymbols.put("GBP", "£");
        currenciesWithSymbols.put("EUR", "€");
        currenciesWithSymbols.put("ILS", "₪");
        currenciesWithSymbols.put("JPY", "¥");
        currenciesWithSymbols.put("RUB", "руб.");
        currenciesWithSymbols.put("THB", "฿");
        currenciesWithSymbols.put("NGN", "₦");
        currenciesWithSymbols.put("PYG", "₲");
        currenciesWithSymbols.put("PHP", "₱");
        currenciesWithSymbols.put("BGN", "лв");
        currenciesWithSymbols.put("PLN", "zł");
        currenciesWithSymbols.put("AUD", "AU $");
        currenciesWithSymbols.put("CAD", "C $");
        currenciesWithSymbols.put("BRL", "R$");
        currenciesWithSymbols.put("CNY", "元");
        currenciesWithSymbols.put("CZK", "Kč");
        currenciesWithSymbols.put("JMD", "J$");
        currenciesWithSymbols.put("INR", "₹");

        currencyToLocale = new HashMap<>();
        currencyToLocale.put("USD", new Locale("en", "US"));
        currencyToLocale.put("GBP", new Locale("en", "GB"));
        currencyToLocale.put("EUR", new Locale("de", "DE"));
        currencyToLocale.put("ILS", new Locale("en", "IL"));
        currencyToLocale.put("JPY", new Locale("ja", "JP"));
        currencyToLocale.put("RUB", new Locale("ru", "RU"));
        currencyToLocale.put("THB", new Locale("th", "TH"));
        currencyToLocale.put("PYG", new Locale("es", "PY"));
        currencyToLocale.put("PHP", new Locale("en", "PH"));
        currencyToLocale.put("BGN", new Locale("bg", "BG"));
        currencyToLocale.put("PLN", new Locale("pl", "PL"));
        currencyToLocale.put("AUD", new Locale("en", "AU"));
        currencyToLocale.put("CAD", new Locale("en", "CA"));
        currencyToLocale.put("BRL", new Locale("pt", "BR"));
        currencyToLocale.put("CNY", new Locale("zh", "CN"));
        currencyToLocale.put("CZK", new Locale("cs", "CZ"));
        currencyToLocale.put("INR", new Locale("hi", "IN"));
        currencyToLocale.put("BYN", new Locale("be", "BY"));
        currencyToLocale.put("TRY", new Locale("tr", "TR"));
        currencyToLocale.put("RON", new Locale("ro", "RO"));
        currencyToLocale.put("NOK", new Locale("no", "NO"));
        currencyToLocale.put("ISK", new Locale("is", "IS"));
        currencyToLocale.put("HUF", new Locale("hu", "HU"));
        currencyToLocale.put("EEK", new Locale("et", "EE"));
        currencyToLocale.put("HRK", new Locale("hr", "HR"));
        currencyToLocale.put("SEK", new Locale("sv", "SE"));
        currencyToLocale.put("UAH", new Locale("uk", "UA"));
        currencyToLocale.put("ANG", new Locale("nl", "NL"));

        ProgramToRotationId = new HashMap<>();
        ProgramToRotationId.put("EBAY-AT", "5221-53469-19255-0");
        ProgramToRotationId.put("EBAY-AU", "705-53470-19255-0");
        ProgramToRotationId.put("EBAY-CH", "5222-53480-19255-0");
        ProgramToRotationId.put("EBAY-DE", "707-53477-19255-0");
        ProgramToRotationId.put("EBAY-ENCA", "706-53473-19255-0");
        ProgramToRotationId.put("EBAY-ES", "1185-53479-19255-0");
        ProgramToRotationId.put("EBAY-FR", "709-53476-19255-0");
        ProgramToRotationId.put("EBAY-FRBE", "1553-53471-19255-0");
        ProgramToRotationId.put("EBAY-FRCA", "706-53473-19255-0");
        ProgramToRotationId.put("EBAY-GB", "710-53481-19255-0");
        ProgramToRotationId.put("EBAY-HK", "711-53200-19255-0");
        ProgramToRotationId.put("EBAY-IE", "5282-53468-19255-0");
        ProgramToRotationId.put("EBAY-IT", "724-53478-19255-0");
        ProgramToRotationId.put("EBAY-MOTOR", "711-53200-19255-0");
        ProgramToRotationId.put("EBAY-MY", "711-53200-19255-0");
        ProgramToRotationId.put("EBAY-NL", "1346-53482-19255-0");
        ProgramToRotationId.put("EBAY-NLBE", "1553-53471-19255-0");
        ProgramToRotationId.put("EBAY-PH", "711-53200-19255-0");
        ProgramToRotationId.put("EBAY-PL", "711-53200-19255-0");
        ProgramToRotationId.put("EBAY-SG", "711-53200-19255-0");
        ProgramToRotationId.put("EBAY-US", "711-53200-19255-0");

        countryToCurrency = new HashMap<>();
        countryToCurrency.put("BD", "BDT");
        countryToCurrency.put("BE", "EUR");
        countryToCurrency.put("BF", "XOF");
        countryToCurrency.put("BG", "BGN");
        countryToCurrency.put("BA", "BAM");
        countryToCurrency.put("BB", "BBD");
        countryToCurrency.put("WF", "XPF");
        countryToCurrency.put("BL", "EUR");
        countryToCurrency.put("BM", "BMD");
        countryToCurrency.put("BN", "BND");
        countryToCurrency.put("BO", "BOB");
        countryToCurrency.put("BH", "BHD");
        countryToCurrency.put("BI", "BIF");
        countryToCurrency.put("BJ", "XOF");
        countryToCurrency.put("BT", "BTN");
        countryToCurrency.put("JM", "JMD");
        countryToCurrency.put("BV", "NOK");
        countryToCurrency.put("BW", "BWP");
        countryToCurrency.put("WS", "WST");
        countryToCurrency.put("BQ", "USD");
        countryToCurrency.put("BR", "BRL");
        countryToCurrency.put("BS", "BSD");
        countryToCurrency.put("JE", "GBP");
        countryToCurrency.put("BY", "BYN");
        countryToCurrency.put("BZ", "BZD");
        countryToCurrency.put("RU", "RUB");
        countryToCurrency.put("RW", "RWF");
        countryToCurrency.put("RS", "RSD");
        countryToCurrency.put("TL", "USD");
        countryToCurrency.put("RE", "EUR");
        countryToCurrency.put("TM", "TMT");
        countryToCurrency.put("TJ", "TJS");
        countryToCurrency.put("RO", "RON");
        countryToCurrency.put("TK", "NZD");
        countryToCurrency.put("GW", "XOF");
        countryToCurrency.put("GU", "USD");
        countryToCurrency.put("GT", "GTQ");
        countryToCurrency.put("GS", "GBP");
        countryToCurrency.put("GR", "EUR");
        countryToCurrency.put("GQ", "XAF");
        countryToCurrency.put("GP", "EUR");
        countryToCurrency.put("JP", "JPY");
        countryToCurrency.put("GY", "GYD");
        countryToCurrency.put("GG", "GBP");
        countryToCurrency.put("GF", "EUR");
        countryToCurrency.put("GE", "GEL");
        countryToCurrency.put("GD", "XCD");
        countryToCurrency.put("GB", "GBP");
        countryToCurrency.put("GA", "XAF");
        countryToCurrency.put("SV", "USD");
        countryToCurrency.put("GN", "GNF");
        countryToCurrency.put("GM", "GMD");
        countryToCurrency.put("GL", "DKK");
        countryToCurrency.put("GI", "GIP");
        countryToCurrency.put("GH", "GHS");
        countryToCurrency.put("OM", "OMR");
        countryToCurrency.put("TN", "TND");
        countryToCurrency.put("JO", "JOD");
        countryToCurrency.put("HR", "HRK");
        countryToCurrency.put("HT", "HTG");
        countryToCurrency.put("HU", "HUF");
        countryToCurrency.put("HK", "HKD");
        countryToCurrency.put("HN", "HNL");
        countryToCurrency.put("HM", "AUD");
        countryToCurrency.put("VE", "VEF");
        countryToCurrency.put("PR", "USD");
        countryToCurrency.put("PS", "ILS");
        countryToCurrency.put("PW", "USD");
        countryToCurrency.put("PT", "EUR");
        countryToCurrency.put("SJ", "NOK");
        countryToCurrency.put("PY", "PYG");
        countryToCurrency.put("IQ", "IQD");
        countryToCurrency.put("PA", "PAB");
        countryToCurrency.put("PF", "XPF");
        countryToCurrency.put("PG", "PGK");
        countryToCurrency.put("PE", "PEN");
        countryToCurrency.put("PK", "PKR");
        countryToCurrency.put("PH", "PHP");
        countryToCurrency.put("PN", "NZD");
        countryToCurrency.put("PL", "PLN");
        countryToCurrency.put("PM", "EUR");
        countryToCurrency.put("ZM", "ZMW");
        countryToCurrency.put("EH", "MAD");
        countryToCurrency.put("EE", "EUR");
        countryToCurrency.put("EG", "EGP");
        countryToCurrency.put("ZA", "ZAR");
        countryToCurrency.put("EC", "USD");
        countryToCurrency.put("IT", "EUR");
        countryToCurrency.put("VN", "VND");
        countryToCurrency.put("SB", "SBD");
        countryToCurrency.put("ET", "ETB");
        countryToCurrency.put("SO", "SOS");
        countryToCurrency.put("ZW", "ZWL");
        countryToCurrency.put("SA", "SAR");
        countryToCurrency.put("ES", "EUR");
        countryToCurrency.put("ER", "ERN");
        countryToCurrency.put("ME", "EUR");
        countryToCurrency.put("MD", "MDL");
        countryToCurrency.put("MG", "MGA");
        countryToCurrency.put("MF", "EUR");
        countryToCurrency.put("MA", "MAD");
        countryToCurrency.put("MC", "EUR");
        countryToCurrency.put("UZ", "UZS");
        countryToCurrency.put("MM", "MMK");
        countryToCurrency.put("ML", "XOF");
        countryToCurrency.put("MO", "MOP");
        countryToCurrency.put("MN", "MNT");
        countryToCurrency.put("MH", "USD");
        countryToCurrency.put("MK", "MKD");
        countryToCurrency.put("MU", "MUR");
        countryToCurrency.put("MT", "EUR");
        countryToCurrency.put("MW", "MWK");
        countryToCurrency.put("MV", "MVR");
        countryToCurrency.put("MQ", "EUR");
        countryToCurrency.put("MP", "USD");
        countryToCurrency.put("MS", "XCD");
        countryToCurrency.put("MR", "MRO");
        countryToCurrency.put("IM", "GBP");
        countryToCurrency.put("UG", "UGX");
        countryToCurrency.put("TZ", "TZS");
        countryToCurrency.put("MY", "MYR");
        countryToCurrency.put("MX", "MXN");
        countryToCurrency.put("IL", "ILS");
        countryToCurrency.put("FR", "EUR");
        countryToCurrency.put("IO", "USD");
        countryToCurrency.put("SH", "SHP");
        countryToCurrency.put("FI", "EUR");
        countryToCurrency.put("FJ", "FJD");
        countryToCurrency.put("FK", "FKP");
        countryToCurrency.put("FM", "USD");
        countryToCurrency.put("FO", "DKK");
        countryToCurrency.put("NI", "NIO");
        countryToCurrency.put("NL", "EUR");
        countryToCurrency.put("NO", "NOK");
        countryToCurrency.put("NA", "NAD");
        countryToCurrency.put("VU", "VUV");
        countryToCurrency.put("NC", "XPF");
        countryToCurrency.put("NE", "XOF");
        countryToCurrency.put("NF", "AUD");
        countryToCurrency.put("NG", "NGN");
        countryToCurrency.put("NZ", "NZD");
        countryToCurrency.put("NP", "NPR");
        countryToCurrency.put("NR", "AUD");
        countryToCurrency.put("NU", "NZD");
        countryToCurrency.put("CK", "NZD");
        countryToCurrency.put("XK", "EUR");
        countryToCurrency.put("CI", "XOF");
        countryToCurrency.put("CH", "CHF");
        countryToCurrency.put("CO", "COP");
        countryToCurrency.put("CN", "CNY");
        countryToCurrency.put("CM", "XAF");
        countryToCurrency.put("CL", "CLP");
        countryToCurrency.put("CC", "AUD");
        countryToCurrency.put("CA", "CAD");
        countryToCurrency.put("CG", "XAF");
        countryToCurrency.put("CF", "XAF");
        countryToCurrency.put("CD", "CDF");
        countryToCurrency.put("CZ", "CZK");
        countryToCurrency.put("CY", "EUR");
        countryToCurrency.put("CX", "AUD");
        countryToCurrency.put("CR", "CRC");
        countryToCurrency.put("CW", "ANG");
        countryToCurrency.put("CV", "CVE");
        countryToCurrency.put("CU", "CUP");
        countryToCurrency.put("SZ", "SZL");
        countryToCurrency.put("SY", "SYP");
        countryToCurrency.put("SX", "ANG");
        countryToCurrency.put("KG", "KGS");
        countryToCurrency.put("KE", "KES");
        countryToCurrency.put("SS", "SSP");
        countryToCurrency.put("SR", "SRD");
        countryToCurrency.put("KI", "AUD");
        countryToCurrency.put("KH", "KHR");
        countryToCurrency.put("KN", "XCD");
        countryToCurrency.put("KM", "KMF");
        countryToCurrency.put("ST", "STD");
        countryToCurrency.put("SK", "EUR");
        countryToCurrency.put("KR", "KRW");
        countryToCurrency.put("SI", "EUR");
        countryToCurrency.put("KP", "KPW");
        countryToCurrency.put("KW", "KWD");
        countryToCurrency.put("SN", "XOF");
        countryToCurrency.put("SM", "EUR");
        countryToCurrency.put("SL", "SLL");
        countryToCurrency.put("SC", "SCR");
        countryToCurrency.put("KZ", "KZT");
        countryToCurrency.put("KY", "KYD");
        countryToCurrency.put("SG", "SGD");
        countryToCurrency.put("SE", "SEK");
        countryToCurrency.put("SD", "SDG");
        countryToCurrency.put("DO", "DOP");
        countryToCurrency.put("DM", "XCD");
        countryToCurrency.put("DJ", "DJF");
        countryToCurrency.put("DK", "DKK");
        countryToCurrency.put("VG", "USD");
        countryToCurrency.put("DE", "EUR");
        countryToCurrency.put("YE", "YER");
        countryToCurrency.put("DZ", "DZD");
        countryToCurrency.put("US", "USD");
        countryToCurrency.put("UY", "UYU");
        countryToCurrency.put("YT", "EUR");
        countryToCurrency.put("UM", "USD");
        countryToCurrency.put("LB", "LBP");
        countryToCurrency.put("LC", "XCD");
        countryToCurrency.put("LA", "LAK");
        countryToCurrency.put("TV", "AUD");
        countryToCurrency.put("TW", "TWD");
        countryToCurrency.put("TT", "TTD");
        countryToCurrency.put("TR", "TRY");
        countryToCurrency.put("LK", "LKR");
        countryToCurrency.put("LI", "CHF");
        countryToCurrency.put("LV", "EUR");
        countryToCurrency.put("TO", "TOP");
        countryToCurrency.put("LT", "EUR");
        countryToCurrency.put("LU", "EUR");
        countryToCurrency.put("LR", "LRD");
        countryToCurrency.put("LS", "LSL");
        countryToCurrency.put("TH", "THB");
        countryToCurrency.put("TF", "EUR");
        countryToCurrency.put("TG", "XOF");
        countryToCurrency.put("TD", "XAF");
        countryToCurrency.put("TC", "USD");
        countryToCurrency.put("LY", "LYD");
        countryToCurrency.put("VA", "EUR");
        countryToCurrency.put("VC", "XCD");
        countryToCurrency.put("AE", "AED");
        countryToCurrency.put("AD", "EUR");
        countryToCurrency.put("AG", "XCD");
        countryToCurrency.put("AF", "AFN");
        countryToCurrency.put("AI", "XCD");
        countryToCurrency.put("VI", "USD");
        countryToCurrency.put("IS", "ISK");
        countryToCurrency.put("IR", "IRR");
        countryToCurrency.put("AM", "AMD");
        countryToCurrency.put("AL", "ALL");
        countryToCurrency.put("AO", "AOA");
        countryToCurrency.put("AQ", "");
        countryToCurrency.put("AS", "USD");
        countryToCurrency.put("AR", "ARS");
        countryToCurrency.put("AU", "AUD");
        countryToCurrency.put("AT", "EUR");
        countryToCurrency.put("AW", "AWG");
        countryToCurrency.put("IN", "INR");
        countryToCurrency.put("AX", "EUR");
        countryToCurrency.put("AZ", "AZN");
        countryToCurrency.put("IE", "EUR");
        countryToCurrency.put("ID", "IDR");
        countryToCurrency.put("UA", "UAH");
        countryToCurrency.put("QA", "QAR");
        countryToCurrency.put("MZ", "MZN");

        // Fields print in the order given. A separator is written only between two fields that
        // both print, so gaps such as a missing hour never leave a double space.
        DurationFormatter = new PeriodFormatterBuilder()
               .appendDays()
               .appendSuffix("d")
               .appendSeparator(" ")
               .appendHours()
               .appendSuffix("h")
               .appendSeparator(" ")
               .appendMinutes()
               .appendSuffix("m")
               .appendSeparator(" ")
               .appendSeconds()
               .appendSuffix("s")
               .toFormatter();

        // The queue is built during class initialisation, so Utilities must not be touched before
        // DrariViaApplication.getContext() can supply a context.
        volleyRequestQueue = Volley.newRequestQueue(DrariViaApplication.getContext());
    }

    /**
     * Two-level rate table. The outer key is the currency converted from, the inner key is the
     * currency converted to, and the value is the multiplier. addToLocalRates and putRate fill it
     * and getRate reads it. Entries are overwritten but never removed.
     */
    private static final HashMap<String, HashMap<String, Double>> mRates = new HashMap<>();

    /**
     * Expects an object with a "base" code and a "rates" object mapping codes to numbers. Each
     * rate is stored together with its reciprocal, so getRate works in both directions. Example:
     * base USD with rates {EUR: 0.8} stores USD→EUR as 0.8 and EUR→USD as 1.25. Rates between two
     * non-base codes are not derived. A null argument changes nothing.
     */
    static void addToLocalRates(JSONObject jsonRates) {
        if (jsonRates != null) {
            String base = jsonRates.optString("base");
            JSONObject rates = jsonRates.optJSONObject("rates");
            Iterator<String> keys = rates.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // getDouble throws for a value that is not numeric. The catch skips only that
                    // key, and the loop goes on with the rest.
                    double rate = rates.getDouble(key);
                    putRate(base, key, rate);
                    putRate(key, base, 1 / rate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The inner map for a base is created on first use. A later call for the same pair replaces
     * the earlier rate.
     */
    public static void putRate(String base, String target, double rate) {
        if (!mRates.containsKey(base)) mRates.put(base, new HashMap<>());
        mRates.get(base).put(target, rate);
    }

    /**
     * Only direct pairs are looked up. The same code on both sides, an unknown base, or an unknown
     * target all return 1, so a missing rate looks the same as an equal one. Example: after the
     * USD table above, getRate("EUR","USD") is 1.25, but getRate("EUR","GBP") is 1 unless that
     * pair was stored. base must be non-null because equals is called on it.
     */
    public static double getRate(String base, String target) {
        if (!base.equals(target) && mRates.containsKey(base) && mRates.get(base).containsKey(target)) {
            return mRates.get(base).get(target);
        } else {
            return 1;
        }
    }

    /**
     * Fetches the image list for an item. The JSON array from the response is handed unchanged to
     * the listener. The item ID is URL-encoded before it goes into the query.
     */
    public static void getImages(String itemId, IGetImagesListener callBackClass) {
        try {
            String sURL = Constants.BACKEND_URL + "/images?itemId=" + URLEncoder.encode(itemId, "UTF-8");
            JsonArrayRequest arrayRequest = new JsonArrayRequest(Request.Method.GET, sURL, "", callBackClass::onGetImagesProcessed, volleyError -> {

            });

            // A 7000 ms timeout with zero retries means each request is tried once. With no
            // retries, the backoff multiplier has no effect. The other request methods here use
            // this same policy.
            arrayRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // add returns at once. The listener runs later, after getImages has already returned
            // to its caller.
            volleyRequestQueue.add(arrayRequest);
        } catch (Exception e) {
            // Exceptions raised while building the URL or the request end here, for example from a
            // null item ID in URLEncoder. In that case nothing is queued and the listener is never
            // called.
            e.printStackTrace();
        }
    }

    /**
     * Fetches feedback for one item and seller. The whole response object goes to the listener as
     * it arrived.
     */
    public static void getItemFeedback(String itemId, String sellerName, IGetItemFeedbackListener callBackClass) {
        try {
            String sURL = Constants.BACKEND_URL + "/item-feedback?itemId=" + URLEncoder.encode(itemId, "UTF-8") + "&sellerName=" + sellerName;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, sURL, "", callBackClass::onGotItemFeedback, volleyError -> {

            });

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            volleyRequestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by the watch entry's own _id, not by the marketplace item ID. The event is posted
     * only after the server answers, and it carries the ID the server returns in "data".
     */
    public static void removeWatchedItem(WatchedItem item){
        try {
            String sURL = Constants.BACKEND_URL + "/watchlist?watchedItemId=" + URLEncoder.encode(item.get_id(), "UTF-8");
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, sURL, "", response -> {
                try {
                    // The org.json response is re-read as a Jackson tree. The text of its "data"
                    // field becomes the removed ID that subscribers receive.
                    JsonNode rootNode = WsMessage.objectMapper.readTree(response.toString());

                    WatchItemEvent watchItemEvent = new WatchItemEvent();
                    watchItemEvent.setWasRemoved(true);
                    watchItemEvent.setItemId(rootNode.get("data").asText());

                    EventBusFactory.getEventBus().post(watchItemEvent);
                }catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }, volleyError -> {

            });

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            volleyRequestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item is serialized with the shared Jackson mapper and then rebuilt as an org.json
     * object, because JsonObjectRequest takes its body in that form. The response's "data" field
     * holds the new entry's ID, and that ID is written back into this same item before the event
     * is posted.
     */
    public static void addWatchedItem(WatchedItem item){
        try {
            JSONObject jsonItem = new JSONObject(WsMessage.objectMapper.writeValueAsString(item));

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.BACKEND_URL + "/watchlist", jsonItem, response -> {
                try {
                    JsonNode rootNode = WsMessage.objectMapper.readTree(response.toString());

                    WatchItemEvent watchItemEvent = new WatchItemEvent();
                    watchItemEvent.setWasAdded(true);
                    // This changes the caller's WatchedItem object inside the response callback.
                    // Code that kept a reference sees the new ID only once this line has run.
                    item.set_id(rootNode.get("data").asText());
                    watchItemEvent.setItem(item);
                    watchItemEvent.setItemId(item.get_id());
                    EventBusFactory.getEventBus().post(watchItemEvent);
                }catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }, volleyError -> {

            });

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            volleyRequestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the "description" string reaches the listener. If that key is missing, getString
     * throws, the catch takes it, and the listener is not called.
     */
    public static void getItemDescription(String itemId, IGetItemDescriptionListener callBackClass) {
        try {
            String sURL = Constants.BACKEND_URL + "/item-description?itemId=" + URLEncoder.encode(itemId, "UTF-8");
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, sURL, "", response -> {
                try {
                    callBackClass.onGotItemDescription(response.getString("description"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, volleyError -> {

            });

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            volleyRequestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The backend is asked to convert an amount of 1, so the response describes the rate for one
     * unit of from. No retry policy is set here, so Volley's default policy applies instead of the
     * single 7-second attempt used elsewhere. The full response object goes to the listener.
     */
    public static void getRateFromServerVolley(String from, String to, IGetRatesListener callBackClass){
        String url = Constants.BACKEND_URL + "/convert?amount=1&from=" + from + "&to=" + to;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, "", callBackClass::onGetRatesProcessed, error -> {
        });

        volleyRequestQueue.add(jsonObjectRequest);
    }

    /**
     * When the cache is filled, the event is posted synchronously, before this method returns.
     * Otherwise a request is sent, and the event follows once the response arrives. If two calls
     * come before the first response, both send requests, and the response that arrives last sets
     * the cache.
     */
    public static void getRoverSuffixes() {
        if(localeRoverSuffixes != null){
            RoverSuffixesEvent roverSuffixesEvent = new RoverSuffixesEvent();
            roverSuffixesEvent.localeRoverSuffixes = localeRoverSuffixes;
            EventBusFactory.getEventBus().post(roverSuffixesEvent);
        } else {
            JsonArrayRequest getAllRoverSuffixesRequest = new JsonArrayRequest(Request.Method.GET, Constants.BACKEND_URL + "/get-all-rover-suffixes", "", response -> {
                try {
                    RoverSuffixesEvent roverSuffixesEvent = new RoverSuffixesEvent();

                    JsonNode rootNode = WsMessage.objectMapper.readTree(response.toString());
                    // Jackson maps the array tree onto LocaleRoverSuffix objects. A shape mismatch
                    // throws a JsonProcessingException subtype, so the cache stays unset and no
                    // event is posted.
                    roverSuffixesEvent.localeRoverSuffixes = WsMessage.objectMapper.treeToValue(rootNode, LocaleRoverSuffix[].class);
                    // The cache is set before the post, so a subscriber that calls
                    // getRoverSuffixes again while handling this event takes the cached branch.
                    localeRoverSuffixes = roverSuffixesEvent.localeRoverSuffixes;

                    EventBusFactory.getEventBus().post(roverSuffixesEvent);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }, volleyError -> {

            });

            getAllRoverSuffixesRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            volleyRequestQueue.add(getAllRoverSuffixesRequest);
        }
    }

    /**
     * Parses an ISO-8601 period and measures it by adding it to the current instant. Calendar
     * fields therefore take their real length at this moment; for example, "P1M" depends on the
     * current month. Example: "PT1M5S" gives 65,000. Null or empty input gives 0, text that cannot
     * be parsed makes Period.parse throw, and a negative field gives a negative result.
     */
    public static long durationToMillis(String duration){
        if(duration == null || duration.isEmpty()){
            return 0;
        }

        Period period = Period.parse(duration);

        DateTime now = new DateTime();
        return now.plus(period).getMillis() - now.getMillis();
    }

    /**
     * Each string is parsed by Joda as an ISO-8601 instant, and the result is negative, zero or
     * positive in the usual compareTo sense. Text that cannot be parsed throws
     * IllegalArgumentException. Joda treats a null argument as the current time.
     */
    public static int compareDates(String first, String second){
        DateTime firstDate = new DateTime(first);
        DateTime secondDate = new DateTime(second);

        return firstDate.compareTo(secondDate);
    }

    /**
     * Sorts shorter durations first and puts negative durations last. first is checked for a
     * negative value before second. Examples: ("PT10S","PT5S") gives 1; ("PT-5S","PT1H") gives 1;
     * ("PT1H","PT-5S") gives -1. Null or empty counts as 0 ms, so it sorts before any positive
     * duration.
     */
    public static int compareDurations(String first, String second){
        long firstMillis = durationToMillis(first);
        long secondMillis = durationToMillis(second);
        if(firstMillis < 0){
            return 1;
        }
        if(secondMillis < 0)
        {
            return -1;
        }
        if(firstMillis < secondMillis){
            return -1;
        }
        else if(firstMillis > secondMillis){
            return 1;
        } else{
            return 0;
        }
    }

    /**
     * Splits the value into whole minutes and the seconds left over. Minutes never roll into
     * hours, and leftover milliseconds are dropped. Examples: 125,900 ms gives "2m 5s"; 3,725,000
     * ms gives "62m 5s".
     */
    public static String millisToString(long millis){
        return String.format("%dm %ds",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Null or empty input gives an empty string, not the "ended" text. A zero result, or one under
     * a second, prints as "0s" and is replaced by the localized "ended" string. Example: "PT0.5S"
     * normalizes to 0 seconds plus 500 ms, the milliseconds are not printed, and the result is
     * "ended".
     */
    public static String durationToString(String duration){
        if(duration == null || duration.isEmpty()){
            return "";
        }

        // Normalizing into days, hours, minutes and seconds turns an overflow into larger units
        // before printing. Examples: "PT90M" prints as "1h 30m", and "P1W" prints as "7d", because
        // this period type has no weeks field.
        Period period = Period.parse(duration).normalizedStandard(PeriodType.dayTime());

        String timeLeft = DurationFormatter.print(period);
        if(timeLeft.equals("0s")){
            // The string resource is looked up through the application context, so its language
            // follows the current configuration.
            timeLeft = DrariViaApplication.getContext().getResources().getString(R.string.ended);
        }

        return timeLeft;
    }


    /**
     * Turns each request into an object with itemId and localeCurrency, and posts one array to the
     * backend. The response array is mapped onto the status type and posted as a single event.
     * Exceptions thrown outside the per-entry catch, such as from a null array passed to
     * Arrays.stream, end at the outer catch, and nothing is sent.
     */
    public static void getItemStatuses(WatchedItemStatusRequest[] statusesToCheck) {
        try {
            JSONArray statusesToCheckJson = new JSONArray();
            Arrays.stream(statusesToCheck).forEach(watchedItemStatusRequest -> {
                JSONObject watchedItemStatusJson = new JSONObject();
                try {
                    watchedItemStatusJson.put("itemId", watchedItemStatusRequest.itemId);
                    watchedItemStatusJson.put("localeCurrency", watchedItemStatusRequest.localeCurrency);

                    // The object is appended only after both puts succeed, so a failed entry is
                    // dropped rather than left half filled.
                    statusesToCheckJson.put(watchedItemStatusJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });


            // With no entries to check, no request is sent and no event is posted; subscribers
            // hear nothing for an empty batch.
            if (statusesToCheckJson.length() > 0) {
                JsonArrayRequest itemStatusRequest = new JsonArrayRequest(Request.Method.POST, Constants.BACKEND_URL + "/item-status", statusesToCheckJson, response -> {
                    try {
                        ItemStatusesEvent itemStatusesEvent = new ItemStatusesEvent();

                        JsonNode rootNode = WsMessage.objectMapper.readTree(response.toString());
                        itemStatusesEvent.statuses = WsMessage.objectMapper.treeToValue(rootNode, EbayItemStatus[].class);

                        EventBusFactory.getEventBus().post(itemStatusesEvent);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                }, error -> {

                });

                itemStatusRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                volleyRequestQueue.add(itemStatusRequest);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the children of categoryId for the site that matches the user's preferred locale.
     * The entries are read from data.CategoryArray.Category in the response, turned into Category
     * objects in order, and posted in one event.
     */
    public static void getCategories(String categoryId) {
        // A new list is created on each call and captured by the response lambda, so each event
        // gets its own list.
        ArrayList<Category> categories = new ArrayList<>();

        try {
            String sURL = Constants.BACKEND_URL + "/categories?categoryId=" + categoryId+"&siteId="+LocaleToSiteId.get(DrariViaManager.getInstance().getPreferredLocale());

            JsonObjectRequest getCategoriesRequest = new JsonObjectRequest(Request.Method.GET, sURL, "", response -> {
                try {
                    BrowseCategoriesEvent browseCategoryEvent = new BrowseCategoriesEvent();
                    // optJSONObject and optJSONArray return null when a key is missing. A missing
                    // level then fails on the next call in the chain; the catch below takes it,
                    // and no event is posted.
                    JSONArray resultCategories = response.optJSONObject("data").optJSONObject("CategoryArray").optJSONArray("Category");

                    for (int i = 0; i < resultCategories.length(); i++) {
                        JSONObject curJsonCategory = resultCategories.optJSONObject(i);
                        String catId = curJsonCategory.optString("CategoryID");
                        String catName = curJsonCategory.optString("CategoryName");
                        boolean catIsLeaf = curJsonCategory.optBoolean("LeafCategory");
                        int catLevel = curJsonCategory.optInt("CategoryLevel");

                        Category curCategory = new Category();
                        curCategory.setId(catId);
                        // Entries whose ID is "-1" are left out of the list.
                        if(curCategory.getId().equals("-1")){
                            continue;
                        }
                        curCategory.setName(catName);
                        curCategory.setIsLeaf(catIsLeaf);
                        curCategory.setLevel(catLevel);
                        // The entry whose ID equals the requested categoryId is marked as the
                        // header, so it can be shown apart from its children.
                        curCategory.setHeader(curCategory.getId().equals(categoryId));

                        categories.add(curCategory);
                    }
                    browseCategoryEvent.categories = categories;

                    EventBusFactory.getEventBus().post(browseCategoryEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, volleyError -> {

            });

            getCategoriesRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            volleyRequestQueue.add(getCategoriesRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification ID is the last nine characters of the item ID, parsed as an int. Nine
     * digits always fit, since 999,999,999 is below 2,147,483,647. Example: "123456789012" gives
     * 456789012. An ID shorter than nine characters, or with a non-digit in that tail, throws.
     * Items that share their last nine digits get the same ID.
     */
    public static int getNotificationId(String itemId){
        return Integer.parseInt(itemId.substring(itemId.length() - 9));
    }

    /**
     * Uses the user's display currency from the manager.
     */
    public static String formatCurrency(double amount) {
        return formatCurrency(amount, null);
    }

    /**
     * The locale comes from the manager for this currency. When it has none, US formatting is
     * used, and the manager's symbol plus a space replaces the currency sign. Amounts above 20 are
     * rounded to whole units with the formatter's default half-even rounding: 1234.56 in USD gives
     * "$1,235", while 19.99 and exactly 20 keep their cents. Negative amounts are never above 20,
     * so they always keep decimals.
     */
    public static String formatCurrency(double amount, String currency) {

        if (currency == null) {
            currency = DrariViaManager.getInstance().getDisplayCurrency();
        }

        boolean isCurrencyAmbiguous = false;
        Locale current = DrariViaManager.getInstance().getCurrencyLocale(currency);
        if (current == null) {
            current = new Locale("en", "US");
            isCurrencyAmbiguous = true;
        }

        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(current);
        if (amount > 20) {
            currencyFormatter.setMinimumFractionDigits(0);
            currencyFormatter.setMaximumFractionDigits(0);
        }

        if (isCurrencyAmbiguous) {
            // The cast depends on getCurrencyInstance returning a DecimalFormat; any other
            // subclass would make it throw.
            DecimalFormat df = (DecimalFormat) currencyFormatter;
            DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();

            String symbol = DrariViaManager.getInstance().getCurrencySymbol(currency);
            // The added space keeps the substituted symbol apart from the digits. In the US prefix
            // pattern, a symbol S with an amount of 25 prints as "S 25".
            symbol += " ";
            symbols.setCurrencySymbol(symbol);
            df.setDecimalFormatSymbols(symbols);
        } else {
            // Currency.getInstance throws IllegalArgumentException for a code that is not ISO
            // 4217, and nothing in this method catches it, so it reaches the caller.
            currencyFormatter.setCurrency(Currency.getInstance(currency));
        }

        return currencyFormatter.format(amount);
    }

    /**
     * Tries the SIM country first, and on non-CDMA phones the network country next. It returns an
     * upper-case two-letter code that can be looked up in countryToCurrency. Upper-casing with
     * Locale.US keeps letters such as "i" from changing under locale-specific case rules.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is only used on non-CDMA phones
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        // Reached when neither source gives a two-letter code, or when any step throws, for
        // example when the telephony service is missing.
        return null;
    }
}
