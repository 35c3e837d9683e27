/* Stand-in for PageIndicatorView's com.rd.animation.type.AnimationType (not served). */
package com.rd.animation.type;

public enum AnimationType { SLIDE }
