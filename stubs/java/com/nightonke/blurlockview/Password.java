/* Stand-in for BlurLockView's com.nightonke.blurlockview.Password (not served). */
package com.nightonke.blurlockview;

public enum Password { NUMBER }
