package com.daldavel.security;

/**
 * Turns the raw payload of one security event into its text items.
 */
public interface EventParser {
    Object[] parse(int id, byte[] value);
}
