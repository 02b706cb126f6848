/*
 * Where a purchase was started from; setPlacement maps it to an analytics label.
 */
package com.beldario.appid552.billing;

public enum BillingTrigger {
    BANNER,
    ALERT
}
