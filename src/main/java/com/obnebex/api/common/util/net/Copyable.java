/*
 * Contract for objects that can produce a copy of themselves.
 */
package com.obnebex.api.common.util.net;

public interface Copyable {

	Object copy();
}
