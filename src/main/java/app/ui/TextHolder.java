/*
 * Holds one mutable string, which is empty until set.
 */
package app.ui;

public class TextHolder {

    private String text = "";

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
