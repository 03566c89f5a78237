/*
 * An empty class with no fields or methods.
 */
package com.jalvedex.base;

public class TabBadgeValues {
}
