// Stand-in for the application server's media range: a media type with a quality, and content negotiation against Accept.
package com.ibm.team.jfs.app.http.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;

/** A media type with a quality; the media type parameters and accept extensions are not used here. */
public class MediaRange {

	private final String type;
	private final float quality;

	public MediaRange(String type, Map<String, String> parameters, Float quality, Map<String, String> extensions) {
		this(type, parameters, quality == null ? 1.0f : quality.floatValue(), extensions);
	}

	public MediaRange(String type, Map<String, String> parameters, float quality, Map<String, String> extensions) {
		this.type = type == null ? "*/*" : type.trim(); //$NON-NLS-1$
		this.quality = quality;
	}

	/** @return the media type, e.g. application/json */
	public String getType() {
		return type;
	}

	public float getQuality() {
		return quality;
	}

	/** @return whether this range (which may hold wildcards) covers the given media type */
	public boolean matches(String mediaType) {
		String[] mine = baseType(type).split("/", 2); //$NON-NLS-1$
		String[] other = baseType(mediaType).split("/", 2); //$NON-NLS-1$
		if ("*".equals(mine[0])) { //$NON-NLS-1$
			return true;
		}
		if (!mine[0].equals(other[0])) {
			return false;
		}
		return mine.length < 2 || "*".equals(mine[1]) || (other.length == 2 && mine[1].equals(other[1])); //$NON-NLS-1$
	}

	/** @return the media type without parameters, in lower case */
	static String baseType(String mediaType) {
		int semicolon = mediaType.indexOf(';');
		return (semicolon < 0 ? mediaType : mediaType.substring(0, semicolon)).trim().toLowerCase(Locale.ENGLISH);
	}

	/** Parses an Accept header into media ranges (no header means any type). */
	public static List<MediaRange> parseAccept(String accept) {
		List<MediaRange> ranges = new ArrayList<MediaRange>();
		if (accept == null || accept.trim().length() == 0) {
			ranges.add(new MediaRange("*/*", null, 1.0f, null)); //$NON-NLS-1$
			return ranges;
		}
		for (String part : accept.split(",")) { //$NON-NLS-1$
			String[] pieces = part.split(";"); //$NON-NLS-1$
			float q = 1.0f;
			for (int i = 1; i < pieces.length; i++) {
				String piece = pieces[i].trim();
				if (piece.startsWith("q=")) { //$NON-NLS-1$
					try {
						q = Float.parseFloat(piece.substring(2).trim());
					} catch (NumberFormatException e) {
						q = 0.0f;
					}
				}
			}
			if (pieces[0].trim().length() > 0) {
				ranges.add(new MediaRange(pieces[0].trim(), null, q, null));
			}
		}
		return ranges;
	}

	/**
	 * Picks, from the media ranges the server offers, the one the request's Accept header prefers most
	 * (client quality times server quality; the most specific client range decides the client quality).
	 *
	 * @return the preferred offered range, or null when none is acceptable
	 */
	public static MediaRange computePreferredMediaRange(List<? extends MediaRange> offered, HttpRequest request) {
		List<MediaRange> accepted = parseAccept(HttpParseUtil.getHeaderValue("Accept", request)); //$NON-NLS-1$
		MediaRange best = null;
		float bestScore = 0.0f;
		for (MediaRange candidate : offered) {
			float clientQuality = clientQuality(accepted, candidate.getType());
			float score = clientQuality * candidate.getQuality();
			if (score > bestScore) {
				best = candidate;
				bestScore = score;
			}
		}
		return best;
	}

	/** @return the quality the client gives the media type: from its most specific matching range, 0 if none */
	static float clientQuality(List<MediaRange> accepted, String mediaType) {
		float quality = 0.0f;
		int specificity = -1;
		for (MediaRange range : accepted) {
			if (range.matches(mediaType)) {
				String base = baseType(range.getType());
				int rangeSpecificity = base.equals("*/*") ? 0 : base.endsWith("/*") ? 1 : 2; //$NON-NLS-1$ //$NON-NLS-2$
				if (rangeSpecificity > specificity) {
					specificity = rangeSpecificity;
					quality = range.getQuality();
				}
			}
		}
		return quality;
	}

	@Override
	public String toString() {
		return type + ";q=" + quality; //$NON-NLS-1$
	}
}
