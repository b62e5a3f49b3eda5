/*
 * Calls MapHelper.loadTiles twice and reads back which tile files landed in osmdroid's file cache.
 * The first call uses a tiny box at the equator and the date line, which must yield exactly the
 * four tiles around that corner. The second call asks for zoom -3 to 40 and must produce tiles at
 * every level from 0 to 18 with no error toast. AppHost.settle is what lets each batch of
 * downloads finish before the cache is listed.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the offline tiles rest on: MapHelper's box around a point, MyCacheManager's tile range and zoom clamp. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

	@Test
	public void boxTileRangeAndZoomClamp() throws IOException {
		AppHost host = new AppHost();
		Context context = RuntimeEnvironment.getApplication();
		// ±0.001° about a point by the equator and the date line: both tiles on each axis, x wrapping to 0
		MapHelper.loadTiles(context, 0.0005, 179.9995, 0.001, 10, 10);
		host.settle();
		assertEquals(Set.of("10/1023/511", "10/1023/512", "10/0/511", "10/0/512"), tiles());
		// zoom -3..40 is clamped to the map's 0..18: every level has a tile, none fails
		MapHelper.loadTiles(context, 55.7575, 37.6136, 0.00001, -3, 40);
		host.settle();
		Set<String> levels = new TreeSet<>();
		for (String tile : tiles()) {
			// Zero-padding makes the TreeSet's string order match numeric order, so "10" sorts
			// after "09" and not after "1".
			levels.add(String.format("%02d", Integer.parseInt(tile.split("/")[0])));
		}
		assertEquals("[00, 01, 02, 03, 04, 05, 06, 07, 08, 09, 10, 11, 12, 13, 14, 15, 16, 17, 18]", levels.toString());
		assertNull(ShadowToast.getTextOfLatestToast()); // "Loading completed with N errors."
	}

	/** The tiles in osmdroid's file cache (OpenStreetMapTileProviderConstants.TILE_PATH_BASE), as "z/x/y". */
	static Set<String> tiles() throws IOException {
		// Cached files sit under a Mapnik folder as z/x/y.png.tile; stripping the suffix from the
		// relative path gives "z/x/y".
		Path base = OpenStreetMapTileProviderConstants.TILE_PATH_BASE.toPath().resolve("Mapnik");
		try (Stream<Path> files = Files.walk(base)) {
			return files.filter(Files::isRegularFile).map(f -> base.relativize(f).toString().replace(".png.tile", ""))
					.collect(Collectors.toSet());
		}
	}
}
