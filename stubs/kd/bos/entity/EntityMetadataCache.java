// Stand-in for the host platform's metadata cache: field lists and stored entry rows read from
// entities.properties ("<entity> = f1, f2, ...", "<entity>.<entry> = <child>[, <row>:<child field>]..." and
// "<entity>.table = <entity whose table holds its bills>").
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class EntityMetadataCache {

    private static final Properties ENTITIES = load("entities.properties");

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber, split(ENTITIES.getProperty(entityNumber)));
    }

    /** The entity whose table holds this entity's bills: "<entity>.table" when given, else the entity itself. */
    public static String getTableEntity(String entityNumber) {
        return ENTITIES.getProperty(entityNumber + ".table", entityNumber).trim();
    }

    /** The entity of an entry's rows: the child bill entity when the rows are stored as bills, else the entry key. */
    public static String getEntryEntity(String entityNumber, String entry) {
        List<String> parts = split(ENTITIES.getProperty(entityNumber + "." + entry));
        return parts.isEmpty() ? entry : parts.get(0);
    }

    /** Row field to child field renames of an entry stored as bills; null when the rows are not stored as bills. */
    public static Map<String, String> getStoredEntryFields(String entityNumber, String entry) {
        List<String> parts = split(ENTITIES.getProperty(entityNumber + "." + entry));
        if (parts.isEmpty()) {
            return null;
        }
        Map<String, String> renames = new LinkedHashMap<>();
        parts.stream().skip(1).map(p -> p.split(":")).forEach(p -> renames.put(p[0].trim(), p[1].trim()));
        return renames;
    }

    public static Properties load(String resource) {
        Properties properties = new Properties();
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        return properties;
    }

    public static List<String> split(String line) {
        if (line == null || line.trim().isEmpty()) {
            return java.util.Collections.emptyList();
        }
        return Arrays.stream(line.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
