/*
 * Declares no constants or methods, so implementing it adds nothing.
 */
package com.vallalix.android.common;

public interface RpcConstants {
}
