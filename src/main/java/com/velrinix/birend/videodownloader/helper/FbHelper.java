/*
 * Fetches Facebook content in two ways: Graph API calls for the user's own videos, tagged videos
 * and liked pages, and cookie-based scraping of the mobile and desktop sites for the friend list
 * and a friend's videos. Cookie-based operations store their callback in mLastListener. They then
 * check the session with tryGetMe, or show the login dialog when no cookies are stored. The
 * session check ends in onGetSuccess or onError on that stored callback, and onGetSuccess starts
 * the scraping chain. Cookies and the friend list are read from and written back to
 * SettingsHelper, so both outlive this object. CheckHdLinkTask separately scrapes an embed page to
 * fill a video's HD and SD source links.
 */
package com.velrinix.birend.videodownloader.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velrinix.birend.videodownloader.AppConstants;
import com.velrinix.birend.videodownloader.R;
import com.velrinix.birend.videodownloader.fragment.LoginDlgFragment;
import com.velrinix.birend.videodownloader.model.FbFriend;
import com.velrinix.birend.videodownloader.model.FbPage;
import com.velrinix.birend.videodownloader.model.FbPages;
import com.velrinix.birend.videodownloader.model.FbVideo;
import com.velrinix.birend.videodownloader.model.FbVideoParam;
import com.velrinix.birend.videodownloader.model.FbVideos;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A ContextWrapper, so getString resolves the error messages that are passed to listeners.
 */
public class FbHelper extends ContextWrapper {
    private static final String TAG = "FbHelper";
    /**
     * Sent only with the videos_by request in loadFriendsVideo; the other scraping requests use
     * SslDownloadHelper's default.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; U; Android 2.2; en-gb; Nexus One Build/FRF50) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
    /**
     * Session cookies for scraping. Null means no session, so getFriends and getFriendsVideos open
     * the login dialog instead of checking the session.
     */
    private String mCookies = null;
    /**
     * Only one cookie-based operation can be pending. A new getFriends or getFriendsVideos call
     * replaces this, and every later scraping callback reports to the newest listener.
     */
    private OnGetMe mLastListener = null;
    /**
     * Friend cache that parseFriendAnswer appends to. It is set to null when a refresh calls
     * saveFriends(null), and OnGetMeFriends.onGetSuccess recreates it before scraping.
     */
    private List<FbFriend> mFriends = new ArrayList<FbFriend>();
    /**
     * Replaced by a new list on each getFriendsVideos call and filled by parseVideosAnswer. The
     * list itself is handed to the listener.
     */
    private List<FbVideo> mVideos;
    /**
     * Fixed page list shared by all instances; getFunnyPages passes this same list object to
     * listeners.
     */
    private static final List<FbPage> mFbFunny = new ArrayList<FbPage>();
    static {
        mFbFunny.add(new FbPage("1443400469217762", "Best Damn Funny Video"));
        mFbFunny.add(new FbPage("573031789435462", "Funny Videos"));
        mFbFunny.add(new FbPage("163706737065612", "Totally Funny and Amazing"));
        mFbFunny.add(new FbPage("174446452713479", "Funniest And Craziest Videos"));
    }

    /**
     * Created with no Looper argument, so it posts to the thread that constructed this helper;
     * that thread needs a Looper.
     */
    private Handler handler = new Handler();

    /**
     * Reads the stored cookies and the cached friends, so getFriends can answer from the cache
     * without any network call.
     */
    public FbHelper(Context base) {
        super(base);

        loadCookies();
        loadFriends();
    }

    /**
     * Pending step of a cookie-based operation: onGetSuccess runs once the session is confirmed,
     * onError reports any failure, and notifyParent hands over the finished result.
     */
    private interface OnGetMe {
        void onGetSuccess();

        void onError(String error);

        void notifyParent(Object data);
    }

    public interface OnGetPages {
        void onError(String error);

        void onPages(List<FbPage> page, String last);
    }

    public interface OnGetVideos {
        void onError(String error);

        void onVideos(List<FbVideo> videos, String last);
    }

    public interface OnGetResVideos {
        void onVideos(FbVideo vid);
    }

    public interface OnGetFriends {
        void onError(String error);

