package com.norretia.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.owasp.esapi.Encoder;
import org.owasp.esapi.Validator;
import org.owasp.esapi.codecs.OracleCodec;
import org.owasp.esapi.reference.DefaultEncoder;
import org.owasp.esapi.reference.DefaultValidator;

/**
 * Static helpers that check input against ESAPI validation rules and regular expressions read from
 * validation.properties. Every public check either returns its input unchanged or rejects it; none
 * of them rewrites the value.
 */
public class SanitizeUtil {
	
    private static final String ERROR_OF_VULNERABILITY_IN_THE_LOG = "Error of Vulnerability in the log";

    /**
     * The file is resolved under the home directory of whichever user runs the JVM. Only the SQL
     * patterns are cached, so changes to the email, column and date rules are picked up on the
     * next call.
     */
    private static final String VALIDATION_PATH = System.getProperty("user.home") + "/esapi/validation.properties";

	//SQL REGEXP list
	private static final String SQL_REGULAR_EXPRESSIONS_LIST = "Validator.sqlRegularExpressions";
	private static final String SQL_TABLE_COLUMN_NAME = "Validator.sqlTableColumnName";

	private static final String VALID_EMAIL = "Validator.email";
	private static final String VALID_DATE = "Validator.date";
	
	public static final String EMPTY = "";

    private static final Logger log = Logger.getLogger(SanitizeUtil.class.getName());
	
	/* Fields */
	/**
	 * All four limits are 12288 characters (12 × 1024), passed as the maximum length to ESAPI's
	 * isValidInput.
	 */
	private static final int ATTRIBUTE_LENGTH = 12288;
	private static final int ACCOUNT_LENGTH = 12288;
	private static final int LOG_LENGTH = 12288;
	private static final int PATH_LENGTH = 12288;
	
	/* SQL propertie querys*/
    private static Map<String, String> propertiesSqlQuerys = null;
    
    /**
     * This is read once at class load. The OS checks below match substrings of this lowercased
     * name.
     */
    private static String OS = System.getProperty("os.name").toLowerCase(Locale.getDefault());
    
	/**
	 * Method to sanitize the logs
	 * @param  input  String with input the log
	 * @return sanitizedLog  Return the sanitized input log
	 */
	public static String sanitizeLog(String input) {
        log.info("Entering to method SanitizeUtil.sanitizeLog()");
		// A new validator and encoder are built on every call, so codec choice follows
		// getDefaultEncoder each time.
		Validator validator = getDefaultValidator();

		try {
            // Arguments are context, value, ESAPI rule name, maximum length, allowNull and
            // canonicalize. Null is accepted here, while the other checks reject it.
            if (!validator.isValidInput("Log", input, "log", LOG_LENGTH, true, true)) {
                log.info("Outing from method SanitizeUtil.sanitizeLog()");
				// Unlike the other checks, this one reports rejection by returning a fixed marker
				// string instead of throwing. Callers therefore always get text they can log.
				return ERROR_OF_VULNERABILITY_IN_THE_LOG;
			}
		} catch (Exception e) {
            log.info("Outing from method SanitizeUtil.sanitizeLog()");
			return ERROR_OF_VULNERABILITY_IN_THE_LOG;
		}
        log.info("Outing from method SanitizeUtil.sanitizeLog()");
		return input;
	}

	/**
	 * Method to sanitize oracle sql query
	 * 
	 * @param input
	 * @return sanitized
	 */
    public static String sanitizeOracle(String input) throws ValidationException {
        log.info("Entering to method SanitizeUtil.sanitizeOracle()");
        String inputCanonicalize;
        Encoder encoder = getDefaultEncoder();
        // The input is canonicalized first, then Oracle-decoded. This way encoded forms are
        // reduced before the patterns run.
        inputCanonicalize = encoder.canonicalize(input);

        OracleCodec oracleCodec = new OracleCodec();
		inputCanonicalize = oracleCodec.decode(inputCanonicalize);

		if (!isSqlInjectionSafe(inputCanonicalize)) {
            log.info("Outing from method SanitizeUtil.sanitizeOracle()");
			throw new ValidationException("Invalid Sql Query");
		}

        log.info("Outing from method SanitizeUtil.sanitizeOracle()");
		// The original input is returned, not the decoded form used for the check.
		return input;

	}

