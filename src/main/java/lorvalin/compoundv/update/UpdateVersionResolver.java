/*
 * Turns release listings fetched as JSON into parsed versions and picks those newer than the
 * installed one. Modrinth arrays and CurseForge file objects are each parsed into Candidate lists,
 * and entries whose version text fails to parse are dropped. newestAbove then sorts the combined
 * candidates and groups equal versions into Release records with merged sources. It reports the
 * highest of them as the Result. Titles come from a leading "# " changelog heading or fall back to
 * "Version " plus the friendly version string.
 */
package lorvalin.compoundv.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class UpdateVersionResolver {
	/**
	 * The capture group holds everything between the "compoundv-" prefix and ".jar", so
	 * "compoundv-1.4.2.jar" yields "1.4.2"; matching ignores case.
	 */
	private static final Pattern CURSE_FILE = Pattern.compile("^compoundv-(.+)\\.jar$", Pattern.CASE_INSENSITIVE);

	public enum Source {
		MODRINTH,
		CURSEFORGE
	}

	public record Candidate(Version version, Source source, String changelog) {
	}

	public record Release(Version version, Set<Source> sources, String title, String changelog) {
		/**
		 * Sources are copied into an immutable set, a null or blank title becomes "Version " plus
		 * the friendly version, and a null changelog becomes empty.
		 */
		public Release {
			sources = Set.copyOf(sources);
			title = title == null || title.isBlank() ? "Version " + version.getFriendlyString() : title;
			changelog = changelog == null ? "" : changelog;
		}
	}

	public record Result(Version installedVersion, Version newestVersion, Set<Source> sources, String changelog,
		List<Release> releases) {
		public Result {
			sources = Set.copyOf(sources);
			changelog = changelog == null ? "" : changelog;
			releases = List.copyOf(releases);
		}

		/**
		 * Builds a one-release list from the newest version, with the title derived from the
		 * changelog.
		 */
		public Result(Version installedVersion, Version newestVersion, Set<Source> sources, String changelog) {
			this(installedVersion, newestVersion, sources, changelog,
				List.of(new Release(newestVersion, sources, releaseTitle(newestVersion, changelog), changelog)));
		}
	}

	private UpdateVersionResolver() {
	}

	/**
	 * Malformed JSON makes the parser throw; a non-array root gives an empty list, and entries
	 * without a primitive version_number are skipped.
	 */
	public static List<Candidate> parseModrinth(String json) {
		JsonElement root = JsonParser.parseString(json);
		if (!root.isJsonArray()) {
			return List.of();
		}

		List<Candidate> candidates = new ArrayList<>();
		for (JsonElement element : root.getAsJsonArray()) {
			if (!element.isJsonObject()) {
				continue;
			}

			JsonObject object = element.getAsJsonObject();
			if (object.has("version_number") && object.get("version_number").isJsonPrimitive()) {
				addCandidate(candidates, object.get("version_number").getAsString(), Source.MODRINTH, stringValue(object, "changelog"));
			}
		}
		return candidates;
	}

	/**
	 * Versions come only from file names of the root's "files" array, so these candidates carry no
	 * changelog.
	 */
	public static List<Candidate> parseCurseForge(String json) {
		JsonElement root = JsonParser.parseString(json);
		if (!root.isJsonObject()) {
			return List.of();
		}

		JsonElement filesElement = root.getAsJsonObject().get("files");
		if (filesElement == null || !filesElement.isJsonArray()) {
			return List.of();
		}

		List<Candidate> candidates = new ArrayList<>();
		for (JsonElement element : filesElement.getAsJsonArray()) {
			if (!element.isJsonObject()) {
				continue;
			}

			JsonObject file = element.getAsJsonObject();
			String fileName = stringValue(file, "name");
			if (fileName == null) {
				// "display" is only consulted when "name" is missing or not a string.
				fileName = stringValue(file, "display");
			}
			if (fileName == null) {
				continue;
			}

			Matcher matcher = CURSE_FILE.matcher(fileName);
			if (matcher.matches()) {
				addCandidate(candidates, matcher.group(1), Source.CURSEFORGE, null);
			}
		}
		return candidates;
	}

	/**
	 * Only strictly newer versions pass the filter, and ascending order puts equal versions next
	 * to each other so the loop can group them. Example: installed 1.0.0 with candidates 1.1.0
	 * (Modrinth), 1.1.0 (CurseForge) and 0.9.0 gives one release, 1.1.0, with both sources.
	 */
	public static Optional<Result> newestAbove(Version installedVersion, List<Candidate> candidates) {
		List<Candidate> newer = candidates.stream()
			.filter(candidate -> candidate.version().compareTo(installedVersion) > 0)
			.sorted(Comparator.comparing(Candidate::version))
			.toList();
		if (newer.isEmpty()) {
			return Optional.empty();
		}

		// Merge candidates of equal version into one release, keeping the first non-blank changelog
		List<Release> releases = new ArrayList<>();
		Version version = null;
		String changelog = "";
		EnumSet<Source> sources = EnumSet.noneOf(Source.class);
		for (Candidate candidate : newer) {
			// A different version closes the current group, so sources and changelog start fresh
			// for the next one.
			if (version != null && candidate.version().compareTo(version) != 0) {
				releases.add(release(version, sources, changelog));
				sources = EnumSet.noneOf(Source.class);
				changelog = "";
			}
			version = candidate.version();
			sources.add(candidate.source());
			// A null changelog from a CurseForge candidate never replaces one already found.
			if (changelog.isBlank() && candidate.changelog() != null) {
				changelog = candidate.changelog();
			}
		}
		// The last group is still open after the loop; newer is not empty, so version is set here.
		releases.add(release(version, sources, changelog));
		Release newest = releases.get(releases.size() - 1);
		return Optional.of(new Result(installedVersion, newest.version(), newest.sources(), newest.changelog(), releases));
	}

	private static Release release(Version version, Set<Source> sources, String changelog) {
		return new Release(version, sources, releaseTitle(version, changelog), changelog);
	}

	// Uses a "# " heading on the first non-empty changelog line as the title
	static String releaseTitle(Version version, String changelog) {
		if (changelog != null) {
			// CRLF and lone CR are normalised to LF before splitting.
			for (String line : changelog.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				if (trimmed.startsWith("# ")) {
					return trimmed.substring(2).trim();
				}
				// Only the first non-empty line counts: "\n# Big update" gives "Big update", while
				// "## Notes" fails the "# " test.
				break;
			}
		}
		return "Version " + version.getFriendlyString();
	}

	private static void addCandidate(List<Candidate> candidates, String value, Source source, String changelog) {
		try {
			// Surrounding whitespace is trimmed, and a value that fails to parse is silently
			// dropped, so one bad entry does not abort the list.
			candidates.add(new Candidate(SemanticVersion.parse(value.trim()), source, changelog));
		} catch (VersionParsingException ignored) {
		}
	}

	private static String stringValue(JsonObject object, String key) {
		JsonElement value = object.get(key);
		// Numbers and booleans are primitives but not strings, so they also yield null.
		return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
	}
}
