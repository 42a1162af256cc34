package entity;

/** A row of text: key and value (a smiley code and its HTML), or title and subtitle. */
public class InfoItem {
    public String key;
    public String value;
    public String title;
    public String subtitle;

    public InfoItem() {
    }

    public InfoItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
