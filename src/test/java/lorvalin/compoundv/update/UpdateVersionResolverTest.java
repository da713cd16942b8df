/*
 * Builds candidates from a Modrinth-style JSON array and a CurseForge-style files object, then
 * asks newestAbove for a version above 1.2.0+1.20.1. The expected result merges 1.3.0+1.20.1 from
 * both sources into one newest version carrying both sources. It drops the 1.1.0 release and the
 * entries "not a version" and "other.zip". It lists releases for 1.2.5 and 1.3.0.
 */
package lorvalin.compoundv.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.SemanticVersion;
import org.junit.jupiter.api.Test;

class UpdateVersionResolverTest {
	@Test
	void mergesBothSourcesOfTheNewestVersionAndSkipsOlderOnes() throws Exception {
		List<UpdateVersionResolver.Candidate> candidates = new ArrayList<>(UpdateVersionResolver.parseModrinth(
			"[{\"version_number\":\"1.3.0+1.20.1\",\"changelog\":\"# Big update\\nmore\"},"
				+ "{\"version_number\":\"1.1.0+1.20.1\"},{\"version_number\":\"not a version\"}]"));
		// The 1.2.5 file uses "display" rather than "name", yet it appears among the releases, so
		// either key yields a candidate.
		candidates.addAll(UpdateVersionResolver.parseCurseForge(
			"{\"files\":[{\"name\":\"CompoundV-1.3.0+1.20.1.jar\"},{\"display\":\"compoundv-1.2.5+1.20.1.jar\"},{\"name\":\"other.zip\"}]}"));

		UpdateVersionResolver.Result result = UpdateVersionResolver
			.newestAbove(SemanticVersion.parse("1.2.0+1.20.1"), candidates).orElseThrow();

		assertEquals("1.3.0+1.20.1", result.newestVersion().getFriendlyString());
		assertEquals(Set.of(UpdateVersionResolver.Source.MODRINTH, UpdateVersionResolver.Source.CURSEFORGE), result.sources());
		// Expected order is 1.2.5 then 1.3.0; the CurseForge-only 1.2.5 has no changelog and gets
		// a "Version ..." title, while the Modrinth changelog's heading line "# Big update"
		// becomes the title "Big update".
		assertEquals(List.of("Version 1.2.5+1.20.1", "Big update"),
			result.releases().stream().map(UpdateVersionResolver.Release::title).toList());
		// An empty result here requires that 1.3.0+1.20.1 not count as newer than a bare 1.3.0.
		assertTrue(UpdateVersionResolver.newestAbove(SemanticVersion.parse("1.3.0"), candidates).isEmpty());
	}
}
