package com.beldario.appid552.binder_module;

/**
 * A region of BindActivity's list (its selectedRegion); no member is read yet.
 */
public class Region {
}
