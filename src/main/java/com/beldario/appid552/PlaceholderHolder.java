/*
 * Declares an empty final class with no members.
 */
package com.beldario.appid552;

public final class PlaceholderHolder {}
