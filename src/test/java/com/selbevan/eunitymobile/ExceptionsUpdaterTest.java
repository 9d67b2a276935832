package com.selbevan.eunitymobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExceptionsUpdaterTest {

    static final String PAGE_EXCEPTIONS = "{\"127.0.0.1\":[\"old.example.org\"]}";

    //Fetches the list for baseAddress into the page's exceptions and returns what they hold then
    static String update(String baseAddress) throws Exception {
        URLException exceptions = new URLException(PAGE_EXCEPTIONS);
        ExceptionsUpdater updater = new ExceptionsUpdater(baseAddress, exceptions);
        updater.start();
        updater.join();
        return exceptions._urlExceptions.toString();
    }

    @Test
    public void failedFetchesLeaveTheExceptions() throws Exception {
        String base;
        try (ViewerServer server = new ViewerServer(0, "[\"127.0.0.1\",\"new.example.org\"]")) {
            base = server.baseAddress();
            // Not found: the list lies under the server's own address only
            assertEquals(PAGE_EXCEPTIONS, update(base + "/elsewhere"));
        }
        // No server
        assertEquals(PAGE_EXCEPTIONS, update(base));
        try (ViewerServer server = new ViewerServer(0, "{\"127.0.0.1\":[\"new.example.org\"]}")) {
            assertEquals(PAGE_EXCEPTIONS, update(server.baseAddress()));
        }
    }
}
