/*
 * Checks the liked-pages and funny-pages screens. The liked list is filled from the Graph API
 * likes request and follows its after cursor to a second page, while the funny list holds a fixed
 * set of pages. A tap on a row opens a VideosFragment that loads that page's videos. Responses are
 * set on the facebook helper before the activity starts, and waitFor holds each check until the
 * list has loaded.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrinix.birend.videodownloader.fragment.VideosFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Liked pages from the Graph API and the fixed funny pages; a tap lists that page's videos.
 */
public class PagesTest extends AppTestBase {

    /**
     * Clicks the row at position, passing the position as both position and id, then runs pending
     * work so the screen switch is done before the caller checks.
     */
    private static void tapRow(MainActivity main, int position) {
        list(main).performItemClick(list(main).getChildAt(position), position, position);
        idle();
    }

    @Test
    public void likedPagesLoadPageAfterPageThenAPagesVideos() throws Exception {
        // The first page carries after cursor P1, so the list asks for a second page with
        // after=P1. That page has no cursor, which ends the list. Its entry has only a category,
        // and the row shows that category where a name would be.
        facebook.answer("graph.facebook.com/me/likes", "{\"data\":[{\"id\":\"501\",\"name\":\"Cats\"}],"
                + "\"paging\":{\"cursors\":{\"after\":\"P1\"}}}");
        facebook.answer("graph.facebook.com/me/likes?after=P1", "{\"data\":[{\"id\":\"502\",\"category\":\"Dogs\"}]}");
        facebook.answer("graph.facebook.com/502/videos", VideosTest.PAGE_2);
        MainActivity main = startMain();
        tapMenu(main, R.string.action_page);
        waitFor(() -> showsItems(list(main), 2));
        assertEquals(Arrays.asList("Liked pages", "Cats", "Dogs"), texts(shown(main).getView()));

        // Position 1 is the second page, id 502, whose videos request is checked below.
        tapRow(main, 1);
        assertTrue(shown(main) instanceof VideosFragment);
        waitFor(() -> texts(shown(main).getView()).contains("Party"));
        assertEquals("Liked page videos", texts(shown(main).getView()).get(0));
        // The request must be the page's videos path followed by a query, whatever its parameters.
        assertTrue(facebook.requests.stream().anyMatch(r -> r.startsWith("graph.facebook.com/502/videos?")));
    }

    @Test
    public void aFailedLikedPagesRequestShowsItsErrorAndEndsTheList() throws Exception {
        // A 500 on the likes request shows the failed_get_pages toast, removes the pending row so
        // the count is 0, and shows the not-found text.
        facebook.fail("graph.facebook.com/me/likes", 500);
        MainActivity main = startMain();
        tapMenu(main, R.string.action_page);
        waitFor(() -> main.getString(R.string.failed_get_pages).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list(main).getCount());
        assertTrue(texts(shown(main).getView()).contains(main.getString(R.string.pages_not_found)));
    }

    @Test
    public void funnyPagesListTheFixedPagesThenAPagesVideos() throws Exception {
        // Only the videos of the page tapped below are answered; the list of pages itself needs no
        // request.
        facebook.answer("graph.facebook.com/573031789435462/videos", VideosTest.PAGE_1);
        MainActivity main = startMain();
        tapMenu(main, R.string.action_funny);
        waitFor(() -> showsItems(list(main), 4));
        assertEquals(Arrays.asList("Funny pages", "Best Damn Funny Video", "Funny Videos", "Totally Funny and Amazing",
                "Funniest And Craziest Videos"), texts(shown(main).getView()));

        // Row 1 has to be the page with the answered id, because the test waits for a title from
        // PAGE_1.
        tapRow(main, 1);
        waitFor(() -> texts(shown(main).getView()).contains("Beach day"));
        assertEquals("Funny page videos", texts(shown(main).getView()).get(0));
    }
}
