/*
 * Stand-in for the Bindroid library (com.bindroid), which no served registry has: a small
 * replacement with only the members this app calls. See README.md.
 */
package com.bindroid;

/** How a binding flows. The app binds model properties to views one way only. */
public enum BindingMode {
    ONE_WAY
}
