/*
 * Empty final class with no members; it defines nothing that other code can call.
 */
package com.syrinia.rechargeapplication.map;

public final class MiscUtils {
}
