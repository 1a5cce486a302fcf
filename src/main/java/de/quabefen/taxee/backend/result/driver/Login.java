/*
 * Answer to a login; a successful one carries the driver's auth token.
 */
package de.quabefen.taxee.backend.result.driver;

import de.quabefen.taxee.backend.result.BaseResult;

public class Login extends BaseResult {

	private String auth_token;

	public String getAuth_token() {
		return auth_token;
	}
}
