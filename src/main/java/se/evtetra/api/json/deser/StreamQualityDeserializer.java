/*
 * Decodes Video.Stream.Quality values, falling back to SD for unrecognised ones, and resolves
 * names with the shared mapper's annotation introspector.
 */
package se.evtetra.api.json.deser;

import se.evtetra.api.json.Mapper;
import se.evtetra.api.model.Video;

public class StreamQualityDeserializer extends FallbackEnumDeserializer<Video.Stream.Quality> {
    public StreamQualityDeserializer() {
        super(Video.Stream.Quality.class,
              Mapper.INSTANCE.get().getDeserializationConfig().getAnnotationIntrospector(),
              Video.Stream.Quality.SD);
    }
}