	/**
	 * Method to verify if the String sql query is safe
	 * 
	 * @throws ValidationException
	 */
    private static boolean isSqlInjectionSafe(String inputCanonicalize) throws ValidationException {
        log.info("Entering to method SanitizeUtil.isSqlInjectionSafe()");
		// Null or empty input counts as safe and skips loading the patterns.
		if (isEmpty(inputCanonicalize)) {
            log.info("Outing from method SanitizeUtil.isSqlInjectionSafe()");
			return true;
		}
		List<Pattern> validationPatterns = getValidationPatterns();
		// Any single match rejects the input, so the order in which patterns come out of the map
		// does not affect the result.
		for(Pattern pattern : validationPatterns) {
			if ( matches(pattern, inputCanonicalize) ) {
                log.info("Outing from method SanitizeUtil.isSqlInjectionSafe()");
				return false;
			}
		}
        log.info("Outing from method SanitizeUtil.isSqlInjectionSafe()");
		return true;
	}

    private static boolean matches(Pattern pattern, String input) {
        log.info("Entering to method SanitizeUtil.matches()");
		// Check for a match anywhere in the input
		Matcher matcher = pattern.matcher(input);
        log.info("Outing from method SanitizeUtil.matches()");
		// find() looks for the pattern anywhere in the input, whereas the email, column and date
		// checks use String.matches, which must cover the whole string.
		return matcher.find();
	}
	
	/**
	 * Helper for Regular Expressions
	 * 
	 * @throws ValidationException
	 */
    private static List<Pattern> getValidationPatterns() throws ValidationException {
        log.info("Entering to method SanitizeUtil.getValidationPatterns()");
		List<Pattern> patterns = new ArrayList<Pattern>();
		// The patterns are recompiled on every call, even though the source strings are cached.
		List<String> sqlRegularExpressions = getSqlRegularExpressions();
		for(String sqlRegularExpression : sqlRegularExpressions) {
			patterns.add(getPattern(sqlRegularExpression));
		}
        log.info("Outing from method SanitizeUtil.getValidationPatterns()");
		return patterns;
	}
	
