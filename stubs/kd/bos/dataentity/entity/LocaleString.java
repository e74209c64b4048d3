// Stand-in for the host platform's LocaleString: a multilingual text, here one text.
package kd.bos.dataentity.entity;

public class LocaleString {

    private String text;

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
