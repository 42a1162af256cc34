/* Stand-in for material-dialogs' Theme (see MaterialDialog): the dialog's colour scheme. */
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT, DARK
}
