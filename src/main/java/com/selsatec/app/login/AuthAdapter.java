/*
 * Declares an empty class with no fields or methods.
 */
package com.selsatec.app.login;

public class AuthAdapter {
}
