/*
 * Mobile app settings decoded by Jackson: channel names, a map of simulcast video entries, a
 * minimum version string and a block message, each bound to its JSON key through the paired setter
 * and getter annotations.
 */
package se.evtetra.api.model.response;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

public class MobileConfig implements Serializable {

	private static final long serialVersionUID = -7150703561630251163L;
	/**
	 * Both collections start as immutable empties, so a response without the key gives an empty
	 * result rather than null; adding to these defaults throws UnsupportedOperationException.
	 */
	private List<String> mChannels = Collections.<String> emptyList();
	private Map<String, Integer> mVideos = Collections.<String, Integer> emptyMap();
	private String minimumVersion;
	private String blockMessage;

	@JsonSetter("channels")
	public void setChannels(List<String> channels) {
		this.mChannels = channels;
	}

	@JsonProperty("channels")
	public List<String> getChannels() {
		return mChannels;
	}

	@JsonSetter("simulcastVideos")
	public void setSimulcastVideos(Map<String, Integer> videos) {
		// Keeps the passed map itself, replacing the empty default.
		this.mVideos = videos;
	}

	@JsonProperty("simulcastVideos")
	public Map<String, Integer> getSimulcastVideos() {
		return mVideos;
	}

	@JsonSetter("minimumVersion")
	public void setMinimumVersion(String minimumVersion) {
		this.minimumVersion = minimumVersion;
	}

	@JsonProperty("minimumVersion")
	public String getMinimumVersion() {
		return minimumVersion;
	}

	@JsonSetter("blockMessage")
	public void setBlockMessage(String blockMessage) {
		this.blockMessage = blockMessage;
	}

	@JsonProperty("blockMessage")
	public String getBlockMessage() {
		return blockMessage;
	}
}
