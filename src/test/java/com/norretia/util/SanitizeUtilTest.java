package com.norretia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Tests of SanitizeUtil against the esapi/ configuration shipped at the project's root, which
 * Surefire reaches by setting user.home to the project's folder.
 */
public class SanitizeUtilTest {

	/**
	 * Method to check that sanitizeLog keeps a log line and marks a forged one
	 */
	@Test
	public void sanitizeLog() {
		assertEquals("user ana logged in", SanitizeUtil.sanitizeLog("user ana logged in"));
		// A CR LF pair makes sanitizeLog return a fixed marker in place of the whole line rather
		// than throw.
		assertEquals("Error of Vulnerability in the log", SanitizeUtil.sanitizeLog("ana\r\nforged entry"));
	}

	/**
	 * Method to check that sanitizeOracle keeps a quote and rejects an injection, with the shipped
	 * list of expression names spaced after its commas
	 * 
	 * @throws ValidationException
	 */
	@Test
	public void sanitizeOracle() throws ValidationException {
		assertEquals("O'Brien", SanitizeUtil.sanitizeOracle("O'Brien"));
		// A lone apostrophe as in O'Brien passes; only the injection pattern is rejected.
		assertRejected("Invalid Sql Query", () -> SanitizeUtil.sanitizeOracle("x' OR '1'='1"));
	}

	/**
	 * Method to check the attribute rule
	 * 
	 * @throws ValidationException
	 */
	@Test
	public void sanitizeAttribute() throws ValidationException {
		assertEquals("John Smith", SanitizeUtil.sanitizeAttribute("John Smith"));
		assertRejected("Invalid attribute", () -> SanitizeUtil.sanitizeAttribute("<script>"));
	}

	/**
	 * Method to check the LDAP parameter
	 * 
	 * @throws ValidationException
	 */
	@Test
	public void escapeLDAPSearchFilter() throws ValidationException {
		assertEquals("jdoe", SanitizeUtil.escapeLDAPSearchFilter("jdoe"));
		assertRejected("Invalid LDAP Parameter", () -> SanitizeUtil.escapeLDAPSearchFilter("*)(uid=*"));
	}

	/**
	 * Method to check the formula injection
	 * 
	 * @throws ValidationException
	 */
	@Test
	public void escapeFormulaInjection() throws ValidationException {
		assertEquals("jdoe", SanitizeUtil.escapeFormulaInjection("jdoe"));
		assertRejected("Invalid account", () -> SanitizeUtil.escapeFormulaInjection("=HYPERLINK(\"http://x\")"));
	}

	/**
	 * Method to check the path rule
	 * 
	 * @throws ValidationException
	 */
	@Test
	public void sanitizePath() throws ValidationException {
		assertEquals("/var/data/report.txt", SanitizeUtil.sanitizePath("/var/data/report.txt"));
		assertRejected("Invalid path", () -> SanitizeUtil.sanitizePath("../../etc/passwd"));
	}

	/**
	 * Method to check the email expression
	 * 
	 * @throws ValidationException
	 */
	@Test
	public void isEmailValid() throws ValidationException {
		assertTrue(SanitizeUtil.isEmailValid("ana@example.com"));
		assertFalse(SanitizeUtil.isEmailValid("ana@"));
	}

	/**
	 * Method to check the column expression, alone and through escapeOracleColumn
	 * 
	 * @throws ValidationException
	 */
	@Test
	public void isTableColumnValid() throws ValidationException {
		assertTrue(SanitizeUtil.isTableColumnValid("EMP_ID"));
		assertEquals("EMP_ID", SanitizeUtil.escapeOracleColumn("EMP_ID"));
		assertFalse(SanitizeUtil.isTableColumnValid("EMP ID"));
		// escapeOracleColumn returns null instead of throwing when the column check fails.
		assertNull(SanitizeUtil.escapeOracleColumn("EMP ID"));
	}

	/**
	 * Method to check the date expression
	 * 
	 * @throws ValidationException
	 */
	@Test
	public void isDateSafe() throws ValidationException {
		assertTrue(SanitizeUtil.isDateSafe("2026-12-12"));
		assertFalse(SanitizeUtil.isDateSafe("2026-12-12' OR '1'='1"));
	}

	/**
	 * Method to check isEmpty and trimToEmpty as their javadoc shows
	 */
	@Test
	public void isEmptyAndTrimToEmpty() {
		assertTrue(SanitizeUtil.isEmpty(null));
		assertTrue(SanitizeUtil.isEmpty(""));
		// A blank string is not empty; only null and "" count.
		assertFalse(SanitizeUtil.isEmpty(" "));
		assertEquals("", SanitizeUtil.trimToEmpty(null));
		// Surrounding spaces are stripped and null becomes "".
		assertEquals("abc", SanitizeUtil.trimToEmpty("    abc    "));
	}

	/**
	 * Method to check that sanitizeOracle decodes the input before it looks for an injection
	 */
	@Test
	public void sanitizeOracleRejectsEncodedInjection() {
		// &#39; is the HTML entity for an apostrophe, so this rejection shows the input is decoded
		// before the injection check.
		assertRejected("Invalid Sql Query", () -> SanitizeUtil.sanitizeOracle("x&#39; OR &#39;1&#39;=&#39;1"));
	}

	/**
	 * Method to check that null is rejected as an attribute but passed as a log
	 */
	@Test
	public void nullInput() {
		assertRejected("Invalid attribute", () -> SanitizeUtil.sanitizeAttribute(null));
		// Unlike sanitizeAttribute, sanitizeLog passes null through unchanged.
		assertNull(SanitizeUtil.sanitizeLog(null));
	}

	/**
	 * Method to check that empty input is never valid for the expressions read from the file
	 * 
	 * @throws ValidationException
	 */
	@Test
	public void emptyInputIsNotValid() throws ValidationException {
		assertFalse(SanitizeUtil.isEmailValid(""));
		assertFalse(SanitizeUtil.isTableColumnValid(""));
		assertFalse(SanitizeUtil.isDateSafe(""));
	}

	/**
	 * Method to check that a call throws ValidationException with the message
	 * 
	 * @param message the message expected
	 * @param call the call to run
	 */
	private static void assertRejected(String message, ThrowingRunnable call) {
		// Compares the exact message, so rewording any message in SanitizeUtil breaks these tests.
		assertEquals(message, assertThrows(ValidationException.class, call).getMessage());
	}
}
