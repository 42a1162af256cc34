/*
 * A plain label and value pair, as used for a profile's custom fields.
 */
package model;

public class LabelValue {
    public String label;
    public String value;
}
