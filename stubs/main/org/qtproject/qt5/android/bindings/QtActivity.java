// A stand-in for Qt's host activity, which no registry serves, so that MainActivity compiles.
// MainActivity calls only Activity's own members on super.
package org.qtproject.qt5.android.bindings;

/**
 * Empty body, so only Activity's behavior applies, unlike Qt's class, which starts Qt.
 */
public class QtActivity extends android.app.Activity {
}
