/*
 * Declares an empty class with no fields or methods.
 */
package com.landetia.recommended.vietnameseitaliandictionary.util;

public class NativeDictionary {
}
