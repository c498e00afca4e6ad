/*
 * Builds an insertion-ordered map from KeyValue pairs; a repeated key keeps its first position but
 * takes the last value.
 */
package collections;

import common.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    private Maps() {}

    /** The pairs in their given order. */
    public static Map<String, Object> mapOf(KeyValue... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
