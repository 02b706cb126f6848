/*
 * Where a region was opened from; openRegion picks its analytics label from it.
 */
package com.beldario.appid552.binder_module;

public enum BindTarget {
    BinderModule,
    MapBinding
}
