/*
 * Declares an empty final class with no members or behavior.
 */
package com.welvitix.app;

public final class Placeholder {}
