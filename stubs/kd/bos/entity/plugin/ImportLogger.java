// Stand-in for the host platform's ImportLogger: messages per imported row, and a failed-row count.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> messages = new ArrayList<>();
    private int failed;

    public ImportLogger log(int rowIndex, String message) {
        messages.add(rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
