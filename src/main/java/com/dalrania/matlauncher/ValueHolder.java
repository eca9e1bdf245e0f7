/*
 * Mutable long box that can be shared and changed by reference.
 */
package com.dalrania.matlauncher;

public class ValueHolder {
    public long value;
}
