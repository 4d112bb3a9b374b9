import com.norretia.util.SanitizeUtil;
import com.norretia.util.ValidationException;

/**
 * Example that passes each command-line argument through the public checks of SanitizeUtil and
 * prints each result, or the ValidationException message where one is thrown.
 */
public class Example {

	/**
	 * One public check of SanitizeUtil
	 */
	interface Check {
		/**
		 * Declares the checked ValidationException so that SanitizeUtil methods throwing it fit as
		 * method references, which java.util.function.Function would not accept.
		 */
		Object apply(String input) throws ValidationException;
	}

	/**
	 * Method to check every argument
	 * 
	 * @param args the inputs to check
	 */
	public static void main(String[] args) {
		for (String input : args) {
			System.out.println(input);
			print("sanitizeLog", SanitizeUtil::sanitizeLog, input);
			print("sanitizeOracle", SanitizeUtil::sanitizeOracle, input);
			print("sanitizeAttribute", SanitizeUtil::sanitizeAttribute, input);
			print("escapeLDAPSearchFilter", SanitizeUtil::escapeLDAPSearchFilter, input);
			print("escapeFormulaInjection", SanitizeUtil::escapeFormulaInjection, input);
			print("sanitizePath", SanitizeUtil::sanitizePath, input);
			print("isEmailValid", SanitizeUtil::isEmailValid, input);
			print("isTableColumnValid", SanitizeUtil::isTableColumnValid, input);
			print("escapeOracleColumn", SanitizeUtil::escapeOracleColumn, input);
			print("isDateSafe", SanitizeUtil::isDateSafe, input);
		}
	}

	/**
	 * Method to print the result of one check, or the message of its ValidationException
	 * 
	 * @param name the name of the check
	 * @param check the check to run
	 * @param input the input to check
	 */
	private static void print(String name, Check check, String input) {
		try {
			// String concatenation prints boolean and null results as "true", "false" or "null".
			System.out.println("  " + name + ": " + check.apply(input));
		} catch (ValidationException e) {
			// Only ValidationException is caught, so any other exception ends main and skips the
			// remaining checks and arguments.
			System.out.println("  " + name + ": " + e.getMessage());
		}
	}
}
