/* Stand-in for material-dialogs' Theme (see f_2): the dialog's colour scheme. */
package y2;

public enum p_2 {
    LIGHT, DARK
}
