/*
 * Mutable boolean box that can be shared and changed by reference.
 */
package com.dalrania.matlauncher;

public class FlagHolder {
    public boolean enabled;
}
