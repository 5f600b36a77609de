/*
 * Unchecked exception with no extra state, thrown without any throws clause.
 */
package com.norsatix.exgate.lib.api.exception;

public class IllegalTenantCodeException extends RuntimeException {
    //テナントコードが不正な場合
}
