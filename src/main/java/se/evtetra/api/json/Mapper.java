/*
 * Holds one process-wide Jackson ObjectMapper, built once when the INSTANCE constant initializes.
 * It is set up to tolerate unknown properties, to accept nulls for primitive fields and to accept
 * a single value where an array is expected. Callers either take the mapper through get() or use
 * the readValue helpers, which log any failure and return null instead of throwing.
 */
package se.evtetra.api.json;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import se.evrato.droidkit.util.Logger;

public enum Mapper {
    INSTANCE;

    private final ObjectMapper mObjectMapper;

    Mapper() {
        mObjectMapper = new ObjectMapper();

        DeserializationConfig cfg = mObjectMapper.getDeserializationConfig();
        cfg.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        cfg.disable(DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES);
        // With this feature a lone value such as {"a":1} sent for a List field is read as a
        // one-element list instead of failing.
        cfg.enable(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

        // Stores the adjusted config back on the mapper so that every later read uses the three
        // feature settings above.
        mObjectMapper.setDeserializationConfig(cfg);
    }

    public ObjectMapper get() {
        return mObjectMapper;
    }

    /**
     * Returns null both when src decodes to null and when decoding throws, so a caller cannot tell
     * an empty result from a failure.
     */
    public <T> T readValue(JsonNode src, Class<T> valueType) {
        T decoded = null;
        try {
            decoded = mObjectMapper.readValue(src, valueType);
        } catch (Exception e) {
            Logger.e(e, "Failed to parse JSON Node");
        }
        return decoded;
    }

    /**
     * Same contract as the JsonNode overload, but reads from a streaming parser.
     */
    public <T> T readValue(JsonParser src, Class<T> valueType) {
        T decoded = null;
        try {
            decoded = mObjectMapper.readValue(src, valueType);
        } catch (Exception e) {
            Logger.e(e, "Failed to parse JSON Node");
        }
        return decoded;
    }
}