        void onFriends(List<FbFriend> friends, boolean firstCache);
    }

    /**
     * Gson target for the JSON in a link's data-store attribute; only videoID is read.
     */
    private class DataStore {
        public String videoID;
    }

    /**
     * Pending friend-list load: once the session is confirmed it scrapes friend pages from the
     * first page onward.
     */
    private class OnGetMeFriends implements OnGetMe {
        private OnGetFriends mListener = null;

        public OnGetMeFriends(OnGetFriends listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onGetSuccess() {
            // Success - load friends
            if (mFriends == null) {
                // A refresh may have set the cache to null through saveFriends(null), and
                // parseFriendAnswer adds to it without a null check.
                mFriends = new ArrayList<FbFriend>();
            }
            loadFriendsAsync(null);
        }

        @Override
        public void onError(String error) {
            if (mListener != null) {
                mListener.onError(error);
            }
        }

        /**
         * Receives mFriends from loadFriendsAsync; the flag true is passed as in the cached case.
         */
        @Override
        public void notifyParent(Object friends) {
            if (mListener != null) {
                mListener.onFriends((List<FbFriend>) friends, true);
            }
        }
    }

    /**
     * Pending load of one friend's videos, keyed by the id or name given to getFriendsVideos.
     */
    private class OnGetFriendsVideo implements OnGetMe {
        private OnGetVideos mListener = null;
        private String mId;

        public OnGetFriendsVideo(String id, OnGetVideos listener) {
            super();
            mListener = listener;
            mId = id;
        }

        @Override
        public void onGetSuccess() {
            // Success - load friend's videos
            tryGetFriend(mId);
        }

        @Override
        public void onError(String error) {
            if (mListener != null) {
                mListener.onError(error);
            }
        }

        @Override
        public void notifyParent(Object videos) {
            if (mListener != null) {
                // Scraped results carry no paging cursor, so null is passed as the last cursor.
                mListener.onVideos((List<FbVideo>) videos, null);
            }
        }
    }

    /**
     * Always returns true at once; the result arrives later through listener.onVideos on the main
     * thread.
     */
    public boolean getResVideoLinks(FbVideo vid, OnGetResVideos listener) {
        CheckHdLinkTask task = new CheckHdLinkTask(vid, listener);
        task.execute();
        return true;
    }

    /**
     * Downloads the embed page of one video in the background and pulls HD and SD source URLs out
     * of an inline script's JSON parameters.
     */
    private class CheckHdLinkTask extends AsyncTask<Void, Void, FbVideoParam> {
        private FbVideo mVideo = null;
        private OnGetResVideos mListener = null;

        public CheckHdLinkTask(FbVideo video, OnGetResVideos listener) {
            super();
            mVideo = video;
            mListener = listener;
        }

