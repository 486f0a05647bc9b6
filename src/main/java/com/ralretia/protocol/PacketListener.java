/*
 * Empty interface: it declares no methods, constants or nested types.
 */
package com.ralretia.protocol;

public interface PacketListener {
}
