/*
 * Declares MapUtils as a final class with no members.
 */
package com.syrinia.rechargeapplication.map;

public final class MapUtils {
}
