/*
 * Checks URLException's lookups against a fixed exception map whose keys are hosts and whose
 * entries are domains or URL prefixes, and how addException replaces a key's list. JUnit builds a
 * new instance per test, so the field's mutation in addExceptionReplacesTheDomainList does not
 * reach other tests.
 */
package com.selbevan.eunitymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class URLExceptionTest {

    final URLException exceptions = new URLException(
            "{\"pacs.example.org\":[\"cdn.example.net\",\"https://pacs.example.org/search\"],\"other.example.com\":[]}");

    @Test
    public void exceptionsAreKeyedByTheTrimmedHost() {
        assertTrue(exceptions.isException("https://www.pacs.example.org/viewer"));
        assertFalse(exceptions.isException("https://example.org/viewer"));
        assertFalse(exceptions.isException("not a url"));
        // Text that is not JSON acts as an empty map.
        assertFalse(new URLException("not json").isException("https://pacs.example.org/viewer"));
    }

    @Test
    public void linksMatchTheBaseListBySuffix() {
        // img.cdn.example.net ends with the entry at a dot boundary; badcdn.example.net shares the
        // suffix without one and fails.
        assertTrue(exceptions.isDomainException("https://pacs.example.org", "https://img.cdn.example.net"));
        assertFalse(exceptions.isDomainException("https://pacs.example.org", "https://cdn.example.com"));
        assertFalse(exceptions.isDomainException("https://pacs.example.org", "https://badcdn.example.net"));
        assertFalse(exceptions.isDomainException("https://unknown.example.org", "https://img.cdn.example.net"));
    }

    @Test
    public void searchListViewerUrlsMatchByPrefix() {
        // Entries that are URLs match by prefix, so a path merely containing search fails.
        assertTrue(exceptions.isSearchListViewerException("https://pacs.example.org/search?list=1"));
        assertFalse(exceptions.isSearchListViewerException("https://pacs.example.org/viewer/search"));
    }

    @Test
    public void addExceptionReplacesTheDomainList() throws Exception {
        // The array's first element is the key; the rest replace its list, and the map still has
        // two keys.
        exceptions.addException(new JSONArray("[\"pacs.example.org\",\"a.example.net\",\"b.example.net\"]"));
        assertEquals("[\"a.example.net\",\"b.example.net\"]", exceptions._urlExceptions.getJSONArray("pacs.example.org").toString());
        assertEquals(2, exceptions._urlExceptions.length());
        URLException unparsable = new URLException("not json");
        // An instance built from unparsable text still accepts an added list.
        unparsable.addException(new JSONArray("[\"pacs.example.org\",\"a.example.net\"]"));
        assertTrue(unparsable.isDomainException("https://pacs.example.org", "https://a.example.net"));
    }
}
