package com.cyrevik.almeaqli;

/**
 * Only used as a field type by the screen.
 */
public class CacheStatusHelper {
}
