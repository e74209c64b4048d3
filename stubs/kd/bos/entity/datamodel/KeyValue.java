// Stand-in for the host platform's KeyValue: a field key with its caption.
package kd.bos.entity.datamodel;

public class KeyValue {

    public String key;
    public String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
