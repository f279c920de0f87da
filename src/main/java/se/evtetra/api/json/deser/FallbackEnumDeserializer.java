/*
 * Decodes an enum through Jackson's stock EnumDeserializer. When the inner deserializer throws a
 * JsonMappingException, for example because the JSON names no known constant, it returns a fixed
 * default instead. Subclasses supply the enum class, the annotation introspector used to resolve
 * constant names, and the default.
 */
package se.evtetra.api.json.deser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.deser.EnumDeserializer;
import org.codehaus.jackson.map.deser.EnumResolver;

public abstract class FallbackEnumDeserializer<T extends Enum<T>> extends JsonDeserializer<T> {
    private final EnumDeserializer mInner;
    private T mDefaultValue;

    public FallbackEnumDeserializer(Class<T> enumClass, AnnotationIntrospector ai, T defaultValue) {
        mInner = new EnumDeserializer(EnumResolver.constructFor(enumClass, ai));
        mDefaultValue = defaultValue;
    }

    @Override
    public T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        T type;
        try {
            type = (T) mInner.deserialize(jp, ctxt);
        } catch (JsonMappingException e) {
            e.printStackTrace();
            type = mDefaultValue;
        }
        return type;
    }
}
