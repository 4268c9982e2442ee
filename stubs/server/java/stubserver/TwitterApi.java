package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Stand-in for Twitter's timeline API, read by the Twitter Kit stand-in (twitter.api.url):
 * GET /twitter/1.1/statuses/user_timeline.json?screen_name=<name>&count=<n> answers the account's
 * newest n tweets from stubs/server/data/twitter.json as [{id, text, created_at, user: {name,
 * screen_name}}]; an unknown account gets 404.
 */
class TwitterApi implements StubServer.Handler {

    private static final DateTimeFormatter CREATED_AT =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);

    private final JsonObject accounts;

    TwitterApi(JsonObject data) {
        this.accounts = data.getAsJsonObject("accounts");
    }

    @Override
    public void handle(StubServer.Request request, StubServer.Response response) throws IOException {
        String screenName = request.query.get("screen_name");
        if (!request.path.equals("/twitter/1.1/statuses/user_timeline.json") || screenName == null
                || !accounts.has(screenName)) {
            response.error(404, "Sorry, that page does not exist.");
            return;
        }
        JsonObject account = accounts.getAsJsonObject(screenName);
        int count = Integer.parseInt(request.query.getOrDefault("count", "20"));
        ZonedDateTime now = City.now();
        JsonObject user = new JsonObject();
        user.addProperty("name", account.get("name").getAsString());
        user.addProperty("screen_name", screenName);
        JsonArray timeline = new JsonArray();
        for (JsonElement element : account.getAsJsonArray("tweets")) {
            if (timeline.size() == count) break;
            JsonObject tweet = element.getAsJsonObject();
            JsonObject json = new JsonObject();
            json.addProperty("id", tweet.get("id").getAsLong());
            json.addProperty("text", tweet.get("text").getAsString());
            json.addProperty("created_at", CREATED_AT.format(now.minusMinutes(tweet.get("minutesAgo").getAsLong())));
            json.add("user", user);
            timeline.add(json);
        }
        response.json(200, timeline);
    }
}
