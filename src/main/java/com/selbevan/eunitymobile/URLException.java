package com.selbevan.eunitymobile;

import java.net.URI;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class URLException
{
    JSONObject _urlExceptions;

    /**
     * Unparsable input leaves _urlExceptions null, and then every lookup returns false.
     */
    URLException(String ehrExceptions) {
        try {
            _urlExceptions = new JSONObject(ehrExceptions);
        } catch (Exception e) {}
    }

    /**
     * Only the trimmed host is matched against the keys. A URL that fails to parse or has no host
     * returns false.
     */
    boolean isException(String url) {
        if(_urlExceptions == null)
            return false;

        try {
            URI uri = new URI(url);

            String domain = trimDomain(uri.getHost());

            Iterator<String> baseKeys = _urlExceptions.keys();
            while (baseKeys.hasNext())
                if (domain.equals(baseKeys.next()))
                    return true;

        } catch (Exception e) {}
        return false;
    }

    boolean isDomainException(String url, String domain) {
        if(!isException(url))
            return false;
        try
        {
            URI uri = new URI(url);
            // The list is looked up by the base URL's host, so it belongs to the server rather
            // than to the link.
            JSONArray domainExceptions = _urlExceptions.getJSONArray(trimDomain(uri.getHost()));           // get list of exceptions for the base domain
            String domainHost = new URI(domain).getHost();
            // Suffix match on a dot boundary, so an entry "b.c" accepts the hosts "b.c" and "a.b.c" but not "ab.c".
            for (int i = 0; i < domainExceptions.length(); i++)       // check if exception matches domain
                if (domainHost.equals(domainExceptions.getString(i)) || domainHost.endsWith("." + domainExceptions.getString(i)))
                    return true;
        } catch (Exception e) {
        }
        return false;
    }

    boolean isSearchListViewerException(String url) {
        if(_urlExceptions == null)
            return false;

        if(!isException(url))
            return false;
        try {
            URI uri = new URI(url);
            String trimmedDomain = trimDomain(uri.getHost());

            JSONArray baseExceptions = _urlExceptions.getJSONArray(trimmedDomain);           // get list of exceptions for the base domain
            // Entries here are compared as prefixes of the whole URL, including the scheme.
            for (int i = 0; i < baseExceptions.length(); i++)       // check if exception matches the url
                if (url.startsWith(baseExceptions.getString(i)))
                    return true;

        } catch (Exception e) {}
        return false;
    }

    String trimDomain(String domain){
        if(domain.startsWith("www."))
            domain = domain.substring("www.".length());
        return domain;
    }

    //Add another URL for redirection exceptions
    void addException(JSONArray exceptionsJSON) throws Exception {
        if (exceptionsJSON.length() <= 0)
            return;

        // The first element is the domain key, and the rest replaces any existing list for it.
        // Example: ["d","p1","p2"] stores d -> ["p1","p2"].
        String domain = (String)exceptionsJSON.remove(0);          // remove the first element that is just the applicable domain
        if (_urlExceptions == null)
            _urlExceptions = new JSONObject();
        _urlExceptions.put(domain, exceptionsJSON);
    }
}
