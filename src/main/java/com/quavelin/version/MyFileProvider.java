/*
 * Declares an empty public class with no fields, methods or explicit superclass.
 */
package com.quavelin.version;

public class MyFileProvider {
}
