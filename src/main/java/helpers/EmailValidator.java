/*
 * Null gives false; otherwise the whole string must match the platform's e-mail pattern.
 */
package helpers;

import android.util.Patterns;

/**
 * Checks the address an invoice is e-mailed to.
 */
public class EmailValidator {
	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
