// Stand-in for Play Billing's SkuDetails: the app only passes it around, and the unpaid stand-in billing offers none.
package com.android.billingclient.api;

public class SkuDetails {
}
