/*
 * Plain constants with no fields or methods of their own.
 */
package com.syrinia.rechargeapplication.shop.add;

/**
 * Where a scan request came from; it decides what Back does in BarcodeActivity.
 */
enum IntentSource {
  NATIVE_APP_INTENT,
  ZXING_LINK,
  NONE
}
