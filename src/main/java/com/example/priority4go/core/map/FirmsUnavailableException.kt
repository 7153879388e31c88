/*
 * Defines an exception type that carries only a message string, with no cause.
 */
package com.example.priority4go.core.map

class FirmsUnavailableException(message: String) : Exception(message)
