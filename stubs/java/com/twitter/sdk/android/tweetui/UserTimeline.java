package com.twitter.sdk.android.tweetui;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Twitter Kit's user timeline (not served here): reads a user's latest tweets from
 * GET {root}/1.1/statuses/user_timeline.json, where {root} is the system property
 * twitter.api.url (default https://api.twitter.com).
 */
public class UserTimeline {

    // tweets asked for in one request
    private static final int COUNT = 30;

    private final String screenName;
    private final Boolean includeReplies;
    private final Boolean includeRetweets;

    UserTimeline(String screenName, Boolean includeReplies, Boolean includeRetweets) {
        this.screenName = screenName;
        this.includeReplies = includeReplies;
        this.includeRetweets = includeRetweets;
    }

    /**
     * Blocking: call it off the main thread.
     */
    List<Tweet> load() throws IOException, JSONException {
        String root = System.getProperty("twitter.api.url", "https://api.twitter.com");
        // No authorization is sent, and only one page of 30 tweets is asked for, with no since_id
        // or max_id; Twitter Kit signs its requests with a guest or user session and pages through
        // the timeline.
        Uri.Builder query = Uri.parse(root + "/1.1/statuses/user_timeline.json").buildUpon()
                .appendQueryParameter("screen_name", screenName)
                .appendQueryParameter("count", String.valueOf(COUNT));
        // the two filters are sent only when set, so the server's defaults hold otherwise
        if (includeReplies != null) {
            query.appendQueryParameter("exclude_replies", String.valueOf(!includeReplies));
        }
        if (includeRetweets != null) {
            query.appendQueryParameter("include_rts", String.valueOf(includeRetweets));
        }
        String url = query.build().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            JSONArray array = new JSONArray(read(connection.getInputStream()));
            List<Tweet> tweets = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject tweet = array.getJSONObject(i);
                JSONObject user = tweet.getJSONObject("user");
                tweets.add(new Tweet(tweet.getString("text"), user.getString("name")));
            }
            return tweets;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static class Tweet {
        final String text;
        final String userName;

        Tweet(String text, String userName) {
            this.text = text;
            this.userName = userName;
        }
    }

    /**
     * Only the screen name and the two filters can be set here; Twitter Kit's builder also takes a
     * user id and a page size (maxItemsPerRequest).
     */
    public static class Builder {
        private String screenName;
        private Boolean includeReplies;
        private Boolean includeRetweets;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder includeReplies(Boolean includeReplies) {
            this.includeReplies = includeReplies;
            return this;
        }

        public Builder includeRetweets(Boolean includeRetweets) {
            this.includeRetweets = includeRetweets;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, includeReplies, includeRetweets);
        }
    }
}
