/*
 * Contract for screens that can load their left menu and set their action bar title.
 */
package com.beldario.appid552.helper;

public interface SubInterface{

    public void loadLeftMenu();
    public void setActionBarTitle();
}
