/*
 * The two choices passed to ssoURL: a code or an ID token.
 */
package com.zallavik.model;

public enum SSOResponseType {
    CODE,
    ID_TOKEN
}