        @Override
        protected FbVideoParam doInBackground(Void... vs) {
            FbVideoParam param = null;

            if (mVideo != null && mVideo.id != null) {
                // The video id is appended to the embed link; a null download leaves param null.
                String s = SslDownloadHelper.downloadUrl(AppConstants.FB_EMBED_VIDEO_LINK + mVideo.id);
                if (s != null) {
                    // The params must lie after the first JSCC.init script and before that
                    // script's closing tag. The test idx > 0 also skips a match at position 0.
                    int idx = s.indexOf("<script>JSCC.init");
                    if (idx > 0) {
                        int idxParams = s.indexOf("[[\"params\",\"", idx);
                        int idxEnd = s.indexOf("</script>", idx);
                        if (idxParams > 0 && idxParams < idxEnd) {
                            int idxEndParams = s.indexOf("\"]", idxParams);
                            if (idxEndParams > 0) {
                                // Skipping 12 characters passes over the whole marker [["params","
                                // including its final quote. For example, [["params","abc"] gives
                                // abc, up to but not including the closing "] pair.
                                s = s.substring(idxParams + 12, idxEndParams);
                                s = decode(s);
                                try {
                                    // A malformed payload becomes a null param, which
                                    // onPostExecute treats the same as a failed download.
                                    param = new Gson().fromJson(s, FbVideoParam.class);
                                } catch (JsonSyntaxException e) {
                                    param = null;
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            return param;
        }

        @Override
        protected void onPostExecute(FbVideoParam param) {
            super.onPostExecute(param);

            // Entries are visited in order, so a later entry's link overwrites an earlier one. In
            // each entry the no_ratelimit link wins over the plain link, and a null in both keeps
            // the current value.
            if (param != null && param.video_data != null && param.video_data.size() != 0) {
                for (FbVideoParam.VideoData data : param.video_data) {
                    if (data.hd_src_no_ratelimit != null) {
                        mVideo.sourceHd = data.hd_src_no_ratelimit;
                    } else if (data.hd_src != null) {
                        mVideo.sourceHd = data.hd_src;
                    }

                    if (data.sd_src_no_ratelimit != null) {
                        mVideo.sourceSd = data.sd_src_no_ratelimit;
                    } else if (data.sd_src != null) {
                        mVideo.sourceSd = data.sd_src;
                    }
                }
            }

            // The listener is called even when nothing was found, and then gets the video with its
            // links unchanged.
            if (mListener != null) {
                mListener.onVideos(mVideo);
            }
        }

        /**
         * Turns the escaped sequences in the embedded params back into the JSON punctuation mapped
         * here, so Gson can parse the result.
         */
        private String decode(String s) {
            return s.replace("\\u00257B", "{").replace("\\u002522", "\"").replace("\\u00253A", ":").replace(
                    "\\u00252C", ",").replace("\\u00255B", "[").replace("\\u00255C", "\\")
                           .replace("\\u00252F", "/").replace("\\u00253F", "?").replace("\\u00253D", "=")
                           .replace("\\u002526", "&").replace("\\u00257D", "}").replace("\\u00255D", "]");
        }
    }

    /**
     * Graph request for the user's uploaded videos; after is the cursor from the previous page, or
     * null for the first page.
     */
    public void getSelfVideos(String after, final OnGetVideos listener) {
        requestFbData("me", "videos/uploaded", FbVideo.getFieldsToRequest(), after,
                      new FbDataRequestListener() {
                          @Override
                          public void onGetData(String data) {
                              parseVideoResponse(data, listener);
                          }
                      }); // Get only uploaded videos
    }

    public void getTaggedVideos(String after, final OnGetVideos listener) {
        requestFbData("me", "videos/tagged", FbVideo.getFieldsToRequest(), after,
                      new FbDataRequestListener() {
                          @Override
                          public void onGetData(String data) {
                              parseVideoResponse(data, listener);
                          }
                      }); // Get only tagged videos
    }

    /**
     * Only a null response calls onError. JSON that does not parse still calls onVideos, with null
     * data and a null cursor.
     */
    private void parseVideoResponse(String data, OnGetVideos listener) {
        FbVideos vids;
        if (data != null) {
            vids = null;
            String last = null;
            try {
                vids = new Gson().fromJson(data, FbVideos.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            // The after cursor is passed back so the caller can ask for the next page.
            if (vids != null && vids.paging != null && vids.paging.cursors != null) {
                last = vids.paging.cursors.after;
            }

            if (listener != null) {
                listener.onVideos(vids != null ? vids.data : null, last);
            }
        } else {
            // Send signal that error
            if (listener != null) {
                listener.onError(getString(R.string.failed_get_videos));
            }
        }
    }

    /**
     * Builds a Graph request for /path/pref with the page limit, the optional fields and the
     * optional after cursor, and runs it asynchronously. The listener receives the raw response
     * text, or null when the response is null.
     */
    private void requestFbData(String path, String pref, String fields, String after,
                               final FbDataRequestListener listener) {
        Log.d(TAG, "Request after: " + after);
        Bundle params = new Bundle();
        params.putString(AppConstants.FB_GRAPH_API_LIMIT, AppConstants.FB_GRAPH_API_LIMIT_COUNT);

        if (fields != null) {
            params.putString(AppConstants.FB_GRAPH_API_FIELDS, fields);
        }

        if (after != null) {
            params.putString(AppConstants.FB_GRAPH_API_AFTER, after);
        }

        // For example, path "me" and pref "likes" give "/me/likes", sent with the current access
        // token.
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                                                "/" + path + "/" + pref, params, null,
                                                new GraphRequest.Callback() {
                                                    @Override
                                                    public void onCompleted(GraphResponse response) {
                                                        String videos = null;
                                                        if (response != null) {
                                                            videos = response.getRawResponse();
                                                        }

                                                        if (listener != null) {
                                                            // The parsers and listeners run inside the SDK
                                                            // callback, so their exceptions are caught and
                                                            // printed here instead of propagating.
                                                            try {
                                                                listener.onGetData(videos);
                                                            }catch (Exception e){
                                                                e.printStackTrace();
                                                            }

                                                        }
                                                    }
                                                });
        request.executeAsync();
    }

    /**
     * For example, id "123" with w 100 and h 80 gives the Graph path
     * 123/picture?width=100&height=80. The current access token is appended when one exists.
     */
    private String getCoverUrl(String id, int w, int h) {
        return "https://graph.facebook.com/" + id + "/picture?" + "width=" + w + "&height=" + h +
               ((AccessToken.getCurrentAccessToken() != null) ?
                       ("&access_token=" + AccessToken.getCurrentAccessToken().getToken()) : ("")); }

    /**
     * Prefers the cover URL scraped in parseVideosAnswer and falls back to the Graph picture of
     * the video id.
     */
    public String getVideoCoverLink(FbVideo vid, int w, int h) {
        return vid.coverUrl != null ? vid.coverUrl : getCoverUrl(vid.id, w, h);
    }

    public String getFriendCoverLink(FbFriend frn, int w, int h) {
        return getCoverUrl(frn.id, w, h);
    }

    public String getPageCoverLink(FbPage page, int w, int h) {
        return getCoverUrl(page.id, w, h);
    }

    /**
     * Graph request for the pages the user likes, parsed the same way as videos.
     */
    public void getPages(String after, final OnGetPages listener) {
        requestFbData("me", "likes", FbPage.getFieldsToRequest(), after, new FbDataRequestListener() {
            @Override
            public void onGetData(String data) {
                // Parse data
                parsePageResponse(data, listener);
            }
        });
    }

    private void parsePageResponse(String data, OnGetPages listener) {
        FbPages pages;
        if (data != null) {
            pages = null;
            String last = null;
            try {
                pages = new Gson().fromJson(data, FbPages.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            if (pages != null && pages.paging != null && pages.paging.cursors != null) {
                last = pages.paging.cursors.after;
            }

            if (listener != null) {
                listener.onPages(pages != null ? pages.data : null, last);
            }
        } else {
            // Send signal that error
            if (listener != null) {
                listener.onError(getString(R.string.failed_get_pages));
            }
        }
    }

    /**
     * No request is made; the fixed list is delivered 200 ms later through the handler, with a
     * null cursor. A null listener gets nothing.
     */
    public void getFunnyPages(final OnGetPages listener) {
        if (listener != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onPages(mFbFunny, null);
                }
            }, 200); // Just update ui
        }
    }

    /**
     * Graph request for the videos of any object id, sharing the video parser.
     */
    public void getVideos(String id, String after, final OnGetVideos listener) {
        requestFbData(id, "videos", FbVideo.getFieldsToRequest(), after, new FbDataRequestListener() {
            @Override
            public void onGetData(String data) {
                parseVideoResponse(data, listener);
            }
        });
    }

    /**
     * Starts the scraping chain for one friend's videos: login dialog when no cookies are stored,
     * otherwise a session check, and on success tryGetFriend with this id. The cookies are
     * reloaded first, since another path may have stored or cleared them.
     */
    public void getFriendsVideos(FragmentManager fm, String id, String after,
                                 final OnGetVideos listener) {
        mVideos = new ArrayList<FbVideo>();
        mLastListener = new OnGetFriendsVideo(id, listener);

        // Load cookies
        loadCookies();
        if (mCookies == null) {
            // Need login
            loginToFb(fm);
        } else {
            // Try check is logged
            tryGetMe();
        }
    }

    /**
     * Opens the mobile profile of the id and reads the id from the redirect target to find the
     * profile to scrape.
     */
    private void tryGetFriend(final String id) {
        try {
            String url = "https://m.facebook.com/" + id;
            SslDownloadHelper.downloadUrlAsync(url, mCookies, new SslDownloadHelper.CustomAsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // For example, a redirect to .../some.name?_rdr gives profileId "some.name",
                    // the text between the last slash and ?_rdr. Without ?_rdr in the target,
                    // profileId stays null.
                    URI uri = getRedirectUri();
                    String profileId = null;
                    if (uri != null) {
                        String s = uri.toString();
                        int idx1 = s.lastIndexOf("/");
                        int idx2 = s.indexOf("?_rdr");
                        if (idx1 >= 0 && idx2 >= 0) {
                            profileId = s.substring(idx1 + 1, idx2);
                        }
                    }

                    String response = new String(responseBody, Charset.forName("UTF-8"));
                    // With a profile id, the page title is used as the uploader name. Without one,
                    // a redirect that is not a profile.php?id page ends with the current video
                    // list, and any other case reports an error.
                    if (profileId != null) {
                        String name = parseGetFriendAnswer(response);
                        loadFriendsVideo(name, profileId);
                    } else if (mLastListener != null) {
                        if (uri != null && uri.toString().indexOf("profile.php?id") < 0) {
                            mLastListener.notifyParent(mVideos);
                        } else {
                            mLastListener.onError(getString(R.string.failed_load_data_refresh));
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    // Send signal that error
                    if (mLastListener != null) {
                        mLastListener.onError(getString(R.string.failed_load_data_error_refresh));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a profile's videos_by page on the desktop site with the session cookies and the
     * fixed user agent, and adds the parsed videos to mVideos.
     */
    private void loadFriendsVideo(final String name, String id) {
        String url = "https://www.facebook.com/" + id + "/videos_by";
        try {
            SslDownloadHelper.downloadUrlAsync(url, mCookies, USER_AGENT,
                                               new SslDownloadHelper.CustomAsyncHttpResponseHandler() {
                                                   @Override
                                                   public void onSuccess(int statusCode, Header[] headers,
                                                                         byte[] responseBody) {
                                                       String response =
                                                               new String(responseBody, Charset.forName("UTF-8"));
                                                       String max = parseVideosAnswer(name, response);
                                                       // A non-null result is treated as the next id to
                                                       // fetch; otherwise the friend cache is saved and the
                                                       // collected videos are delivered.
                                                       if (max != null) {
                                                           // Load next page
                                                           loadFriendsVideo(name, max);
                                                       } else {
                                                           if (mLastListener != null &&
                                                               mLastListener instanceof OnGetFriendsVideo) {
                                                               saveFriends(mFriends);
                                                               mLastListener.notifyParent(mVideos);
                                                           }
                                                       }
                                                   }

                                                   @Override
                                                   public void onFailure(int statusCode, Header[] headers,
                                                                         byte[] responseBody, Throwable error) {
                                                       // Send signal that error
                                                       if (mLastListener != null) {
                                                           mLastListener.onError(
                                                                   getString(R.string.failed_load_data_error));
                                                       }
                                                   }
                                               });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For every link whose data-store attribute holds a VideoID, builds an FbVideo with that id as
     * both id and name, the given uploader name, and the source link and cover taken from the
     * markup.
     */
    private String parseVideosAnswer(String name, String response) {
        Document document = Jsoup.parse(response);
        Elements array = document.select("a[data-store*=VideoID]");
        if (array != null) {
            for (Element item : array) {
                // Get data store
                String data = item.attr("data-store");
                // Jsoup's attr gives an empty string rather than null for a missing attribute, so
                // these null checks always pass.
                String source = item.attr("href");
                if (data != null && source != null) {
                    try {
                        DataStore store = new Gson().fromJson(data, DataStore.class);
                        if (store != null && store.videoID != null) {
                            FbVideo vid = new FbVideo();
                            vid.id = store.videoID;
                            vid.name = store.videoID;
                            vid.from = new FbVideo.From();
                            vid.from.name = name;

                            // For example, an href like /video_redirect/?src=A%2FB&x=1 gives
                            // source A/B after URL decoding. With no & after src, no source is
                            // set.
                            String prev = "/video_redirect/?src=";
                            int idx = source.indexOf(prev);
                            int idx2;
                            if (idx >= 0) {
                                idx += prev.length();
                                idx2 = source.indexOf('&', idx);
                                if (idx2 >= 0) {
                                    source = source.substring(idx, idx2);
                                    try {
                                        source = URLDecoder.decode(source, "UTF-8");
                                        vid.source = source;
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The cover URL is the text between background-image: url(" and the
                            // next double quote in the style of the link's inner i element.
                            Elements img = item.select("i[style^=background-image]").select("i");
                            if (img != null) {
                                data = img.attr("style");
                                if (data != null) {
                                    idx = data.indexOf("background-image: url(\"");
                                    if (idx >= 0) {
                                        idx += "background-image: url(\"".length();
                                        idx2 = data.indexOf('"', idx);
                                        if (idx2 >= 0) {
                                            data = data.substring(idx, idx2);
                                            vid.coverUrl = data;
                                        }
                                    }
                                }
                            }

                            // A video is added even when its source or cover could not be
                            // extracted.
                            mVideos.add(vid);
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * The text of all title elements, used as the uploader name; it is empty when the page has no
     * title.
     */
    private String parseGetFriendAnswer(String response) {
        Document document = Jsoup.parse(response);
        Elements array = document.select("title");

        return array != null ? array.text() : null;
    }

    /**
     * Reloads cookies and resumes the pending operation: refresh true starts its work, false ends
     * it with the login-required error. Nothing happens when no operation is pending.
     */
    public void notifyLastFbListener(boolean refresh) {
        loadCookies();
        if (mLastListener != null) {
            if (refresh) {
                mLastListener.onGetSuccess();
            } else {
                mLastListener.onError(getString(R.string.need_fb_login));
            }
        }
    }

    /**
     * refresh true or an empty cache clears both the cache and the stored list before loading.
     * Otherwise the cache is returned at once.
     */
    public void getFriends(FragmentManager fm, boolean refresh, OnGetFriends listener) {
        if (refresh || mFriends == null || mFriends.size() == 0) {
            saveFriends(null);
            getFriends(fm, listener);
        } else {
            if (listener != null) {
                listener.onFriends(mFriends, true);
            }
        }
    }

    /**
     * Cached friends are returned directly. An empty or null cache makes this the pending
     * operation, then shows the login dialog or checks the session depending on the stored
     * cookies.
     */
    public void getFriends(FragmentManager fm, OnGetFriends listener) {
        // Load cookies
        loadCookies();
        // Check cache
        if (mFriends == null || mFriends.size() == 0) {
            mLastListener = new OnGetMeFriends(listener);
            // Try load next
            if (mCookies == null) {
                // Need login
                loginToFb(fm);
            } else {
                // Try check is logged
                tryGetMe();
            }
        } else {
            if (listener != null) {
                listener.onFriends(mFriends, true);
            }
        }
    }
    
    /**
     * Only shows the dialog; the pending operation resumes later through notifyLastFbListener.
     */
    private void loginToFb(FragmentManager fm) {
        new LoginDlgFragment().show(fm, "login");
    }

    /**
     * Fetches the mobile me page with the stored cookies to check that the session is still valid
     * before the pending step runs.
     */
    private void tryGetMe() {
        try {
            String url = "https://m.facebook.com/me";
            SslDownloadHelper.downloadUrlAsync(url, mCookies, new SslDownloadHelper.CustomAsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody, Charset.forName("UTF-8"));
                    // On success the pending step runs. Otherwise the cookies are cleared in
                    // memory and in settings, so the next call opens the login dialog, and an
                    // error is reported.
                    if (checkLogin(response)) {
                        // Success - continue with the pending request
                        if (mLastListener != null) {
                            mLastListener.onGetSuccess();
                        }
                    } else {
                        // Need to login
                        saveCookie(null);
                        if (mLastListener != null) {
                            mLastListener.onError(getString(R.string.failed_load_data));
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    // Send signal that error
                    if (mLastListener != null) {
                        mLastListener.onError(getString(R.string.failed_load_data_error));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null next loads the first friends page; otherwise next is a path relative to the mobile
     * site. Each page is parsed into mFriends, and the chain follows the returned link until none
     * is left.
     */
    private void loadFriendsAsync(String next) {
        String url = "https://m.facebook.com" +
                     (next == null ? ("/friends/center/friends") : (next));
        try {
            SslDownloadHelper.downloadUrlAsync(url, mCookies, new SslDownloadHelper.CustomAsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody, Charset.forName("UTF-8"));
                    String max = parseFriendAnswer(response);
                    // When no more pages remain, the cache is saved and delivered, but only if the
                    // pending operation is still a friend load.
                    if (max != null) {
                        // Load next page
                        loadFriendsAsync(max);
                    } else {
                        if (mLastListener != null && mLastListener instanceof OnGetMeFriends) {
                            saveFriends(mFriends);
                            mLastListener.notifyParent(mFriends);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    // Send signal that error
                    if (mLastListener != null) {
                        mLastListener.onError(getString(R.string.failed_load_data_error));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the href of the first link in the pager block as the next page path, or null when
     * there is none. Every friend link in the list cells is added to mFriends.
     */
    private String parseFriendAnswer(String response) {
        Document document = Jsoup.parse(response);
        Elements array = document.select("td[class=v s]").select("a");
        Elements max = document.select("div#friends_center_main div#u_0_0 a");
        String last = null;
        if (max != null && max.size() > 0) {
            last = max.attr("href");
        }

        if (array != null) {
            for (Element element : array) {
                Log.d(TAG, "User: " + element.text() + ", " + element.attr("href"));

                String name = element.text();
                String href = element.attr("href");
                if (name != null && href != null) {
                    // Parse data
                    final String prefix = "uid=";
                    // For example, an href containing uid=42&x=1 gives id "42". A uid with no &
                    // after it is skipped.
                    int idx = href.indexOf(prefix);
                    int idx2;
                    String id;
                    if (idx >= 0) {
                        idx += prefix.length();
                        idx2 = href.indexOf("&", idx);
                        if (idx2 >= 0) {
                            id = href.substring(idx, idx2);
                            FbFriend frn = new FbFriend();
                            frn.name = name;
                            frn.id = id;
                            mFriends.add(frn);
                        }
                    }
                }
            }
        }

        return last;
    }

    /**
     * Counts the session as logged in when the page has no input named login. As a side effect,
     * stores the value of an input named target as the user id, or null when no such input exists.
     */
    private boolean checkLogin(String response) {
        Document document = Jsoup.parse(response);
        Elements array = document.select("input[name=login]");
        Elements arrayId = document.select("input[name=target]");
        if (arrayId != null && arrayId.size() > 0) {
            // Save current fb id
            SettingsHelper.getInstance().setFbId(arrayId.attr("value"));
        } else {
            SettingsHelper.getInstance().setFbId(null);
        }
        return array == null || array.size() == 0;
    }

    /**
     * Updates the in-memory cookies and the stored cookies together; null clears both.
     */
    public void saveCookie(String cookies) {
        mCookies = cookies;
        SettingsHelper.getInstance().setFbCookies(cookies);
    }

    /**
     * Only whether cookies are present is logged, not their value.
     */
    public void loadCookies() {
        mCookies = SettingsHelper.getInstance().getFbCookies();
        Log.d(TAG, "Cookies: " + (mCookies != null ? "present" : "none"));
    }

    /**
     * Logs raw text in chunks of at most 500 characters; for example, 1200 characters give chunks
     * of 500, 500 and 200. Null or empty input logs nothing.
     */
    public void splitOut(String raw) {
        if (raw != null) {
            for (int i = 0; i < raw.length(); i += 500) {
                int len;
                if (raw.length() - i < 500) {
                    len = raw.length() - i;
                } else {
                    len = 500;
                }
                Log.d(TAG, raw.substring(i, i + len));
            }
        }
    }

    /**
     * A null stored list becomes an empty list, so the cache starts out non-null.
     */
    private void loadFriends() {
        mFriends = SettingsHelper.getInstance().loadFriends();
        if (mFriends == null) {
            mFriends = new ArrayList<>();
        }
    }

    /**
     * Writes the list, null included, to memory and to settings together.
     */
    private void saveFriends(List<FbFriend> friends) {
        mFriends = friends;
        SettingsHelper.getInstance().saveFriends(mFriends);
    }
}
