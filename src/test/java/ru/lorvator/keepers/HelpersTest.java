/*
 * Checks that Api puts every parameter into the backend URL and that HttpUtil.parseParameters
 * decodes a query back into a map.
 */
package ru.lorvator.keepers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ru.lorvator.keepers.util.HttpUtil;

/** Job 11: the backend URL and query parsing that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void apiBuildsTheBackendUrlWithEveryParameter() {
        String url = Api.create().processPurchase("42", "gems_100", "token-1").build();

        String base = "https://game-backend.example/google/api?";
        // Only the base is compared as text; the query is parsed into a map, so the order of the
        // parameters does not matter.
        assertEquals(base, url.substring(0, base.length()));
        Map<String, String> params = HttpUtil.parseParameters(url.substring(base.length()));
        assertEquals(Map.of("method", "processPurchase", "u", "42", "sku", "gems_100", "purchaseToken", "token-1"), params);
    }

    @Test
    public void parseParametersDecodesKeysAndValues() {
        // "c=" gives an empty string, not a missing key.
        assertEquals(Map.of("a", "1", "b", "x y", "c", ""), HttpUtil.parseParameters("a=1&b=x%20y&c="));
    }
}
