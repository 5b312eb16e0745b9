/*
 * Checks the search-string rewriting, the splitting of a search into words, and PageInfo paging on
 * plain lists. Two end-to-end tests then create uniquely named items over HTTP and query
 * ple/product_search. One reads hit counts and totals page by page. The other reads the hit
 * summary of a match found in a property value.
 */
package com.ibm.relm.ple.service.helper.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;

import standin.host.BrowserSession;

/** Search strings get a wildcard on their last real word; results are cut into pages. */
public class ProductSearchHelperTest {

	@Test
	public void wildcardGoesOnTheLastWordThatIsNoPhraseNumberOrLetter() {
		// Surrounding spaces are trimmed, and only the last word gets the wildcard.
		assertEquals("led lamp*", ProductSearchHelper.injectWildcardsToImproveSearchString(" led lamp ", false));
		// With the flag true, the last word is also appended again without the star.
		assertEquals("led lamp* lamp", ProductSearchHelper.injectWildcardsToImproveSearchString("led lamp", true));
		// Scanning back from the end, x is a single letter, 4.5 is a number and "big lamp" is a
		// phrase, so the star lands on red.
		assertEquals("red* \"big lamp\" 4.5 x", ProductSearchHelper.injectWildcardsToImproveSearchString("red \"big lamp\" 4.5 x", false));
		// The colon of a field prefix becomes a space, so LED is the last word and gets the star.
		assertEquals("name LED*", ProductSearchHelper.injectWildcardsToImproveSearchString("name:LED", false));
		// A string that already holds a star is left unchanged.
		assertEquals("le*d lamp", ProductSearchHelper.injectWildcardsToImproveSearchString("le*d lamp", false));
		// A lone star is quoted rather than left as a bare wildcard.
		assertEquals("\"*\"", ProductSearchHelper.injectWildcardsToImproveSearchString("*", true));
		// The page size comes first in the query string. The trimmed term loses its caret before
		// the star is added.
		assertEquals("size=10&q=leds*", ProductSearchHelper.generateSearchQueryString(10, " leds^ "));
		// Words and phrases are lower-cased and a quoted phrase stays one entry. Upper-case OR is
		// dropped, but lower-case or is kept as a word.
		assertEquals(Arrays.asList("lamp", "red led", "or", "x"), SearchSummarizer.splitLuceneSearchString("lamp OR \"Red LED\" or X", Locale.ROOT));
	}

	@Test
	public void pagesAreCutFromTheListAndKeepTheTotal() {
		List<String> items = Arrays.asList("a", "b", "c", "d", "e");
		// The first argument is the page size and the second the page number counted from 1. Page
		// 3 of size 2 starts at index 4, which leaves only e of the five items.
		Page<String> last = new PageInfo(2, 3).extractPage(items);
		assertEquals(Collections.singletonList("e"), last.getPageMembers());
		// The total counts the whole list, not just the page.
		assertEquals(5, last.getTotalResults());
		// Page 4 of size 2 would start at index 6, past the end, so the page is empty.
		assertTrue(new PageInfo(2, 4).extractPage(items).isEmpty());
		assertEquals(0, new PageInfo(2, 1).extractPage(Collections.<String> emptyList()).getTotalResults());
		// Pages of 2 over five items give 3 pages, and the last one holds one item.
		assertEquals(3, new PageInfo(2, 1).splitPages(items).size());

		// A page size that is not a number turns paging off instead of failing. The list is then
		// split into a single page.
		PageInfo unparsable = PageInfo.fromStrings("ten", null);
		assertEquals(false, unparsable.isUsingPaging());
		// A page size of Integer.MAX_VALUE gives back the whole list, even for page 3.
		assertEquals(items, new PageInfo(Integer.MAX_VALUE, 3).extractPage(items).getPageMembers());
		assertEquals(1, unparsable.splitPages(items).size());
		try {
			// Two members are offered for a page holding one, and the call throws
			// IllegalArgumentException.
			last.swapPageMembers(Arrays.asList(1, 2));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void productSearchFindsWordPrefixesPageByPage() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// Keeps only the lower-case letters of a random UUID, so the token is a single word unique
		// to this run.
		String token = "Find" + UUID.randomUUID().toString().replaceAll("[^a-z]", "");
		String product = Products.create(admin, "Shelf");
		for (String suffix : new String[] { "box", "bolt", "belt" }) {
			Products.createItem(admin, product, token + suffix, "[]");
		}

		JSONArray all = (JSONArray) Products.json(admin.get("ple/product_search?scope=all&q=" + token, null)).get("hits");
		assertEquals(3, all.size());
		// Page 2 of size 2 over three hits holds one, while totalResults still counts all three.
		JSONObject second = Products.json(admin.get("ple/product_search?scope=all&pageSize=2&pageNumber=2&q=" + token, null));
		assertEquals(1, ((JSONArray) second.get("hits")).size());
		assertEquals(3L, ((Number) second.get("totalResults")).longValue());
		// Page number 0 is answered like the first page.
		assertEquals(2, ((JSONArray) Products.json(admin.get("ple/product_search?scope=all&pageSize=2&pageNumber=0&q=" + token, null)).get("hits")).size());
		// Every item name continues the token with b, so no name starts with the token followed by
		// x.
		assertEquals(0, ((JSONArray) Products.json(admin.get("ple/product_search?scope=all&q=" + token + "x", null)).get("hits")).size());
	}

	@Test
	public void summaryOfAMatchInAValueOnlyShowsTheValue() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String token = "Lamp" + UUID.randomUUID().toString().replaceAll("[^a-z]", "");
		String product = Products.create(admin, "Desk");
		// The token appears only in a property value, not in the item title.
		admin.form("POST", "ple/create_item_version", "configVersionUri", Products.resource(product), "title", "Light", "dimensions", "[]",
				"initialProperties", "{\"http://jazz.net/ns/pd/extensions#Colour\":\"Bright " + token + "\"}");

		JSONArray hits = (JSONArray) Products.json(admin.get("ple/product_search?scope=all&q=" + token, null)).get("hits");

		assertEquals(1, hits.size());
		// The summary is the matching value alone, without the property name.
		assertEquals("Bright " + token, ((JSONObject) hits.get(0)).get("hitSummary"));
	}
}