	/**
	 * Method helper for take the SQL Regular Expressions from properties, if the 
	 * propertie does not contain the SQL_REGULAR_EXPRESSIONS_LIST the method throws a
	 * ValidationException, because the Class cant sanitize the oracle query, in this
	 * case the properties file needs to have that entry
	 * 
	 * @return a list of sql Regular Expressions to avoid sql inyection
	 * @throws ValidationException 
	 */
    private static synchronized List<String> getSqlRegularExpressions() throws ValidationException {
        log.info("Entering to method SanitizeUtil.getSqlRegularExpressions()");
		InputStream inputStream = null;
		Properties propertiesFile = null;
		String sqlRegularExpressions = null;
		List<String> sqlRegularExpressionNameList = null;
		List<String> sqlRegularExpressionList = null;
        log.info("Entering to method SanitizeUtil.getSqlRegularExpressions()");
		
		// The map is loaded only while it is empty, and emptied again if a listed name has no
		// expression, so the file is read again on the next call.
		if (propertiesSqlQuerys == null) {
            propertiesSqlQuerys = new HashMap<String, String>();
		}
		
		if (propertiesSqlQuerys.isEmpty()) {
			try {
				inputStream = new FileInputStream(VALIDATION_PATH);
				propertiesFile = new Properties();
				propertiesFile.load(inputStream);
				sqlRegularExpressions = propertiesFile.getProperty(SQL_REGULAR_EXPRESSIONS_LIST);

				// Validator.sqlRegularExpressions must list property names, not expressions. Each
				// named property holds one regular expression.
				if (isEmpty(sqlRegularExpressions)) {
                    log.info("Outing from method SanitizeUtil.getSqlRegularExpressions()");
					throw new ValidationException("Error loading the validation.properties file in order to sanitize");
				}
				
				// The names are split on commas and trimmed, so "a, b" looks up the key "b".
				sqlRegularExpressionNameList = Arrays.asList(sqlRegularExpressions.trim().split("\\s*,\\s*"));
				
				for (String sqlRegularExpressionName : sqlRegularExpressionNameList) {
					// The expression text is stored keyed by its name, so a repeated name keeps
					// one entry. A name with no property of its own would be an empty pattern,
					// which find() matches in every input, so the load fails instead.
					propertiesSqlQuerys.put(sqlRegularExpressionName, trimToEmpty(propertiesFile.getProperty(sqlRegularExpressionName)));
					if (isEmpty(propertiesSqlQuerys.get(sqlRegularExpressionName))) {
						propertiesSqlQuerys.clear();
                        log.info("Outing from method SanitizeUtil.getSqlRegularExpressions()");
						throw new ValidationException("Error loading the validation.properties file in order to sanitize");
					}
				}
				
			} catch (FileNotFoundException e) {
                log.info("Outing from method SanitizeUtil.getSqlRegularExpressions()");
					throw new ValidationException("Error loading the validation.properties file in order to sanitize", e);
			} catch (IOException e) {
                log.info("Outing from method SanitizeUtil.getSqlRegularExpressions()");
					throw new ValidationException("Error loading the validation.properties file in order to sanitize", e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
                        log.info("Outing from method SanitizeUtil.getSqlRegularExpressions()");
							throw new ValidationException("Error loading the validation.properties file in order to sanitize", e);
					}
				}
			}
		}
        log.info("Outing from method SanitizeUtil.getSqlRegularExpressions()");
		sqlRegularExpressionList = new ArrayList<String>();
		// A copy is returned so callers cannot change the cache.
		sqlRegularExpressionList.addAll(propertiesSqlQuerys.values());
		return sqlRegularExpressionList;
	}

    private static Pattern getPattern(String  regEx) {
        // Matching ignores case, including non-ASCII letters, so a pattern written for SELECT also
        // matches select.
        return Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}
	
	/**
	 * Method to sanitize the attribute
	 * 
	 * @param input
	 * @return input
	 * @throws ValidationException
	 */
    public static String sanitizeAttribute(String input) throws ValidationException {
        log.info("Entering to method SanitizeUtil.sanitizeAttribute()");
		Validator validator = getDefaultValidator();
		// allowNull is false here, so null is rejected with ValidationException.
		if (!validator.isValidInput("Attribute", input, "attribute", ATTRIBUTE_LENGTH, false, true)) {
            log.info("Outing from method SanitizeUtil.sanitizeAttribute()");
			throw new ValidationException("Invalid attribute");
		}
        log.info("Outing from method SanitizeUtil.sanitizeAttribute()");
		return input;
    }
    
	/**
	 * Method to obtain the Validator in ESAPI
	 * 
	 * @return validator
	 */
    private static Validator getDefaultValidator() {
        log.info("Entering to method SanitizeUtil.getDefaultValidator()");
		Encoder encoder = getDefaultEncoder();
		Validator validator = new DefaultValidator(encoder);
        log.info("Outing from method SanitizeUtil.getDefaultValidator()");
		return validator;
	}

	/**
	 * Method to add the codecs to ESAPI
	 * 
	 * @return encoder
	 */
    private static Encoder getDefaultEncoder() {
        log.info("Entering to method SanitizeUtil.getDefaultEncoder()");
        ArrayList<String> encoders = new ArrayList<String>();
		// The OS codec is added first, before the HTML entity and JavaScript codecs that
		// DefaultEncoder uses for canonicalization.
		encoders.add(getOSCodec());
		encoders.add("HTMLEntityCodec");
		encoders.add("JavaScriptCodec");
		
		Encoder encoder = new DefaultEncoder(encoders);	
        log.info("Outing from method SanitizeUtil.getDefaultEncoder()");
		return encoder;
	}
	
	/**
	 * Method to obtain the OS codec
	 * 
	 * @return codec for the OS
	 */
    private static String getOSCodec() {
		String codec = null;
		// Only Windows gets WindowsCodec. Every other result, including an unrecognised OS, gets
		// UnixCodec.
		if(isWindows()) {			
			codec = "WindowsCodec";
		} else if(isUnix()) {
			codec = "UnixCodec";
		} else if(isMac()) {
			codec = "UnixCodec";
		} else if(isSolaris()) {
			codec = "UnixCodec";
		} else {
			codec = "UnixCodec";
		}
        
		return codec;
	}

	/**
	 * Method who return if the OS is Windows
	 * 
	 * @return boolean if the OS is Windows
	 */
    private static boolean isWindows() {
		return OS.indexOf("win") >= 0;
	}
 
	/**
	 * Method who return if the OS is Mac
	 * 
	 * @return boolean if the OS is Mac
	 */
    private static boolean isMac() {
 
		return OS.indexOf("mac") >= 0;
 
	}
 
	/**
	 * Method who return if the OS is Unix
	 * 
	 * @return boolean if the OS is Unix
	 */
    private static boolean isUnix() {
		return OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") > 0;
 
	}
 
	/**
	 * Method who return if the OS is Solaris
	 * 
	 * @return boolean if the OS is Solaris
	 */
    private static boolean isSolaris() {
 
		return OS.indexOf("sunos") >= 0;
 
	}

	/**
	 * Verified the input if is an email according to the configured expression
	 * 
	 * @param input
	 * @return true is the input is an email
	 * @throws ValidationException
	 */
    public static boolean isEmailValid(String input) throws ValidationException {
        log.info("Entering to method SanitizeUtil.isEmailValid()");
		InputStream inputStream = null;
		Properties propertiesFile = null;
		String emailValid = null;
		
		// Null or empty input returns false before the file is read, so a missing file goes
		// unnoticed for such input.
		if (isEmpty(input)) {
			return false;
		}
		
		try {
			// The properties file is read again on every call; this rule is not cached.
			inputStream = new FileInputStream(VALIDATION_PATH);
			propertiesFile = new Properties();
			propertiesFile.load(inputStream);

			emailValid = propertiesFile.getProperty(VALID_EMAIL);
			
		} catch (FileNotFoundException e) {
            log.info("Outing from method SanitizeUtil.isEmailValid()");
				throw new ValidationException("Error loading the validation.properties file in order to sanitize");
		} catch (IOException e) {
            log.info("Outing from method SanitizeUtil.isEmailValid()");
				throw new ValidationException("Error loading the validation.properties file in order to sanitize");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
                    log.info("Outing from method SanitizeUtil.isEmailValid()");
						throw new ValidationException("Error loading the validation.properties file in order to sanitize", e);
				}
			}
		}
		
		// A missing or empty Validator.email entry throws instead of returning false, so
		// configuration faults stay distinct from bad input.
		if (isEmpty(emailValid)) {
           log.info("Outing from method SanitizeUtil.isEmailValid()");
				throw new ValidationException("Error loading the validation.properties file in order to sanitize");
		}
		
		// The configured expression must match the entire input, not just part of it.
		if (input.matches(emailValid)) {
            log.info("Outing from method SanitizeUtil.isEmailValid()");
			return true;
		}
		
        log.info("Outing from method SanitizeUtil.isEmailValid()");
		return false;
	}

	
	/**
	 * Method to know if the SQL Column is valid
	 * @param input
	 * @return true if the input is a valid column,  else false
	 * @throws ValidationException 
	 */
    public static boolean isTableColumnValid(String input) throws ValidationException {
        log.info("Entering to method SanitizeUtil.isTableColumnValid()");
		InputStream inputStream = null;
		Properties propertiesFile = null;
		String sqlTableColumnName = null;
		
		if (isEmpty(input)) {
			return false;
		}
		
		try {
			inputStream = new FileInputStream(VALIDATION_PATH);
			propertiesFile = new Properties();
			propertiesFile.load(inputStream);

			// Validator.sqlTableColumnName holds a regular expression that must match the whole
			// column name.
			sqlTableColumnName = propertiesFile.getProperty(SQL_TABLE_COLUMN_NAME);
			
		} catch (FileNotFoundException e) {
            log.info("Outing from method SanitizeUtil.isTableColumnValid()");
				throw new ValidationException("Error loading the validation.properties file in order to sanitize", e);
		} catch (IOException e) {
            log.info("Outing from method SanitizeUtil.isTableColumnValid()");
				throw new ValidationException("Error loading the validation.properties file in order to sanitize", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
                    log.info("Outing from method SanitizeUtil.isTableColumnValid()");
						throw new ValidationException("Error loading the validation.properties file in order to sanitize", e);
				}
			}
		}
		
		if (isEmpty(sqlTableColumnName)) {
           log.info("Outing from method SanitizeUtil.isTableColumnValid()");
				throw new ValidationException("Error loading the validation.properties file in order to sanitize");
		}
		
		if (input.matches(sqlTableColumnName)) {
            log.info("Outing from method SanitizeUtil.isTableColumnValid()");
			return true;
		}
		
        log.info("Outing from method SanitizeUtil.isTableColumnValid()");
		return false;
	}

	/**
	 * Method for ldap injection
	 * 
	 * @param input
	 * @return input
	 * @throws ValidationException
	 */
    public static String escapeLDAPSearchFilter(String input) throws ValidationException {
        log.info("Entering to method SanitizeUtil.escapeLDAPSearchFilter()");
        Validator validator = getDefaultValidator();

		// This applies the "attribute" rule under a different context label and returns the input
		// unchanged.
		if (!validator.isValidInput("LDAP Parameter", input, "attribute", ATTRIBUTE_LENGTH, false, true)) {
            log.info("Outing from method SanitizeUtil.escapeLDAPSearchFilter()");
			throw new ValidationException("Invalid LDAP Parameter");
		}

        log.info("Outing from method SanitizeUtil.escapeLDAPSearchFilter()");
		return input;
	}

	/**
	 * Method to escape the formula injection
	 * 
	 * @param input
	 * @return formulaInput
	 * @throws ValidationException
	 */
    public static String escapeFormulaInjection(String input) throws ValidationException {
        log.info("Entering to method SanitizeUtil.escapeFormulaInjection()");
		Validator validator = getDefaultValidator();

		// This checks against the ESAPI "account" rule and returns the input unchanged.
		if (!validator.isValidInput("Account", input, "account", ACCOUNT_LENGTH, false, true)) {
            log.info("Outing from method SanitizeUtil.escapeFormulaInjection()");
			throw new ValidationException("Invalid account");
		}

        log.info("Outing from method SanitizeUtil.escapeFormulaInjection()");
		return input;
	}
	

	/**
	 * Method to sanitize a oracle column
	 * 
	 * @param input Repair string with the information that contain a oracle column
	 * @return sanitized A string with the sanitized data;
	 *         null in case of sanitization fail
	 */
    public static String escapeOracleColumn(String input) throws ValidationException {
		// Invalid names give null, but a missing or unreadable rule still throws
		// ValidationException from isTableColumnValid.
		if (!isTableColumnValid(input)) {
			return null;
		}
		
		return input;
	}
	
	/**
	 * Method to know if is date safe
	 * 
	 * @param input String with a date to check it out
	 * @return true if your date to check is valid
	 */
    public static boolean isDateSafe(String input) throws ValidationException {
        log.info("Entering to method SanitizeUtil.isDateSafe()");
		InputStream inputStream = null;
		Properties propertiesFile = null;
		String validDateExpression = null;
		
		if (isEmpty(input)) {
			return false;
		}
		
		try {
			inputStream = new FileInputStream(VALIDATION_PATH);
			propertiesFile = new Properties();
			propertiesFile.load(inputStream);

			validDateExpression = propertiesFile.getProperty(VALID_DATE);
			
		} catch (FileNotFoundException e) {
            log.info("Outing from method SanitizeUtil.isDateSafe()");
				throw new ValidationException("Error loading the validation.properties file in order to sanitize", e);
		} catch (IOException e) {
            log.info("Outing from method SanitizeUtil.isDateSafe()");
				throw new ValidationException("Error loading the validation.properties file in order to sanitize", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
                    log.info("Outing from method SanitizeUtil.isDateSafe()");
						throw new ValidationException("Error loading the validation.properties file in order to sanitize", e);
				}
			}
		}
		
		// A missing Validator.date entry throws; an input that only fails to match returns false.
		if (isEmpty(validDateExpression)) {
           log.info("Outing from method SanitizeUtil.isDateSafe()");
			throw new ValidationException("Error loading the validation.properties file in order to sanitize");
		}
		
		if (input.matches(validDateExpression)) {
            log.info("Outing from method SanitizeUtil.isDateSafe()");
			return true;
		}
		
        log.info("Outing from method SanitizeUtil.isDateSafe()");
		return false;
	}

	/**
	 * Method for path
	 * 
	 * @param input
	 * @return input
	 * @throws ValidationException
	 */
    public static String sanitizePath(String input) throws ValidationException {
        log.info("Entering to method SanitizeUtil.sanitizePath()");
        Validator validator = getDefaultValidator();

		// This checks against the ESAPI "path" rule. Null input is rejected.
		if (!validator.isValidInput("Path", input, "path", PATH_LENGTH, false, true)) {
            log.info("Outing from method SanitizeUtil.sanitizePath()");
			throw new ValidationException("Invalid path");
		}

        log.info("Outing from method SanitizeUtil.sanitizePath()");
		return input;
    }
    
    /**
     * <p>Checks if a CharSequence is empty ("") or null.</p>
     *
     * <pre>
     * SanitizeUtil.isEmpty(null)      = true
     * SanitizeUtil.isEmpty("")        = true
     * SanitizeUtil.isEmpty(" ")       = false
     * SanitizeUtil.isEmpty("bob")     = false
     * SanitizeUtil.isEmpty("  bob  ") = false
     * </pre>
     *
     * @param cs  the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is empty or null
     */
    public static boolean isEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	/**
	 * <p>Removes control characters (char &lt;= 32) from both
	 * ends of this String, handling {@code null} by returning
	 * an empty String ("").</p>
	 *
	 * <pre>
	 * SanitizeUtil.trimToEmpty(null)          = ""
	 * SanitizeUtil.trimToEmpty("")            = ""
	 * SanitizeUtil.trimToEmpty("     ")       = ""
	 * SanitizeUtil.trimToEmpty("abc")         = "abc"
	 * SanitizeUtil.trimToEmpty("    abc    ") = "abc"
	 * </pre>
	 *
	 * @param str  the String to be trimmed, may be null
	 * @return the trimmed String, or an empty String if {@code null} input
	 */
	public static String trimToEmpty(String str) {
		// String.trim removes every character up to and including space (code point 32) from both
		// ends.
		return str == null ? EMPTY : str.trim();
	}
	
}
