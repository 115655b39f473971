/*
 * Declares an empty final class with no members in the map package.
 */
package com.syrinia.rechargeapplication.map;

public final class UnusedMapHolder {
}
