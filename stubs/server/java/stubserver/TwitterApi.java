package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stand-in for Twitter's timeline API, read by the Twitter Kit stand-in (twitter.api.url):
 * GET /twitter/1.1/statuses/user_timeline.json?screen_name=<name>&count=<n> answers the account's
 * newest n tweets from stubs/server/data/twitter.json as [{text, user: {name}}], what the Kit
 * stand-in shows; an unknown account gets 404.
 */
class TwitterApi implements StubServer.Handler {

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
        JsonObject user = new JsonObject();
        user.addProperty("name", account.get("name").getAsString());
        JsonArray timeline = new JsonArray();
        for (JsonElement element : account.getAsJsonArray("tweets")) {
            if (timeline.size() == count) break;
            JsonObject json = new JsonObject();
            json.addProperty("text", element.getAsJsonObject().get("text").getAsString());
            json.add("user", user);
            timeline.add(json);
        }
        response.json(200, timeline);
    }
}
