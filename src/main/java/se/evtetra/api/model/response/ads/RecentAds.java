/*
 * A list of RecentAd read by a custom deserializer: the JSON value is read as an array, and each
 * element is turned into a string and mapped to a RecentAd on its own. Failures are printed rather
 * than thrown, so decoding problems give a shorter or empty list instead of an exception.
 */
package se.evtetra.api.model.response.ads;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

import se.evtetra.api.model.RecentAd;

@JsonDeserialize(using = RecentAds.RecentAdsDeserialier.class)
public class RecentAds extends ArrayList<RecentAd> {

	private static final long serialVersionUID = -4421055514836879499L;
	
	protected RecentAds(){};
	
	public static final class RecentAdsDeserialier extends
			JsonDeserializer<RecentAds> {

		@Override
		public RecentAds deserialize(JsonParser jp,
				DeserializationContext ctxt) throws IOException,
				JsonProcessingException {
			RecentAds list = new RecentAds();

			try {
				// A non-array value fails here, and a null one fails at the loop; both lead to the
				// empty list returned at the end.
				ArrayList<?> encodedList = jp
						.readValueAs(ArrayList.class);
				for (Object encodedJson : encodedList) {
					// Each element is percent-decoded first and then parsed as its own JSON
					// document. One that fails is skipped, and the rest are still read.
					try {
						// The one-argument decode uses the platform default charset and turns '+'
						// into a space; "%7B%7D", for example, becomes "{}".
						String decodedJson = URLDecoder.decode(encodedJson
								.toString());
						ObjectMapper mapper = new ObjectMapper();
						RecentAd recentAd = mapper.readValue(decodedJson,
								RecentAd.class);
						list.add(recentAd);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		

	}
}
