/* Stand-in for AppUpdater's com.github.javiersantos.appupdater.enums.Display (not served). */
package com.github.javiersantos.appupdater.enums;

public enum Display { DIALOG }
