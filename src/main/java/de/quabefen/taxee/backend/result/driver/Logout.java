/*
 * Answer to logging out; it holds only success and error.
 */
package de.quabefen.taxee.backend.result.driver;

import de.quabefen.taxee.backend.result.BaseResult;

public class Logout extends BaseResult {
}
