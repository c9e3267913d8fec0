/*
 * Stand-in for Twitter Kit's TweetComposer, which no package registry serves: a small working
 * replacement with only the members this app calls. show() composes the tweet and starts the
 * intent that posts it through the web tweet address.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class TweetComposer {
    private static final String TWEET_URL = "https://twitter.com/intent/tweet?text=%s&url=%s";

    public static class Builder {
        private final Context mContext;
        private URL mUrl;
        private String mText;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder url(URL url) {
            mUrl = url;
            return this;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public void show() {
            final String tweet = String.format(TWEET_URL, encode(mText),
                    encode(mUrl != null ? mUrl.toString() : null));
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweet));
            mContext.startActivity(intent);
        }

        private static String encode(String value) {
            try {
                return value == null ? "" : URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
    }
}
