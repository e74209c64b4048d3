// Stand-in for the host platform's coding-rule service: numbers per entity from a counter.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /**
     * In this stub, template and orgId are ignored; the platform's coding rule can build numbers
     * from the bill and the org.
     */
    public static String[] getBatchNumber(String entityNumber, DynamicObject template, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = next(entityNumber);
        }
        return numbers;
    }

    public static List<String> getNumbers(String entityNumber, List<DynamicObject> templates) {
        List<String> numbers = new ArrayList<>();
        templates.forEach(t -> numbers.add(next(entityNumber)));
        return numbers;
    }

    private static String next(String entityNumber) {
        long n = COUNTERS.computeIfAbsent(entityNumber, e -> new AtomicLong()).incrementAndGet();
        return entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase() + String.format("%06d", n);
    }
}
